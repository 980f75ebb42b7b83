/*
 * Lets the user open an image in MainActivity, either by picking it from the device gallery or by
 * taking a new photo with the camera. A GalleryContentFragment driven by a GalleryController shows
 * the pictures and reports taps back through onImageSelected. The BucketView header opens an
 * animated bucket list in a RecyclerView. The bucketListShown flag ties showBucketList,
 * hideBucketList and the back button together. The camera path runs cameraTask, then a permission
 * request if needed, then launchCamera, which stores photoUri, and finally onActivityResult, which
 * scans the new file and opens it.
 */
package com.lorrelio.manly.store;

import android.Manifest;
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

import com.lorrelio.base.view.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.gallery.BucketAdapter;
import com.lorrelio.manly.gallery.BucketManager;
import com.lorrelio.manly.gallery.BucketManagerListener;
import com.lorrelio.manly.gallery.GalleryContentFragment;
import com.lorrelio.manly.gallery.GalleryController;
import com.lorrelio.manly.gallery.GalleryDataSource;
import com.lorrelio.manly.gallery.GalleryDataSourceProvider;
import com.lorrelio.manly.gallery.ImageSelectListener;
import com.lorrelio.manly.home.ImageBucket;
import com.lorrelio.manly.home.ImageEntity;
import com.lorrelio.manly.main.activity.MainActivity;
import com.lorrelio.manly.utils.FileUtil;
import com.lorrelio.manly.utils.MediaScanner;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.widget.BucketView;

import java.io.File;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the listener for the gallery controller, for bucket loading and image selection, and for
 * the close and camera buttons.
 */
public class PhotoSelectActivity extends AnalyticActivity implements View.OnClickListener, BucketManagerListener, ImageSelectListener {

    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private View cameraButton;

    private GalleryContentFragment galleryFragment;
    private GalleryController galleryPresenter;

    private BucketView bucketView;
    private BucketAdapter bucketAdapter;
    /**
     * Set by showBucketList and cleared by hideBucketList, so onBackPressed can close an open list
     * instead of leaving the screen.
     */
    private boolean bucketListShown;
    private View closeButton;
    private RecyclerView bucketRecyclerView;
    /**
     * Set just before the camera starts and saved in onSaveInstanceState, so the target file is
     * still known if the activity is recreated while the camera app is in front.
     */
    private Uri photoUri;
    /**
     * A code is drawn in 0 to 9999 and kept across recreation, so a camera result is only handled
     * when it reaches the screen that launched the camera.
     */
    private int cameraRequestCode = (new Random()).nextInt(10000);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match onSaveInstanceState; if a key is missing, getInt keeps the freshly drawn
        // code.
        if (savedInstanceState != null) {
            cameraRequestCode = savedInstanceState.getInt("cameraRequestCode", cameraRequestCode);
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        setContentView(R.layout.activity_photo_select);

        // Runs before the views are looked up; it only needs the container
        // R.id.gallery_content_pager from the layout set just above.
        loadGalleryContent();
        closeButton = findView(R.id.img_close);
        cameraButton = findView(R.id.img_camera);
        bucketRecyclerView = (RecyclerView) findView(R.id.gallery_bucket_page);
        bucketRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        bucketView = (BucketView) findView(R.id.gallery_bucket);
        bucketView.getTitleView().setTextColor(Color.BLACK);
        bucketView.setRotateIconColor(Color.BLACK);
        bucketView.setOnBucketClickListener(new BucketView.BucketClickListener() {
            @Override
            public void onBucketOpen() {
                // Any gallery selection is dropped first; the controller answers through
                // onBucketsLoaded, which is what actually shows the list.
                if (galleryFragment != null) {
                    galleryFragment.clearSelection();
                }
                getGalleryPresenter().loadBuckets();
            }

            @Override
            public void onBucketClose() {
                hideBucketList();
            }
        });

        closeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
    }

