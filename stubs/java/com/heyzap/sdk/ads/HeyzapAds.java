// Stand-in for com.heyzap.sdk.ads.HeyzapAds (Heyzap ads SDK, not served here). No ad network is
// reached: starting only records the publisher id, and no ad ever becomes available.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {

    private static String publisherId;

    public static void start(String publisherId, Activity activity, int flags) {
        HeyzapAds.publisherId = publisherId;
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public static class NativeError {
        private final String message;

        public NativeError(String message) {
            this.message = message;
        }

        public String getErrorMessage() {
            return message;
        }
    }
}
