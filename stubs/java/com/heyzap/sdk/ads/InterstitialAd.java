// Stand-in for com.heyzap.sdk.ads.InterstitialAd (Heyzap ads SDK, not served here). No ad is ever
// available: a fetch answers "failed to fetch" to the status listener, on the main thread after the
// caller's current work (as a network answer would), and display answers "failed to show".
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static HeyzapAds.OnStatusListener listener;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener statusListener) {
        listener = statusListener;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static void fetch(final String tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFailedToFetch(tag);
            }
        });
    }

    public static void display(Activity activity) {
        display(activity, null);
    }

    public static void display(Activity activity, String tag) {
        if (listener != null) listener.onFailedToShow(tag);
    }
}