    public void loadGalleryContent() {
        // Only the first call creates the fragment and the controller; later calls reuse the same
        // fragment and just replace it into the container again.
        if (galleryFragment == null) {
            galleryFragment = new GalleryContentFragment();
            galleryFragment.setShowCamera(true);

            if (galleryPresenter != null) {
                galleryPresenter.setListener(this);
            } else {
                GalleryDataSource dataSource = GalleryDataSourceProvider.getDataSource(this);
                galleryPresenter = new GalleryController(this, this, dataSource);
            }
        }

        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved, at the price of not being restored with it.
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_content_pager, galleryFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBucketsLoaded(BucketManager bucketManager) {
        // The adapter is built once with its click handlers and item binder; every later load
        // reattaches it and refreshes it instead.
        if (bucketAdapter == null) {
            bucketAdapter = new BucketAdapter(this, new BucketAdapter.BucketAdapterListener() {
                @Override
                public void onBucketClicked(ImageBucket imageBucket) {
                    selectBucket(imageBucket.getTitle());
                    hideBucketList();
                }

                @Override
                public void onBucketsDismissed() {
                    hideBucketList();
                }
            }, new BucketAdapter.BucketViewBinder() {
                @Override
                public View createItemView(ViewGroup viewGroup) {
                    return ViewInflater.inflate(R.layout.item_image_picker_bucket, viewGroup, false);
                }

                @Override
                public TextView titleView(View view) {
                    return (TextView) findChildView(view, R.id.text_bucket_title);
                }

                @Override
                public TextView totalNumView(View view) {
                    return (TextView) findChildView(view, R.id.text_bucket_total_num);
                }

                @Override
                public ImageView topImageView(View view) {
                    return (ImageView) findChildView(view, R.id.image_bucket_top);
                }
            });

            bucketRecyclerView.setAdapter(bucketAdapter);
        } else {
            bucketRecyclerView.setAdapter(bucketAdapter);
            bucketAdapter.refresh();
        }

        // Every successful bucket load ends by showing the list, even when it is already visible.
        showBucketList();
    }

    @Override
    public void onBucketIndexChanged(int i) {

    }

    /**
     * The title changes at once, while the content reload runs 300 ms later, after hideBucketList
     * has started the leave animation in onBucketClicked.
     */
    public void selectBucket(String bucketTitle) {
        bucketView.setTitle(bucketTitle);
        runDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because it runs after the delay, not at the time of
                // the call.
                if (galleryFragment != null) {
                    galleryFragment.reloadContent();
                }
            }
        }, 300);
    }

    @Override
    public void onImageSelected(boolean isSelected, View view, ImageEntity entity) {
        // A null entity is ignored; otherwise the image's file path is handed on, and isSelected
        // and view are not used.
        if (entity != null) {
            openMainWithPath(entity.getFile().toString());
        }
    }

    @Override
    public GalleryController getGalleryPresenter() {
        return galleryPresenter;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open bucket list and a second one leaves the screen.
        if (bucketListShown) {
            bucketListShown = false;
            hideBucketList();
        } else {
            super.onBackPressed();
        }
    }

    public void showBucketList() {
        bucketListShown = true;

        // 隐藏掉cameraButton
        closeButton.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);

        // 套娃加载图库 Item列表View;
        bucketRecyclerView.setVisibility(View.VISIBLE);
        // The list is made visible before the popup animation starts, so the animation has
        // something on screen to play on.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_blow);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bucketRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketRecyclerView.startAnimation(animation);
    }

    public void hideBucketList() {
        bucketListShown = false;

        // 将返回和相机按钮恢复,并关掉图库列表View;
        closeButton.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        bucketView.collapse();
        // The list becomes GONE only in onAnimationEnd, so it stays drawn while the leave
        // animation plays.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_hellleave);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bucketRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketRecyclerView.startAnimation(animation);
    }

    /**
     * A null or empty path does nothing, so neither a bad gallery entry nor a bad camera URI opens
     * MainActivity.
     */
    private void openMainWithPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            MainActivity.openWithFile(this, path);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_camera:
                cameraTask();
                break;
            case R.id.img_close:
                finish();
                break;
        }
    }

    /**
     * When every permission of request 123 is granted, EasyPermissions calls this method again, so
     * the check passes the second time and the camera launches.
     */
    @AfterPermissionGranted(123)
    public void cameraTask() {
        if (hasCameraPermission()) {
            launchCamera();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    123, CAMERA_PERMISSIONS);
        }
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this URI through EXTRA_OUTPUT, so onActivityResult
        // reads the file from photoUri and ignores the returned intent.
        photoUri = FileUtil.createImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, cameraRequestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cameraRequestCode", cameraRequestCode);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is acted on only when all three conditions hold. A cancelled capture, a foreign
        // request code or a lost photoUri leave the screen as it was.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK && photoUri != null) {
            // The new photo is scanned into the media index before MainActivity opens on the same
            // path.
            MediaScanner.scanFile(this, new File(photoUri.getPath()));
            openMainWithPath(photoUri.getPath());
        }
    }
}
