// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not served): the callbacks
// an AdView reports its ad's life through. Empty by default; callers override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
