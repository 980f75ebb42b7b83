/*
 * Extends the base application to start crash reporting, Facebook and Adjust tracking, and the
 * event bus at launch, then serves app-wide helpers through the static instance2. Once on the bus,
 * it reacts to a billing service connection by loading the inventory if none is held, and
 * disconnects when that inventory arrives. It also derives and caches a two-letter country code
 * and a persisted device UUID.
 */
package com.lorrelio.manly_pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.BitmapMemoryCache;
import com.lorrelio.manly_pro.utils.BusProvider;
import com.lorrelio.manly_pro.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.IabHelper;
import com.lorrelio.manly_pro.utils.showme.InventoryLoadedEvent;
import com.lorrelio.manly_pro.utils.showme.ServiceConnectedEvent;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ManlyApplication extends BaseApplication {

    /**
     * Set in onCreate. getAppContext, getInstance and hasLowMemory all read it, so they fail or
     * return null if called before the application is created.
     */
    public static ManlyApplication instance2;

    public static Context getAppContext() {
        return instance2.getApplicationContext();
    }

    public static ManlyApplication getInstance() {
        return instance2;
    }

    public static boolean debugFlag = false;

    /**
     * Returns the constant false, so every debug-only branch in this class is skipped, including
     * runWithToast and the extra Facebook logging.
     */
    public static boolean isDebugMode() {
        return false;
    }

    /**
     * True on API levels below 18, or when hasLowMemory is false, meaning the computed cache size
     * is at most 65 MiB.
     */
    public static boolean isLowEndDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !hasLowMemory();
    }

    public static Boolean lowEndCache = null;

    public static boolean hasLowMemory() {
        // Compares the full-fraction cache size with 65 * 1024 * 1024 = 68,157,440 bytes; only a
        // larger size returns true.
        return BitmapMemoryCache.calculateCacheSize(instance2, 1.0F) > 1024 * 1024 * 65;
    }

    public UUID deviceUuid = null;

    public static final List<LocalMaterialInfoEntity> localMaterials = new ArrayList<>();
    public static final List<LocalMaterialInfoEntity> pendingMaterials = new ArrayList<>();

    /**
     * Part of the billing sequence: after the service connects, an inventory load starts unless
     * one is already held. A load already in progress raises the exception, which is only logged.
     */
    @Subscribe
    public void forHonor(ServiceConnectedEvent event) {
        if (BillingHelper.getInstance().getInventory() == null) {
            try {
                BillingHelper.getInstance().loadInventoryAsync();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the sequence by disconnecting the billing service as soon as the inventory has loaded;
     * any failure is only logged.
     */
    @Subscribe
    public void che(InventoryLoadedEvent event) {
        try {
            BillingHelper.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String countryCode = "";


    /**
     * The toast text is posted to the main thread while run() executes at once on the caller's
     * thread, so the two are not ordered with each other.
     */
    public static void runWithToast(final ToastRunnable toastRunnable) {
        if (isDebugMode()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BaseApplication.showToastText(toastRunnable.toast());
                }
            });
            toastRunnable.run();
        }
    }


    /**
     * Tries three sources in order: the network country on non-CDMA phones, then the SIM country,
     * then the configured locale's country. It takes the first two-letter ISO value from the
     * telephony sources and lowercases it with Locale.US, so a network ISO of "GB" yields "gb" and
     * is cached.
     */
    public String getCountryCode() {
        String result;
        if (TextUtils.isEmpty(countryCode)) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String ret = telephonyManager.getNetworkCountryIso();
                if (ret != null && ret.length() == 2) {
                    result = ret.toLowerCase(Locale.US);
                    countryCode = result;
                    return result;
                }
            }
            {
                String ret = telephonyManager.getSimCountryIso();
                if (ret != null && ret.length() == 2) {
                    result = ret.toLowerCase(Locale.US);
                    countryCode = result;
                } else {
                    // Since API 24 the first entry of the configured locale list is used; older
                    // levels read the single deprecated locale field.
                    Locale locale;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        locale = getResources().getConfiguration().getLocales().get(0);
                    } else {
                        //noinspection deprecation
                        locale = getResources().getConfiguration().locale;
                    }
                    if (locale != null && locale.getCountry() != null) {
                        result = locale.getCountry().toLowerCase(Locale.US);
                        countryCode = result;
                    } else {
                        // No source gave a country, so "" is stored and the next call repeats the
                        // lookup.
                        result = "";
                        countryCode = "";
                    }
                }
            }
        } else
            result = countryCode;

        return result;
    }

    /**
     * Order matters here. super.onCreate creates the shared toast, instance2 must be set before
     * anything reads it, and bus registration enables the billing subscribers above.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance2 = this;


        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        initFacebook();

        initAdjust();


        BusProvider.getInstance().register(this);


        countryCode = getCountryCode();
    }

    private void initAdjust() {
        // Starts Adjust in its production environment; the callbacks registered next report each
        // activity's resume and pause to it.
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production");
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        if (isDebugMode()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        }
    }

    /**
     * Returns 0 if the package info cannot be found.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getGaTrackingId() {
        return "G-" + getDeviceUuid().toString();
    }

    /**
     * Resolves once per process, then persists. A stored id wins. Otherwise ANDROID_ID becomes a
     * name-based UUID, unless it equals the one excluded value. In that case the telephony device
     * id is used, falling back to a random UUID.
     */
    public UUID getDeviceUuid() {
        if (deviceUuid == null) {
            SharedPreferences deviceIdPrefs = getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
            String id = deviceIdPrefs.getString("device_id", null);
            if (id != null) {
                deviceUuid = UUID.fromString(id);
            } else {
                String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    if (!"9774d56d682e549c".equals(androidId)) {
                        try {
                            // nameUUIDFromBytes gives the same UUID for the same bytes, so a given
                            // ANDROID_ID always maps to the same value.
                            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        final String deviceId = tm.getDeviceId();

                        if (deviceId != null) {
                            deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                        } else {
                            deviceUuid = UUID.randomUUID();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    deviceUuid = UUID.randomUUID();
                }

                // commit writes synchronously, so the id is on disk before the method returns, and
                // later calls read it back instead of deriving it again.
                deviceIdPrefs.edit().putString("device_id", deviceUuid.toString()).commit();
            }
        }
        return deviceUuid;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before other application code loads classes from
        // secondary dex files.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other lifecycle calls do nothing.
     */
    private static final class AdjustActivityCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Pairs the work for runWithToast with the text it should show.
     */
    public interface ToastRunnable {
        void run();

        String toast();
    }
}
