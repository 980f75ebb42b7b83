/*
 * Home screen that shows a banner carousel fed by the server above a gallery picker, and turns a
 * picked image or a camera shot into a MainActivity launch. onCreate builds the views, fetches the
 * banners and attaches the picker fragment together with its PickerController. The controller's
 * BucketListener callbacks fill and slide in the folder list, and onImageSelected forwards the
 * chosen file path. The camera path runs openCameraWithPermission, then onPermissionsGranted with
 * code 123 if permission was needed, then launchCamera; photoUri and requestCode survive
 * recreation so onActivityResult can match and read the result. needsRefresh is set on restore or
 * on a media update and is consumed in onResume.
 */
package com.lorrelio.manly_pro.home;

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

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.camera.PotoCameraActivity;
import com.lorrelio.manly_pro.entity.HomeBannerEntity;
import com.lorrelio.manly_pro.gallery.BucketListener;
import com.lorrelio.manly_pro.gallery.BucketManager;
import com.lorrelio.manly_pro.gallery.FolderAdapter;
import com.lorrelio.manly_pro.gallery.ImagePickerHomeFragment;
import com.lorrelio.manly_pro.gallery.PickerController;
import com.lorrelio.manly_pro.gallery.PickerHost;
import com.lorrelio.manly_pro.gallery.SelectionManager;
import com.lorrelio.manly_pro.gallery.SingleSelectManager;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.setting.SettingActivity;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.MediaUpdatedEvent;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.widget.BucketView;
import com.lorrelio.manly_pro.widget.CycleViewPager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 *  首页
 */

public class HomeActivity extends AnalyticActivity implements View.OnClickListener, PickerHost, BucketListener {
    private final String tag = HomeActivity.class.getSimpleName();

    private CycleViewPager bannerPager;
    private BucketView bucketView;
    private View belowLayout, aboveLayout;
    private RecyclerView galleryRecycler;
    private View storeButton, cycleViewContainer;
    /**
     * Output Uri of the most recent camera launch. onActivityResult falls back to its path when
     * the result carries no result_path extra, so it is saved across recreation.
     */
    private Uri photoUri;

    private ImageView settingButton, closeButton, cameraButton, albumUpIcon;

    private FolderAdapter bucketAdapter;

    /**
     * Banner height is the screen width times 1.2266667, truncated: a screen 1080 px wide gives
     * 1324 px, since 1324.8 is cast to int.
     */
    private final int bannerHeight = (int)(ScreenUtils.getScreenWidth() * 1.2266667f);

    /**
     * Handled as a set: hasCameraPermissions needs all three, and the same array is requested when
     * any is missing.
     */
    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Picked once per instance in 0–9999. onActivityResult handles only results carrying this same
     * code, so the camera must be started through launchCamera for its photo to be picked up. It
     * is kept across recreation.
     */
    private int requestCode = new Random().nextInt(10000);
    /**
     * Bundle keys under which onSaveInstanceState stores photoUri and requestCode, and under which
     * onCreate reads them back.
     */
    private static final String STATE_CAMERA_OUTPUT_URI = "camera_output_uri";
    private static final String STATE_CAMERA_REQUEST_CODE = "camera_request_code";

    /**
     * Compared with a clicked banner's type to choose the analytics event. A type matching none of
     * the checks logs nothing but still opens the store.
     */
    private final String typeAbs = "abs";
    private final String typeHair = "hair";
    private final String typeChest = "chest";
    private final String typeBeard = "beard";
    private final String typeAccessories = "accessories";
    private final String typeColorLens = "ColorLens";
    private final String typeTattoo = "tattoo";

