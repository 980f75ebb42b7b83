/*
 * Logs analytics in two ways. Each instance wraps a Facebook AppEventsLogger and a
 * FirebaseAnalytics instance for named events and USD purchases, and every event is tagged with a
 * uuid bundle. The static methods report material downloads (type 0) and uses (type 1) to the
 * app's own server through MaterialUsageApi. Those requests run on the RxJava io scheduler and
 * their results are only written to the log.
 */
package com.lorrelio.manly_pro.utils.analytic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class EventLogger {
    private Context context;
    private AppEventsLogger facebookLogger;
    private FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Same as calling the constructor directly.
     */
    public static EventLogger create2(Context context) {
        return new EventLogger(context);
    }


    public EventLogger(Context context) {
        this.context = context;
        facebookLogger = AppEventsLogger.newLogger(this.context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * While context is set, a Facebook logger cleared by release is rebuilt here, so later events
     * still reach Facebook. Firebase is not rebuilt, so those events skip it. Returns true only
     * when both the logger and context are null.
     */
    public boolean isUnavailable() {
        if (facebookLogger == null) {
            if (context != null) facebookLogger = AppEventsLogger.newLogger(context);
            else return true;
        }
        return false;
    }

    public Bundle buildUuidBundle(){
        Bundle bundle = new Bundle();
        String gaTrackingId = ManlyApplication.getInstance().getGaTrackingId();
        // When the application has no tracking id, the literal "unknownUUID" is sent so the key is
        // always present.
        bundle.putString("uuid", gaTrackingId == null ? "unknownUUID" : gaTrackingId);
        return bundle;
    }

    public void logEvent(String eventName){
        if (!isUnavailable()){
            facebookLogger.logEvent(eventName, buildUuidBundle());
            // A new bundle is built for each SDK, so neither SDK receives the other's Bundle
            // object.
            if (firebaseAnalytics != null) firebaseAnalytics.logEvent(eventName, buildUuidBundle());
        }
    }

    public void logPurchase(float purchaseAmount) {
        // The float is widened to double before BigDecimal.valueOf, so 0.99f arrives as
        // 0.9900000095367432. The currency is always USD.
        if (!isUnavailable()) facebookLogger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance("USD"));
    }


    public void release() {
        facebookLogger = null;
        firebaseAnalytics = null;
    }

    public static void logResourceDownload(int resourceId) {
        // Sends type 0 with a single id. There is no observeOn, so all callbacks run on the io
        // thread.
        RESTfulFactory.getInstance().createJson(MaterialUsageApi.class).fetchMaterialUsage(0, resourceId)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        Log.e("msc", "logResourceDownloadToManlyServer  onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e("msc", "logResourceDownloadToManlyServer  onError");
                    }

                    @Override
                    public void onNext(Object o) {
                        // The response is not examined beyond logging.
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        response.toString();
                        Log.e("msc", "logResourceDownloadToManlyServer  onNext");
                    }

                });
    }

    public static void logResourceUse(int resourceId) {
        // Same request as logResourceDownload but with type 1, meaning a use.
        RESTfulFactory.getInstance().createJson(MaterialUsageApi.class).fetchMaterialUsage(1, resourceId)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        Log.e("msc", "logResourceUseToManlyServer  onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("msc", "logResourceUseToManlyServer  onError");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        Log.e("msc", "logResourceUseToManlyServer  onNext");
                    }

                });
    }

    /**
     * A null or empty list sends no request.
     */
    public static void logResourcesUse(List<Integer> materialIds) {
        if (materialIds == null || materialIds.size() == 0) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < materialIds.size(); i++) {
            sb.append(materialIds.get(i));
            // Joins the ids with underscores and no trailing separator, so [3, 7, 12] becomes
            // "3_7_12".
            if (i != materialIds.size() - 1) sb.append("_");
        }
        String ids = sb.toString();
        // The joined string goes in the "ids" query parameter with type 1.
        RESTfulFactory.getInstance().createJson(MaterialUsageApi.class).fetchMaterialUsageByIds(1, ids)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        Log.e("msc", "logResourcesUseToManlyServer list  onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("msc", String.valueOf(e.getMessage()));
                        Log.e("msc", "logResourcesUseToManlyServer list  onError");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        Log.e("msc", "logResourcesUseToManlyServer list  onNext");
                    }
                });


    }

}
