/*
 * Entry screen that shows the server-fed banner carousel and tiles opening body or face editing
 * through HomeActivity, the camera, settings or the store. onCreate records the app open in
 * trackLaunchCount, sizes and loads the banner pager, and wires each tile to onClick. A badge on
 * the store button stays visible until the store is first opened, which is remembered in
 * preferences. Back ends the whole process.
 */
package com.lorrelio.manly_pro.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.camera.PotoCameraActivity;
import com.lorrelio.manly_pro.entity.HomeBannerEntity;
import com.lorrelio.manly_pro.setting.SettingActivity;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.widget.CycleViewPager;
import com.lorrelio.manly_pro.widget.HomeIndicatorView;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class HomeExtraActivity extends AnalyticActivity implements View.OnClickListener {
    private final String className = HomeExtraActivity.class.getSimpleName();
    private CycleViewPager bannerPager;
    private View storeButton, bodyLayout, faceLayout, cameraLayout, newBadge;

    private ImageView settingButton;

    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Banner types that get their own click event in loadBanners. Other types log nothing.
     */
    private final String typeAbs = "abs";
    private final String typeHair = "hair";
    private final String typeChest = "chest";
    private final String typeBeard = "beard";
    private final String typeAccessories = "accessories";
    private final String typeColorLens = "ColorLens";
    private final String typeTattoo = "tattoo";

    /**
     * Same sizing as HomeActivity: the screen width times 1.2266667, truncated, so 1080 px gives
     * 1324 px.
     */
    private final int bannerHeight = (int)(ScreenUtils.getScreenWidth() * 1.2266667f);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_extra);

        // Runs on every onCreate, so a recreated activity counts as another open.
        trackLaunchCount();

        bannerPager = (CycleViewPager) findViewById(R.id.cycle_view);
        // The indicator is attached before loadBanners delivers any data.
        bannerPager.setIndicatorView((HomeIndicatorView) findView(R.id.cycle_indicator));
        ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
        lp.height = bannerHeight;
        bannerPager.setLayoutParams(lp);

        bodyLayout = findView(R.id.layout_body);
        faceLayout = findView(R.id.layout_face);
        cameraLayout = findView(R.id.layout_camera);
        newBadge = findView(R.id.tv_store_new);
        settingButton = findView(R.id.home_setting);
        storeButton = findView(R.id.home_store);
        // The badge shows until the first store tap sets the home_store preference.
        if (!PrefsUtils.getBoolean2("home_store", false)) {
            newBadge.setVisibility(View.VISIBLE);
        }
        bodyLayout.setOnClickListener(this);
        faceLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);

        loadBanners();
        startBannerAutoScroll();
    }

    /** 开启banner自动轮播滚动*/
    private void startBannerAutoScroll() {
        bannerPager.setDelay(4000);
    }

    /** Counts app opens within a week and reports the second open to Adjust once. */
    private void trackLaunchCount() {
        // This is the time since the last recorded open.
        long interval = System.currentTimeMillis() - PrefsUtils.getOpenAppTime();
        // Within a week the count grows; otherwise it restarts at 1. Example: if the last open was
        // 2 days ago with a count of 1, the count becomes 2, which sends the event if
        // adjust_bingo_open2x is unset. After 8 days the count goes back to 1 and nothing is sent.
        if (interval < DateUtils.WEEK_IN_MILLIS) {
            int openCount = PrefsUtils.getOpenCount();
            PrefsUtils.setOpenCount(openCount + 1);
            // The flag makes the event fire at most once, however often the count later reaches 2
            // or more.
            if (PrefsUtils.getOpenCount() >= 2 && !PrefsUtils.getBoolean2("adjust_bingo_open2x", false)) {
                PrefsUtils.putBoolean2("adjust_bingo_open2x", true);
                AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
                Adjust.trackEvent(event);
            }
        } else {
            PrefsUtils.setOpenCount(1);
        }
        // Always stored, so the next interval is measured from this open rather than from the
        // first one.
        PrefsUtils.setOpenAppTime(System.currentTimeMillis());
    }



    /**
     * Fetches banners on the IO scheduler and handles the result on the main thread. onResume
     * calls this again while the pager is empty.
     */
    private void loadBanners() {
        DataService obj = RESTfulFactory.getInstance().create(DataService.class);
        obj.getHomeBannerList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastMessage("check network!");
                    }
                });
            }

            @Override
            public void onNext(Object response) {
                // This cast assumes getHomeBannerList emits HttpResponse<List<HomeBannerEntity>>,
                // since the raw Subscriber receives Object.
                HttpResponse<List<HomeBannerEntity>> httpResponse = (HttpResponse<List<HomeBannerEntity>>) response;
                bannerPager.setData(httpResponse.getData(), new CycleViewPager.OnItemClickListener() {
                    @Override
                    public void onItemClick(HomeBannerEntity homeBannerEntity, int position, View subview) {
                        // Null entries are ignored. Any other banner opens the store with its
                        // type, whether or not an event was logged.
                        if (homeBannerEntity != null) {
                            if (typeAbs.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_abs");
                            } else if (typeChest.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_chest");
                            } else if (typeBeard.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_beard");
                            } else if (typeHair.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_hair");
                            } else if (typeAccessories.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_accessories");
                            } else if (typeTattoo.equals(homeBannerEntity.getType())) {
                                getAnalytics().logEvent("home_banner_tattoo");
                            }
                            Intent intent = new Intent(HomeExtraActivity.this, StoreActivity.class);
                            intent.putExtra("type", homeBannerEntity.getType());
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_body:
                getAnalytics().logEvent("home_bodyedit");
                // The body and face tiles open the same HomeActivity and differ only in start
                // type, 5588 or 8855, which HomeActivity passes on to MainActivity.
                HomeActivity.launch(this, 5588);
                break;
            case R.id.layout_face:
                getAnalytics().logEvent("home_faceedit");
                HomeActivity.launch(this, 8855);
                break;
            case R.id.layout_camera:
                getAnalytics().logEvent("home_camera");
                // Opens the camera screen directly, without HomeActivity's permission check or
                // result handling, and tags the intent with from_home_activity.
                Intent intent = new Intent(this, PotoCameraActivity.class);
                intent.putExtra("from_home_activity", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;
            case R.id.home_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.home_store:
                // Persisting the flag hides the badge on later launches as well as now.
                PrefsUtils.putBoolean2("home_store", true);
                newBadge.setVisibility(View.GONE);
                getAnalytics().logEvent("home_store");
                startActivity(new Intent(this, StoreActivity.class));
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads banners while the pager is empty, and restarts the auto-scroll that onPause
        // stopped.
        if (bannerPager != null) {
            if (bannerPager.getData() == null || bannerPager.getData().size() == 0) {
                loadBanners();
            }
            bannerPager.resumeWheel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerPager != null) {
            bannerPager.pauseWheel();
        }
    }

    /** 启动本页面*/
    public static void start(Activity activity) {
        // Brings an existing instance to the top with CLEAR_TOP and fades it in.
        Intent intent = new Intent(activity, HomeExtraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, System.exit(0) terminates the whole process, not only
        // this activity.
        System.exit(0);
    }

}
