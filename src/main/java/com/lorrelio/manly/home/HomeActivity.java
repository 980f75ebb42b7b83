/*
 * Home screen that shows a banner carousel above an embedded gallery. From here the user can
 * scroll the gallery up over the banner, browse image folders, open settings or the store, or take
 * a photo. Banners are loaded from DataService through RxJava and auto-play while the screen is
 * resumed. HomeScrollLayout callbacks set the banner height and fade between the upper and lower
 * header layouts, and scrolledToTop records which header is shown. Folder browsing runs through
 * GalleryController: opening the folder view requests buckets, onBucketManagerReady fills and
 * shows the list, and a chosen gallery image or camera photo is sent to MainActivity as a file
 * path.
 */
package com.lorrelio.manly.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.base.util.ImageUpdateEvent;
import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.R;
import com.lorrelio.manly.entity.HomeBannerEntity;
import com.lorrelio.manly.gallery.BucketAdapter;
import com.lorrelio.manly.gallery.BucketManager;
import com.lorrelio.manly.gallery.BucketManagerListener;
import com.lorrelio.manly.gallery.GalleryContentFragment;
import com.lorrelio.manly.gallery.GalleryController;
import com.lorrelio.manly.gallery.GalleryDataSource;
import com.lorrelio.manly.gallery.GalleryDataSourceProvider;
import com.lorrelio.manly.gallery.ImageSelectListener;
import com.lorrelio.manly.main.activity.MainActivity;
import com.lorrelio.manly.setting.SettingActivity;
import com.lorrelio.manly.store.StoreActivity;
import com.lorrelio.manly.utils.FileUtil;
import com.lorrelio.manly.utils.MediaScanner;
import com.lorrelio.manly.utils.ScreenUtils;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.apimanager.HttpResponse;
import com.lorrelio.manly.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly.utils.data_service.DataService;
import com.lorrelio.manly.widget.BucketView;
import com.lorrelio.manly.widget.CycleViewPager;
import com.lorrelio.manly.widget.HomeScrollLayout;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class HomeActivity extends AnalyticActivity implements View.OnClickListener, BucketManagerListener, ImageSelectListener {

    public GalleryController galleryController;
    private final String logTag = "HomeActivity";
    /**
     * Screen width times 1.2266667. For a 1080-pixel-wide screen that is (int) 1324.8, or 1324
     * pixels. The value is used both as the banner's layout height and as the scroll layout's
     * resting offset.
     */
    private final int bannerHeight = (int) (ScreenUtils.getScreenWidth() * 1.2266667f);

    private ImageView settingButton;
    private ImageView closeButton;
    private View storeButton;
    private ImageView cameraButton;

    private View belowLayout;
    private View aboveLayout;

    /**
     * True while the gallery is scrolled up over the banner. Back and close read it to decide
     * whether to scroll back down before anything else.
     */
    private boolean scrolledToTop;

    private CycleViewPager bannerPager;
    private View cycleViewContainer;
    private HomeScrollLayout scrollLayout;

    private GalleryContentFragment galleryFragment;

    private BucketView bucketView;

    private ImageView albumUpButton;

    private BucketAdapter bucketAdapter;

    private RecyclerView bucketPageList;

    /**
     * Drawn once per instance from 0 to 9999. It is kept in the saved state, so a recreated activity
     * still matches a result tagged with the earlier code.
     */
    private int cameraRequestCode = new Random().nextInt(10000);
    /**
     * Target file for the pending camera capture. It is saved together with the request code so
     * the result can still be matched after the activity is recreated.
     */
    private Uri cameraImageUri;


    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Banner type strings compared against HomeBannerEntity.getType() to pick which analytics
     * event a banner tap logs.
     */
    private final String absType = "abs";

    private final String hairType = "hair";

    private final String chestType = "chest";

    private final String beardType = "beard";

    private final String accessoriesType = "accessories";

    private final String colorLensType = "ColorLens";

    private final String tattooType = "tattoo";

    /**
     * For a non-null banner, logs a type-specific event when the type is one of the compared
     * constants, then opens the store with the type as the "type" extra. A banner of any other
     * type still opens the store but logs no event.
     */
    private CycleViewPager.OnBannerClickListener bannerClickListener = new CycleViewPager.OnBannerClickListener() {
        @Override
        public void onBannerClick(HomeBannerEntity info, int position, View view) {
            if (info != null) {
                if (absType.equals(info.getType())) {
                    getAnalytics().logEvent("home_banner_abs");
                } else if (chestType.equals(info.getType())) {
                    getAnalytics().logEvent("home_banner_chest");
                } else if (beardType.equals(info.getType())) {
                    getAnalytics().logEvent("home_banner_beard");
                }else if (hairType.equals(info.getType())){
                    getAnalytics().logEvent("home_banner_hair");
                }else if (accessoriesType.equals(info.getType())){
                    getAnalytics().logEvent("home_banner_accessories");
                }else if (tattooType.equals(info.getType())){
                    getAnalytics().logEvent("home_banner_tattoo");
                }

                Intent intent = new Intent(HomeActivity.this, StoreActivity.class);
                intent.putExtra("type", info.getType());
                startActivity(intent);
            }


        }
    };

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the views are built, so a camera result that arrives after recreation is
        // matched against the same request code and uri. The random code drawn at construction is
        // kept only when no code was saved.
        if (savedInstanceState != null) {
            cameraRequestCode = savedInstanceState.getInt("camera_request_code", cameraRequestCode);
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }
        setContentView(R.layout.activity_home_ex);
        // Must run before the scroll setup below, which reads scrollToTopOnStart.
        readIntentExtras();

        bannerPager = (CycleViewPager) findViewById(R.id.cycle_view);
        // Overrides the layout's banner height with bannerHeight.
        ViewGroup.LayoutParams bannerParams = bannerPager.getLayoutParams();
        bannerParams.height = bannerHeight;
        bannerPager.setLayoutParams(bannerParams);

        bucketPageList = (RecyclerView) findView(R.id.gallery_bucket_page);
        bucketPageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        bucketView = (BucketView) findView(R.id.gallery_bucket);
        bucketView.getTitleView().setTextColor(Color.BLACK);
        bucketView.setRotateIconColor(Color.BLACK);
        // Opening the folder view resets the gallery and asks the controller for buckets. The list
        // itself appears later, from onBucketManagerReady.
        bucketView.setOnBucketClickListener(new BucketView.BucketClickListener() {
            @Override
            public void onBucketOpen() {
                if (galleryFragment != null) {
                    galleryFragment.reset();
                }
                getGalleryController().requestBuckets();
            }

            @Override
            public void onBucketClose() {
                hideBucketList();
            }
        });

        closeButton = (ImageView) findView(R.id.img_close);
        cameraButton = (ImageView) findView(R.id.img_camera);
        belowLayout = findView(R.id.layout_below);
        aboveLayout = findView(R.id.layout_above);
        settingButton = (ImageView) findView(R.id.home_setting);
        albumUpButton = (ImageView) findView(R.id.img_albumup);
        albumUpButton.setColorFilter(Color.parseColor("#bababa"));
        storeButton = findView(R.id.home_store);

        // Same view id as bannerPager, so onStretch resizes the banner view itself.
        cycleViewContainer = findViewById(R.id.cycle_view);
        scrollLayout = (HomeScrollLayout) findViewById(R.id.scrollView);
        scrollLayout.setDefaultTranslationY(bannerHeight);
        // With the scroll_top extra, the gallery starts already moved up by
        // HomeScrollLayout.scrollDistance, and further scrolling is turned off.
        if (scrollToTopOnStart) {
            scrolledToTop = true;
            scrollLayout.setCanScroll(false);
            scrollLayout.setTranslationY(-HomeScrollLayout.scrollDistance);
            updateBannerVisibility();
        }

        scrollLayout.setOnScrollListener(new HomeScrollLayout.OnScrollListener() {
            @Override
            public void onStretch(float offset, float progress) {
                // Grows the banner by the pull offset; a 100-pixel pull on a 1324-pixel banner
                // gives 1424. Auto-play stops while any offset remains and restarts once the
                // offset is back to 0.
                ViewGroup.LayoutParams lay = cycleViewContainer.getLayoutParams();
                lay.height = (int) (bannerHeight + offset);
                cycleViewContainer.setLayoutParams(lay);
                if (offset != 0) {
                    bannerPager.stopAutoPlay();
                } else {
                    bannerPager.startAutoPlay();
                }
            }

            @Override
            public void onTopStateChanged(boolean scrollTop) {
                // Every settled top state goes through updateBannerVisibility, which undoes any
                // partial fade.
                scrolledToTop = scrollTop;
                updateBannerVisibility();
            }

            @Override
            public void onScrollStarted() {
                bannerPager.stopAutoPlay();
            }

            @Override
            public void onScrollProgress(float translationup) {
                // Fades between the headers. Up to 0.5 only the upper header shows. From 0.5 to
                // 0.75 it fades out (at 0.6 its alpha is 4 × 0.15 = 0.6). From 0.75 to 1 the lower
                // header fades in (at 0.9 its alpha is 0.6). Any value outside 0.5 to 1 falls back
                // to the resting alphas.
                if (translationup > 0.5 && translationup < 0.75) {
                    aboveLayout.setAlpha(4 * (0.75f - translationup));
                    belowLayout.setAlpha(0.0f);
                } else if (translationup >= 0.75 && translationup <= 1) {
                    aboveLayout.setAlpha(0.0f);
                    belowLayout.setAlpha(4 * (translationup - 0.75f));
                } else {
                    aboveLayout.setAlpha(1.0f);
                    belowLayout.setAlpha(0f);
                }

                // Both headers must be visible during the scroll for the alpha values to show;
                // updateBannerVisibility hides one again when a top state is reached.
                if (aboveLayout.getVisibility() != View.VISIBLE) {
                    aboveLayout.setVisibility(View.VISIBLE);
                }

                if (belowLayout.getVisibility() != View.VISIBLE) {
                    belowLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // setting
        settingButton.setOnClickListener(this);
        // store
        storeButton.setOnClickListener(this);
        // close and camera
        closeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        aboveLayout.setOnClickListener(this);

        // The banner request is only started here; its data reaches the pager later, on the main
        // thread.
        loadBanners();
        initBannerTimer();
        showGalleryFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the camera request code and target uri under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("camera_request_code", cameraRequestCode);
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Flags the gallery for one reload in the next onResume.
        needsRefresh = true;
    }

    private void initBannerTimer() {
        bannerPager.setDelay(4000);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            scrollToTopOnStart = getIntent().getBooleanExtra("scroll_top", false);
        }
    }

    private void loadBanners() {
        // Fetches the banner list on an IO thread and delivers it on the main thread. On error a
        // network toast is shown, and onResume requests the banners again while the pager still
        // has no data.
        RESTfulFactory.getInstance().create(DataService.class).getHomeBannerList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResponse<List<HomeBannerEntity>>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        showToast("check network!");
                    }
                });
            }

            @Override
            public void onNext(HttpResponse<List<HomeBannerEntity>> listHttpResponse) {
                handleBannerList(listHttpResponse);
            }

            public void handleBannerList(HttpResponse<List<HomeBannerEntity>> httpResponse) {
                // Hands the response data straight to the pager together with the shared click
                // listener.
                bannerPager.setData(httpResponse.getData(), bannerClickListener);

            }
        });
    }

    private void updateBannerVisibility() {
        // Restarts auto-play, shows only the header that matches scrolledToTop, and sets both
        // alphas back to 1, clearing any partial fade from onScrollProgress.
        bannerPager.startAutoPlay();
        if (scrolledToTop) {
            aboveLayout.setVisibility(View.INVISIBLE);
            belowLayout.setVisibility(View.VISIBLE);
        } else {
            aboveLayout.setVisibility(View.VISIBLE);
            belowLayout.setVisibility(View.INVISIBLE);
        }

        aboveLayout.setAlpha(1.0f);
        belowLayout.setAlpha(1.0f);
    }

    public void showGalleryFragment() {
        // The fragment is created at most once and reused afterwards, but it is placed into the
        // container on every call. commitAllowingStateLoss lets the transaction go through even
        // after the state has been saved.
        if (galleryFragment == null) {
            galleryFragment = new GalleryContentFragment();
            galleryFragment.setEmbedded(true);
            // An existing controller is attached to this activity again instead of being rebuilt
            // with a new data source.
            if (galleryController != null) {
                galleryController.attach(this);
            } else {
                GalleryDataSource dataSource = GalleryDataSourceProvider.get(this);
                galleryController = new GalleryController(this, this, dataSource);
            }
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_content_pager, galleryFragment).commitAllowingStateLoss();
    }

    public void showBucketList() {
        // Hides close and camera while the list is up, and sets the flag that onBackPressed checks
        // first.
        bucketListOpen = true;
        closeButton.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
        bucketPageList.setVisibility(View.VISIBLE);

        Animation ani = AnimationUtils.loadAnimation(this, R.anim.popup_blow);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bucketPageList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketPageList.startAnimation(ani);
    }

    public void hideBucketList() {
        // Clears the open flag and restores the buttons at once, while the list itself stays on
        // screen until the leave animation ends.
        bucketListOpen = false;
        closeButton.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        bucketView.collapse();

        Animation ani = AnimationUtils.loadAnimation(this, R.anim.popup_hellleave);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE only at the end of the animation, so the list remains visible while
                // it animates out.
                bucketPageList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketPageList.startAnimation(ani);

    }

    private boolean bucketListOpen = false;
    private boolean bucketListShown = false;

    /**
     * Set by image update events and by state restore, then consumed once in onResume.
     */
    private boolean needsRefresh = false;

    /**
     * Filled from the scroll_top extra in readIntentExtras and read once in onCreate.
     */
    private boolean scrollToTopOnStart = false;

    /**
     * Runs through Otto on an image update. It reloads the gallery at once if there is one, and
     * also sets needsRefresh, so onResume reloads again.
     */
    @Subscribe
    public void updateImage(ImageUpdateEvent event) {
        if (galleryFragment != null) {
            galleryFragment.reloadImages();
        }

        needsRefresh = true;
    }

    // Opens the camera app and lets it write the photo to a new file uri.
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Kept in the field before the camera starts, so onActivityResult can read the file path;
        // onSaveInstanceState saves it as well.
        cameraImageUri = FileUtil.createCameraImageUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        startActivityForResult(cameraIntent, cameraRequestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.home_store:
                getAnalytics().logEvent("home_store");
                startActivity(new Intent(this, StoreActivity.class));
                break;
            case R.id.img_camera:
                cameraTask();
                break;
            case R.id.img_close:
                // Does the same steps as back while scrolled up: reset the gallery if attached,
                // scroll down, and restore the header states.
                if (galleryFragment != null && galleryFragment.isAdded()) {
                    galleryFragment.reset();
                }
                scrollLayout.resetScroll();
                scrolledToTop = false;
                updateBannerVisibility();
                break;
            case R.id.layout_above:
                if (scrollLayout != null) {
                    scrollLayout.scrollToTop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the folder list, then scrolls the gallery down, and only after that
        // leaves the screen.
        if (bucketListOpen) {
            bucketListOpen = false;
            hideBucketList();
        } else if (scrolledToTop) {
            if (galleryFragment != null && galleryFragment.isAdded()) {
                galleryFragment.reset();
            }
            scrollLayout.resetScroll();
            scrolledToTop = false;
            updateBannerVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBucketManagerReady(BucketManager bucketManager) {
        // The adapter is built on the first call with selection callbacks and item view lookups;
        // later calls reattach it and refresh its data. Both paths then show the list.
        if (bucketAdapter == null) {
            bucketAdapter = new BucketAdapter(this, new BucketAdapter.BucketAdapterListener() {
                @Override
                public void onBucketSelected(ImageBucket bucket) {
                    // The gallery reload is delayed, so it runs while the list animates out.
                    onBucketChanged(bucket.getName());
                    hideBucketList();
                }

                @Override
                public void onCancel() {
                    hideBucketList();
                }
            }, new BucketAdapter.BucketViewBinder() {
                @Override
                public View createItemView(ViewGroup parent) {
                    return ViewInflater.inflate(R.layout.item_image_picker_bucket, parent, false);
                }

                @Override
                public TextView getTitleView(View view) {
                    return (TextView) HomeActivity.this.findView(view, R.id.text_bucket_title);
                }

                @Override
                public TextView getCountView(View view) {
                    return (TextView) HomeActivity.this.findView(view, R.id.text_bucket_total_num);
                }

                @Override
                public ImageView getCoverView(View view) {
                    return (ImageView) HomeActivity.this.findView(view, R.id.image_bucket_top);
                }
            });
            bucketPageList.setAdapter(bucketAdapter);
        } else {
            bucketPageList.setAdapter(bucketAdapter);
            bucketAdapter.refresh();
        }
        showBucketList();
    }

    @Override
    public void updateImageCount(int count) {

    }

    public void onBucketChanged(String bucket) {
        // Reloads the gallery after a delay of 300, posted through runOnMainDelayed; nothing
        // happens if no fragment exists by then.
        runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (galleryFragment != null) {
                    galleryFragment.reloadImages();
                }
            }
        }, 300);
    }

    @Override
    public void onImageSelected(boolean reload, View view, ImageEntity image) {
        // A null image does nothing; otherwise the image file path is handed to MainActivity.
        if (image != null) {
            openMainWithPath(image.getFile().toString());
        }
    }

    private void openMainWithPath(String path) {
        // Null or empty paths are ignored, so MainActivity is started only with a real path.
        if (!TextUtils.isEmpty(path)) {
            MainActivity.start(this, path);
        }
    }

    @Override
    public GalleryController getGalleryController() {
        return galleryController;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the banners again when the pager has no data, then restarts the auto-play that
        // onPause stopped.
        if (bannerPager != null) {

            if (bannerPager.getData() == null || bannerPager.getData().size() == 0) {
                loadBanners();
            }
            bannerPager.startAutoPlay();
        }

        onImageSelected(false, null, null);

        int count = 0;
        // If the selection lookup throws, the count stays 0, and the stack trace is printed only
        // in debug builds.
        try {
            count = getGalleryController().getSelection().getSelectedImages().size();
        } catch (Exception ex) {
            if (ManlyApplication.isDebug()) {
                ex.printStackTrace();
            }
        }
        updateImageCount(count);

        // When the current folder reports no images, a media update is requested.
        if (getGalleryController().getBucketManager().getImages().size() == 0) {
            MediaUpdateService.requestUpdate(cachedBucket, true);
        }

        // Cleared before the reload, so one flag causes one reload; it stays set while the
        // fragment is not attached.
        if (needsRefresh && galleryFragment != null && galleryFragment.isAdded()) {
            needsRefresh = false;
            galleryFragment.reloadImages();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (bannerPager != null) {
            bannerPager.stopAutoPlay();
        }
    }


    /**
     * EasyPermissions calls this method again once every permission for request 123 is granted, so
     * the camera opens without a second tap.
     */
    @AfterPermissionGranted(123)
    public void cameraTask() {
        // Try Camera
        if (hasCameraPermission()) {
            launchCamera();
        } else {
            // Ask for the camera and storage permissions
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), 123, PERMISSIONS);
        }
    }

    /**
     * Checks only the camera permission, even though the request also asks for the storage
     * permissions.
     */
    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        switch (requestCode) {
            case 123: {
                // Starts the camera from here only when camera permission is held but not every
                // permission in PERMISSIONS; when all of them are held, the annotated cameraTask
                // runs instead.
                if (hasCameraPermission() && !EasyPermissions.hasPermissions(this, PERMISSIONS)) {
                    launchCamera();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs the random request code, a successful result and a stored uri. The photo file is
        // then media-scanned and its path opened in MainActivity.
        super.onActivityResult(requestCode, resultCode, data);
        // Check that we have a picture to work with
        if (requestCode == this.cameraRequestCode && resultCode == Activity.RESULT_OK && cameraImageUri != null) {
            MediaScanner.scan(this, new File(cameraImageUri.getPath()));
            openMainWithPath(cameraImageUri.getPath());
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing home instance, and the
     * screen change uses the platform fade.
     */
    public static void launchHome(Activity context) {
        Intent mainIntent = new Intent(context, HomeActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes all activities above
        context.startActivity(mainIntent);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same as launchHome, but with the scroll_top extra set, so the gallery opens already scrolled
     * up with scrolling turned off.
     */
    public static void launchHomeScrollTop(Activity context) {
        Intent mainIntent = new Intent(context, HomeActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes all activities above
        mainIntent.putExtra("scroll_top", true);
        context.startActivity(mainIntent);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
