/*
 * Lets the user pick one image, either from the device gallery or by taking a photo, and opens the
 * main screen with that image's path. The gallery grid is an ImagePickerFragment driven by a
 * PickerController, and this activity is the host that receives its selection and folder
 * callbacks. The folder list is a RecyclerView overlay opened through the BucketView header; while
 * it shows, the close and camera buttons are hidden, and back closes the overlay first. The camera
 * path runs permission check, camera activity with an output uri, media scan, then main screen.
 * The uri and request code survive recreation through the saved instance state.
 */
package com.lorrelio.manly_pro.store;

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

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.camera.PotoCameraActivity;
import com.lorrelio.manly_pro.gallery.BucketListener;
import com.lorrelio.manly_pro.gallery.BucketManager;
import com.lorrelio.manly_pro.gallery.FolderAdapter;
import com.lorrelio.manly_pro.gallery.ImagePickerFragment;
import com.lorrelio.manly_pro.gallery.PickerController;
import com.lorrelio.manly_pro.gallery.PickerHost;
import com.lorrelio.manly_pro.gallery.SelectionManager;
import com.lorrelio.manly_pro.gallery.SingleSelectManager;
import com.lorrelio.manly_pro.home.ImageBucket;
import com.lorrelio.manly_pro.home.ImageEntity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.MediaScannerUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.widget.BucketView;

import java.io.File;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

public class PhotoSelectActivity extends AnalyticActivity implements View.OnClickListener, PickerHost, BucketListener {


    /**
     * These three are requested together under code 123, but the launch check in
     * hasCameraPermission tests CAMERA alone.
     */
    private static final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImagePickerFragment galleryFragment;
    private PickerController galleryController;
    private View closeButton;
    private View cameraButton;
    private RecyclerView bucketRecycler;
    private BucketView bucketView;
    /**
     * Set by showBucketList and cleared by hideBucketList; onBackPressed reads it to choose
     * between closing the overlay and leaving the screen.
     */
    private boolean bucketListShown;
    private FolderAdapter bucketAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that a camera result delivered to a recreated instance
        // still matches in onActivityResult; a missing code key keeps the freshly drawn random
        // value.
        if (savedInstanceState != null) {
            cameraOutputUri = savedInstanceState.getParcelable(STATE_CAMERA_OUTPUT_URI);
            requestCode = savedInstanceState.getInt(STATE_CAMERA_REQUEST_CODE, requestCode);
        }
        setContentView(R.layout.activity_photo_select);
        initGallery();
        closeButton = findView(R.id.img_close);
        cameraButton = findView(R.id.img_camera);