    private boolean isPending = false;
    /**
     * Created once by showGalleryFragment and reused afterwards. Uses outside that method check it
     * for null first.
     */
    private ImagePickerHomeFragment bucketFragment;
    /**
     * True while the folder list is shown. onBackPressed reads it to close the list instead of
     * leaving the screen.
     */
    private boolean galleryVisible = false;
    /**
     * Set after a state restore or a media update. It is cleared by onResume only once the
     * fragment is added and has been refreshed.
     */
    private boolean needsRefresh = false;
    private boolean scrollToTop = false;
    /**
     * Passed unchanged to MainActivity.launch. 5588 is used when the intent has no start_type
     * extra.
     */
    private int startType = 5588;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that a camera result delivered to the recreated activity still matches
        // requestCode and can fall back to photoUri. The random value is kept if no code was
        // saved.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable(STATE_CAMERA_OUTPUT_URI);
            requestCode = savedInstanceState.getInt(STATE_CAMERA_REQUEST_CODE, requestCode);
        }
        setContentView(R.layout.activity_home_ex);
        // startType must be read before any image is picked, because openMainWithPath passes it
        // on.
        readIntentExtras();

        bannerPager = (CycleViewPager) findViewById(R.id.cycle_view);
        // The layout height is replaced with bannerHeight so the banner scales with the screen
        // width.
        ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
        lp.height = bannerHeight;
        bannerPager.setLayoutParams(lp);

        galleryRecycler = findView(R.id.gallery_bucket_page);
        galleryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        bucketView = findView(R.id.gallery_bucket);
        bucketView.getTitleView().setTextColor(Color.BLACK);
        bucketView.setRotateIconColor(Color.BLACK);
        bucketView.setOnBucketClickListener(new BucketView.OnBucketClickListener() {
            @Override
            public void onExpand() {
                // Stops the picker's scrolling before asking the controller to show the folders.
                // The controller is assigned by showGalleryFragment, which onCreate calls before
                // returning.
                if (bucketFragment != null) {
                    bucketFragment.stopScrolling();
                }
                getPickerSession().showBuckets();
            }

            @Override
            public void onCollapse() {
                hideBucketList();
            }
        });

        closeButton = findView(R.id.img_close);
        cameraButton = findView(R.id.img_camera);
        belowLayout = findView(R.id.layout_below);
        aboveLayout = findView(R.id.layout_above);
        settingButton = findView(R.id.home_setting);
        albumUpIcon = findView(R.id.img_albumup);
        albumUpIcon.setColorFilter(Color.parseColor("#bababa"));
        storeButton = findView(R.id.home_store);
        // Looks up the same view as bannerPager.
        cycleViewContainer = findViewById(R.id.cycle_view);
        settingButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // Clicks on this layout reach onClick, where no case matches, so they are consumed without
        // any effect.
        aboveLayout.setOnClickListener(this);

        // Banners load asynchronously, while the 4000 ms auto-scroll delay is set right away. The
        // picker fragment is attached last.
        loadBanners();
        startBannerAutoScroll();
        showGalleryFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are needed to accept a camera result after recreation: onActivityResult
        // compares the code and may read the Uri's path.
        outState.putParcelable(STATE_CAMERA_OUTPUT_URI, photoUri);
        outState.putInt(STATE_CAMERA_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Flags the picker for a refresh, which onResume performs once the fragment is added.
        needsRefresh = true;
    }

    /** 开启banner自动轮播滚动*/
    private void startBannerAutoScroll() {
        // Sets 4000 ms between automatic page changes. onPause and onResume stop and restart the
        // scrolling.
        bannerPager.setDelay(4000);
    }

    /** 读取intent传值 */
    private void readIntentExtras() {
        if (getIntent() != null) {
            // Without these extras, scrollToTop stays false and startType stays 5588. launch
            // always supplies both.
            scrollToTop = getIntent().getBooleanExtra("scroll_top", false);
            startType = getIntent().getIntExtra("start_type", 5588);
        }
    }

    private void loadBanners() {
        // Fetches the banner list on the IO scheduler and delivers it on the main thread. onResume
        // calls this again while the pager still has no data, so a failed first load is retried on
        // the next resume.
        DataService obj = RESTfulFactory.getInstance().create(DataService.class);
        obj.getHomeBannerList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A failure only shows a toast, and the pager is not touched.
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastMessage("check network!");
                    }
                });
            }

            @Override
            public void onNext(Object response) {
                // The raw Subscriber receives Object, so this cast assumes getHomeBannerList emits
                // HttpResponse<List<HomeBannerEntity>>.
                HttpResponse<List<HomeBannerEntity>> httpResponse = (HttpResponse<List<HomeBannerEntity>>) response;
                bannerPager.setData(httpResponse.getData(), new CycleViewPager.OnItemClickListener() {
                    @Override
                    public void onItemClick(HomeBannerEntity homeBannerEntity, int position, View subview) {
                        // A null entry is ignored. Any other entry opens the store with the
                        // banner's type as its type extra, whether or not an event was logged.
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
                            Intent intent = new Intent(HomeActivity.this, StoreActivity.class);
                            intent.putExtra("type", homeBannerEntity.getType());
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the picker fragment and its controller only on the first call; later calls just put
     * the same fragment back into the container. If a controller already exists, it is rebound to
     * this activity instead of being rebuilt. commitAllowingStateLoss lets the transaction run
     * even after state has been saved, where commit would throw.
     */
    public void showGalleryFragment() {
        if (bucketFragment == null) {
            bucketFragment = new ImagePickerHomeFragment();
            bucketFragment.setSelectionMode(true);

            if (galleryManager != null) {
                galleryManager.setView(this);
            } else {
                // The controller gets a single-selection manager, and this activity is passed as
                // both of its first two arguments.
                SelectionManager selectionManager = new SingleSelectManager(HomeActivity.this);
                galleryManager = new PickerController(HomeActivity.this, HomeActivity.this, selectionManager);
            }

        }
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_content_pager, bucketFragment).commitAllowingStateLoss();
    }

    /**
     * Hides the camera and close buttons, shows the recycler and plays the pop-in animation. The
     * animation listener only repeats the visibility change.
     */
    public void showBucketList() {
        galleryVisible = true;
        cameraButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        galleryRecycler.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_blow);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                galleryRecycler.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        galleryRecycler.startAnimation(animation);
    }


    /**
     * Reverses showBucketList. The recycler goes GONE only when the leave animation ends, so it
     * stays visible while it animates out.
     */
    public void hideBucketList() {
        galleryVisible = false;
        closeButton.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        bucketView.collapse();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_hellleave);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                galleryRecycler.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        galleryRecycler.startAnimation(animation);
    }

    /**
     * Otto event handler: refreshes the picker at once if it exists, and also flags a refresh for
     * the next onResume.
     */
    @Subscribe
    public void updateImage(MediaUpdatedEvent event) {
        if (bucketFragment != null) {
            bucketFragment.refreshEmptyState();
        }
        needsRefresh = true;
    }

    /**
     * Creates a fresh output Uri on each launch and remembers it in photoUri. The random
     * requestCode ties the result back to onActivityResult.
     */
    private void launchCamera() {
        Intent intent = new Intent(this, PotoCameraActivity.class);
        photoUri = FileUtils.createCameraImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, requestCode);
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
            // The camera button goes through the permission check rather than calling launchCamera
            // directly.
            case R.id.img_camera:
                openCameraWithPermission();
                break;
            case R.id.img_close:
                onBackPressed();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list. Only when the list is closed does the activity
        // handle back normally.
        if (galleryVisible) {
            galleryVisible = false;
            hideBucketList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the folder adapter on the first callback and reuses it afterwards, reattaching it and
     * reloading its folders. Either way, the list is then shown.
     */
    @Override
    public void onBucketChanged(BucketManager bucketManager) {
        if (bucketAdapter == null) {
            bucketAdapter = new FolderAdapter(HomeActivity.this, new FolderAdapter.SelectionListener() {
                @Override
                public void onFolderChanged(ImageBucket b) {
                    // Picking a folder updates the title, refreshes the picker 300 ms later and
                    // closes the list. Clearing the selection just closes it.
                    refreshGalleryDelayed(b.getBucketName());
                    hideBucketList();
                }

                @Override
                public void onSelectionCleared() {
                    hideBucketList();
                }
            }, new FolderAdapter.ViewFactory() {
                @Override
                public View inflateItem(ViewGroup parent) {
                    // Item views come from item_image_picker_bucket, and the find methods return
                    // its title, count and thumbnail views for the adapter to fill.
                    return AppContext.inflateDeprecated(R.layout.item_image_picker_bucket, parent, false);
                }

                @Override
                public TextView findTitle(View v) {
                    return (TextView) findViewIn(v, R.id.text_bucket_title);
                }

                @Override
                public TextView findCount(View v) {
                    return (TextView) findViewIn(v, R.id.text_bucket_total_num);
                }

                @Override
                public ImageView findThumbnail(View v) {
                    return (ImageView) findViewIn(v, R.id.image_bucket_top);
                }
            });
            galleryRecycler.setAdapter(bucketAdapter);
        } else {
            galleryRecycler.setAdapter(bucketAdapter);
            bucketAdapter.reloadFolders();
        }

        showBucketList();
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
    }

    /**
     * The title changes at once, while the refresh runs 300 ms later and checks bucketFragment
     * again because it runs after a delay.
     */
    public void refreshGalleryDelayed(String b) {
        bucketView.setTitle(b);
        postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (bucketFragment != null) {
                    bucketFragment.refreshEmptyState();
                }
            }
        }, 300);
    }

    @Override
    public void onImageSelected(boolean added, View unused, ImageEntity image) {
        if (image != null) {
            String imagePath = image.getFile().toString();
            openMainWithPath(imagePath);
        }
    }

    private void openMainWithPath(String path) {
        // An empty or null path is ignored. Otherwise the startType from the intent goes along to
        // MainActivity.
        if (!TextUtils.isEmpty(path)) {
            MainActivity.launch(this, path, startType);
        }
    }

    @Override
    public PickerController getPickerSession() {
        return this.galleryManager;
    }

    /**
     * Assigned in showGalleryFragment and returned by getPickerSession. onResume and the bucket
     * expand handler call through it.
     */
    public PickerController galleryManager;

    @Override
    protected void onResume() {
        super.onResume();

        // Retries the banner fetch while the pager has no data, then restarts the auto-scroll that
        // onPause stopped.
        if (bannerPager != null) {
            if (bannerPager.getData() == null || bannerPager.getData().size() == 0) {
                loadBanners();
            }
            bannerPager.resumeWheel();
        }

        onImageSelected(false, null, null);
        int selectedCount = 0;
        // If reading the selection fails, the count stays 0. The stack trace is printed only in
        // debug mode.
        try {
            selectedCount = getPickerSession().getSelection().getSelectedImages().size();
        } catch (Exception e) {
            if (ManlyApplication.isDebugMode()) {
                e.printStackTrace();
            }
        }
        onSelectedCountChanged(selectedCount);
        // When the picker holds no images, asks MediaUpdateService to start an update.
        if (getPickerSession().getBuckets().getImages().size() == 0) {
            MediaUpdateService.startUpdateIfDue(activity, true);
        }
        // If the fragment is not yet added, the flag stays set and the refresh is retried on a
        // later resume.
        if (needsRefresh && bucketFragment != null && bucketFragment.isAdded()) {
            needsRefresh = false;
            bucketFragment.refreshEmptyState();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops auto-scroll while the screen is not in the foreground.
        if (bannerPager != null) {
            bannerPager.pauseWheel();
        }
    }

    public void openCameraWithPermission() {
        if (hasCameraPermissions()) {
            launchCamera();
        } else {
            // 123 must match the case in onPermissionsGranted(), which launches the camera when
            // called with that code.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), 123, cameraPermissions);
        }
    }

    private boolean hasCameraPermissions() {
        return EasyPermissions.hasPermissions(this, cameraPermissions);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Only code 123 starts the camera. Any other code gets just the superclass handling.
        switch (requestCode) {
            case 123:
                launchCamera();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the code from launchCamera and RESULT_OK are required. The path comes from a
        // non-empty result_path extra first, and otherwise from photoUri. For example, with no
        // extra and photoUri pointing at an existing file, that file's path opens MainActivity.
        // Nothing happens if the file does not exist.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            File file = null;
            if (data != null && !TextUtils.isEmpty(data.getStringExtra("result_path"))) {
                file = new File(data.getStringExtra("result_path"));
            } else if (photoUri != null){
                file = new File(photoUri.getPath());
            }
            if (file != null && file.exists()) {
                openMainWithPath(file.getPath());
            }
        }
    }

    /** 启动本页面*/
    public static void launch(Activity activity, int startType) {
        // Clears activities above an existing HomeActivity, asks it to scroll to the top and
        // passes startType, with a fade transition.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("scroll_top", true);
        intent.putExtra("start_type", startType);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
