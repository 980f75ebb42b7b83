// Stand-in for com.heyzap.sdk.ads.NativeAd (Heyzap ads SDK, not served here). No ad is ever loaded:
// load() answers onError to the listener on the main thread; the content getters are empty.
package com.heyzap.sdk.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd {

    private NativeListener listener;

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(new HeyzapAds.NativeError("no ad available"));
            }
        });
    }

    public String getTitle() {
        return "";
    }

    public String getBody() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public Image getCoverImage() {
        return new Image(null);
    }

    public Image getIcon() {
        return new Image(null);
    }

    public void registerView(View view) {
    }

    public void doImpression() {
    }

    public void doClick(View view) {
    }
}