        bucketRecycler = findView(R.id.gallery_bucket_page);
        bucketRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        bucketView = findView(R.id.gallery_bucket);
        bucketView.getTitleView().setTextColor(Color.BLACK);
        bucketView.setRotateIconColor(Color.BLACK);
        // Expanding only stops the grid scrolling and asks the controller for folders;
        // showBucketList is called solely from onBucketChanged, not from here.
        bucketView.setOnBucketClickListener(new BucketView.OnBucketClickListener() {
            @Override
            public void onExpand() {
                if (galleryFragment != null) {
                    galleryFragment.stopScrolling();
                }
                getPickerSession().showBuckets();
            }

            @Override
            public void onCollapse() {
                hideBucketList();
            }
        });
        closeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
    }

    /**
     * The fragment and controller are built on the first call and reused afterwards. A leftover
     * controller with no fragment gets this activity reattached as its view. The container is
     * replaced on every call, and commitAllowingStateLoss avoids an exception if it runs after
     * state was saved.
     */
    public void initGallery() {
        if (galleryFragment == null) {
            galleryFragment = new ImagePickerFragment();
            galleryFragment.setSelectionMode(true);
            if (galleryController != null) {
                galleryController.setView(this);
            } else {
                SelectionManager manager = new SingleSelectManager(this);
                galleryController = new PickerController(this, this, manager);
            }

        }
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_content_pager, galleryFragment).commitAllowingStateLoss();
    }


    /**
     * On the first call the adapter is built with a listener and a view factory that maps the item
     * layout's title, count and thumbnail ids. Later calls reattach the same adapter and reload
     * its folders. Both paths end by opening the overlay.
     */
    @Override
    public void onBucketChanged(BucketManager bucketManager) {
        if (bucketAdapter == null) {
            bucketAdapter = new FolderAdapter(this, new FolderAdapter.SelectionListener() {
                @Override
                public void onFolderChanged(ImageBucket bucket) {
                    // The header title is updated before the overlay closes, so the collapsed
                    // header already names the new folder.
                    selectBucket(bucket.getBucketName());
                    hideBucketList();
                }

                @Override
                public void onSelectionCleared() {
                    hideBucketList();
                }
            }, new FolderAdapter.ViewFactory() {
                @Override
                public View inflateItem(ViewGroup parent) {
                    return AppContext.inflateDeprecated(R.layout.item_image_picker_bucket, parent, false);
                }

                @Override
                public TextView findTitle(View view) {
                    return (TextView) findViewIn(view, R.id.text_bucket_title);
                }

                @Override
                public TextView findCount(View view) {
                    return (TextView) findViewIn(view, R.id.text_bucket_total_num);
                }

                @Override
                public ImageView findThumbnail(View view) {
                    return (ImageView) findViewIn(view, R.id.image_bucket_top);
                }
            });
            bucketRecycler.setAdapter(bucketAdapter);
        } else {
            bucketRecycler.setAdapter(bucketAdapter);
            bucketAdapter.reloadFolders();
        }
        showBucketList();
    }

    /**
     * The title changes at once, but the fragment's empty-state refresh is posted to the main
     * thread 300 ms later rather than run inline.
     */
    public void selectBucket(String bucketName) {
        bucketView.setTitle(bucketName);
        postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (galleryFragment != null) {
                    galleryFragment.refreshEmptyState();
                }
            }
        }, 300);
    }

    /**
     * No count is displayed; each pick is acted on directly in onImageSelected.
     */
    @Override
    public void onSelectedCountChanged(int count) {

    }

    /**
     * The add flag is not checked, so any callback with a non-null entity, whether it adds or
     * removes a selection, opens the main screen with that entity's file path.
     */
    @Override
    public void onImageSelected(boolean add, View view, ImageEntity entity) {
        if (entity != null) {
            openMainWithImage(entity.getFile().toString());
        }
    }

    @Override
    public PickerController getPickerSession() {
        return galleryController;
    }

    /**
     * With the overlay open, the first back press only closes it; a second press reaches the
     * default handling and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (bucketListShown) {
            bucketListShown = false;
            hideBucketList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The buttons become INVISIBLE rather than GONE, so they keep their layout space and the
     * header does not shift. The recycler is made visible both before the animation and at its
     * start.
     */
    public void showBucketList() {
        bucketListShown = true;
        closeButton.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
        bucketRecycler.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_blow);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bucketRecycler.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketRecycler.startAnimation(animation);
    }


    /**
     * The buttons and header are restored immediately, but the recycler is set GONE only when the
     * exit animation ends, so the animation plays on a visible view.
     */
    public void hideBucketList() {
        bucketListShown = false;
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
                bucketRecycler.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketRecycler.startAnimation(animation);
    }

    /**
     * Null or empty paths are dropped. Gallery file paths and camera output paths both arrive
     * here.
     */
    private void openMainWithImage(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            MainActivity.startWithImage(this, uri);
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.img_camera:
                openCamera();
                break;
            case R.id.img_close:
                finish();
                break;
        }
    }


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate for the camera state.
     */
    private static final String STATE_CAMERA_OUTPUT_URI = "camera_output_uri";
    private static final String STATE_CAMERA_REQUEST_CODE = "camera_request_code";
    private Uri cameraOutputUri;
    // random request code for the camera activity result, kept across recreation
    private int requestCode = new Random().nextInt(10000);

    /**
     * Both values are saved because the camera result may reach a new instance, which needs the
     * same code to match it and the same uri to find the photo.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_OUTPUT_URI, cameraOutputUri);
        outState.putInt(STATE_CAMERA_REQUEST_CODE, requestCode);
    }

    /**
     * When permission is missing, EasyPermissions shows the rationale and asks under code 123, and
     * onPermissionsGranted resumes the launch.
     */
    public void openCamera() {
        if (hasCameraPermission()) {
            launchCamera();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), 123, cameraPermissions);
        }
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    /**
     * The requestCode parameter here hides the field of the same name. The perms list is not
     * inspected, so any grant callback carrying code 123 launches the camera.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (requestCode == 123) {
            launchCamera();
        }
    }

    /**
     * Each launch creates a fresh output uri and stores it in the field before starting the
     * camera. The activity is started with the random requestCode field, not with 123.
     */
    private void launchCamera() {
        Intent intent = new Intent(this, PotoCameraActivity.class);
        cameraOutputUri = FileUtils.createCameraImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A result is accepted only when it carries the field's request code, RESULT_OK and a stored
     * uri; the returned intent is ignored. The uri's path is used as a plain file path, first for
     * the media scan and then as the image handed to the main screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK && this.cameraOutputUri != null) {
            MediaScannerUtils.scanFile(this, new File(cameraOutputUri.getPath()));
            openMainWithImage(cameraOutputUri.getPath());
        }
    }
}
