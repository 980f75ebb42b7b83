// Stand-in for com.heyzap.sdk.ads.NativeListener (Heyzap ads SDK, not served here).
package com.heyzap.sdk.ads;

public interface NativeListener {
    void onAdLoaded(NativeAd nativeAd);

    void onError(HeyzapAds.NativeError nativeError);

    void onAdShown(NativeAd nativeAd);

    void onAdClicked(NativeAd nativeAd);
}
