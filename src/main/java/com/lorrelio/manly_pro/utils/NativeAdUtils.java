/*
 * Shows a Heyzap native ad inside a container view. showNativeAd creates a NativeAd and binds it
 * at once if it is already loaded; otherwise it loads the ad and binds it in the load callback.
 * Either way the binding runs on the activity's UI thread. bindNativeAd fills whichever title,
 * body, button, cover and icon views the container has, then registers the view and records an
 * impression. shouldShowAds answers from the BillingHelper setting.
 */
package com.lorrelio.manly_pro.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.NativeAd;
import com.heyzap.sdk.ads.NativeListener;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;

public class NativeAdUtils {

    public static void showNativeAd(final Activity activity , final View view) {
        final NativeAd nativeAd = new NativeAd();
        if (nativeAd.isLoaded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindNativeAd(view, nativeAd);
                }
            });

        } else {
            // The listener is attached before load() is called. Load errors are only logged and
            // leave the container untouched.
            nativeAd.setListener(new NativeListener() {

                @Override
                public void onAdLoaded(NativeAd nativeAd) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindNativeAd(view, nativeAd);
                        }
                    });
                }

                @Override
                public void onError(HeyzapAds.NativeError nativeError) {
                    Log.i("HeyzapAdUtils", "---log---onError>" + nativeError.getErrorMessage());
                }


                @Override
                public void onAdShown(NativeAd nativeAd) {

                }

                @Override
                public void onAdClicked(NativeAd nativeAd) {

                }


            });
            nativeAd.load();
        }
    }

    public static void bindNativeAd(View container, final NativeAd nativeAd) {


        // Views are looked up by id and each one is optional, so a layout may omit any of them; a
        // container that isn't a ViewGroup is rejected up front.
        if(container ==null || !(container instanceof ViewGroup) || nativeAd==null){return;}


        // The placeholder is hidden first, so it disappears even when later views are absent.
        View loading=container.findViewById(R.id.native_ad_loading);
        if(loading!=null){
            loading.setVisibility(View.GONE);
        }


        TextView title = (TextView) container.findViewById(R.id.native_ad_title);
        if (title != null) {
            title.setText(nativeAd.getTitle());
        }



        TextView body = (TextView) container.findViewById(R.id.native_ad_body);
        if (body != null) {
            body.setText(nativeAd.getBody());
        }

        Button callToAction = (Button) container.findViewById(R.id.native_ad_call_to_action);
        if (callToAction != null) {
            callToAction.setText(nativeAd.getCallToAction());

            // Clicks pass through SingleClickListener's onSafeClick to nativeAd.doClick.
            callToAction.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View view) {
                    nativeAd.doClick(view);
                }
            });
        }



        ImageView cover = (ImageView) container.findViewById(R.id.native_ad_cover);
        if (cover != null) {
          ImageLoader.getInstance(ManlyApplication.getAppContext()).load(nativeAd.getCoverImage().getUrl()).into(cover);
        }



        ImageView icon = (ImageView) container.findViewById(R.id.native_ad_icon);
        if (icon != null) {
          ImageLoader.getInstance(ManlyApplication.getAppContext()).load(nativeAd.getIcon().getUrl()).into(icon);
        }

        // Registration and the impression come last, after all the content is in place.
        nativeAd.registerView(container);
        nativeAd.doImpression();
    }

    /**
     * Ads are shown only when syncHonorSetting returns false.
     */
    public static boolean shouldShowAds(){
        return  !BillingHelper.getInstance().syncHonorSetting();
    }
}
