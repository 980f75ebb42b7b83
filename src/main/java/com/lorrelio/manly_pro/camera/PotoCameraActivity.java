/*
 * Runs the camera screen: GlCameraController draws the preview through a GPUImage view. Every
 * change of filter, beauty level or camera rebuilds the preview filter on a single background
 * thread, which then hands it to the controller on the main thread. A tool button opens a panel
 * fragment together with a confirm bar, and the choices at opening are saved so cancel can restore
 * them. The shutter builds a fresh capture filter the same way; the controller saves the photo,
 * and a save / edit / retake bar replaces the confirm bar. The destroyed flag keeps posted filter
 * and shot work from reaching the controller after onDestroy.
 */
package com.lorrelio.manly_pro.camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.activity.BaseActivity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterFactory;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.beltevo.glcamera.camera.GlCameraController;
import cn.beltevo.gpuimageplus.GPUImageView;
import cn.beltevo.gpuimageplus.beauty.BeautyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The camera screen: preview and capture through GlCameraController, the filter, beauty and pose
 * panels (each with a confirm / cancel bar) and, after a shot, the save / edit / retake bar.
 * Opened from the home tile ("from_home_activity"), or for a result with MediaStore.EXTRA_OUTPUT:
 * then the photo is written there and handed back as RESULT_OK with "result_path".
 */
public class PotoCameraActivity extends BaseActivity implements FilterFragment.FilterListener,
        BeautyFragment2.BeautyCallback, PoseSelectFragment.BitmapCallback, ConfirmFragment.ConfirmListener,
        PhotoPickedFragment.PhotoPickedListener, GestureView.GestureListener, View.OnClickListener {

    /** Preview height / width: 16:9, 4:3, 1:1. */
    private static final float[] RATIOS = {16f / 9f, 4f / 3f, 1f};
    /**
     * Matched in onPermissionsGranted to open the camera once the request made in onCreate is
     * granted.
     */
    private static final int CAMERA_PERMISSION_CODE = 124;

    private GPUImageView preview;
    private GlCameraController controller;
    private View previewLayout;
    private GestureView gestureView;
    private ImageView poseView;
    private ImageView photoView;
    private View topBar;
    private View bottomBar;

    /**
     * Shared with FilterFragment through getBitmapProvider; preview filters are taken from it by
     * uniqueID.
     */
    private final FilterImageCache filterCache = new FilterImageCache();
    /**
     * One thread, so filter builds finish in the order they were asked for and the last choice is
     * the one applied.
     */
    private final ExecutorService filterThread = Executors.newSingleThreadExecutor();
    /**
     * Kept after its first opening so its selection survives and swipes can step through it; while
     * null, swipes do nothing.
     */
    private FilterFragment filterFragment;
    private Fragment panel;
    /**
     * The bar fragment now in bar_container: a ConfirmFragment, a PhotoPickedFragment, or null
     * when the bottom controls show.
     */
    private Fragment bar;

    private FilterMaterialsInfoEntity filterEntity;
    /**
     * Beauty level handed to BeautyFilter.setParams; 0.5 until the beauty panel changes it.
     */
    private float level = 0.5f;
    private Bitmap pose;
    private int ratioIndex;
    /** The choices when the open panel was opened, restored by its cancel. */
    private FilterMaterialsInfoEntity panelFilterEntity;
    private float panelLevel;
    private Bitmap panelPose;

    private String photoPath;
    /**
     * Checked by the main-thread runnables of applyFilter and takePhoto, so a filter built after
     * onDestroy never reaches the released controller.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poto_camera);

        previewLayout = findView(R.id.layout_preview);
        preview = findView(R.id.camera_preview);
        poseView = findView(R.id.img_pose);
        photoView = findView(R.id.img_photo);
        topBar = findView(R.id.layout_top);
        bottomBar = findView(R.id.layout_bottom);
        gestureView = findView(R.id.gesture_view);
        gestureView.setOnActionListener(this);
        // Parallel by index with icons; each button gets this activity as click listener, and only
        // ThemeImageViews get an icon.
        int[] buttons = {R.id.img_close, R.id.img_flash, R.id.img_ratio, R.id.img_switch,
                R.id.img_filter, R.id.img_shutter, R.id.img_beauty, R.id.img_pose_select};
        int[] icons = {R.drawable.camera_ic_close, R.drawable.camera_ic_flash, R.drawable.camera_ic_ratio,
                R.drawable.camera_ic_switch, R.drawable.camera_ic_filter, 0, R.drawable.camera_ic_beauty,
                R.drawable.camera_ic_pose};
        for (int i = 0; i < buttons.length; i++) {
            View button = findView(buttons[i]);
            button.setOnClickListener(this);
            if (button instanceof ThemeImageView) ((ThemeImageView) button).setResources(icons[i], icons[i]);
        }

        controller = new GlCameraController(this, preview.getGPUImage());
        applyRatio();
        // Only asks here; the camera itself is opened in onResume or, after the grant, in
        // onPermissionsGranted.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), CAMERA_PERMISSION_CODE,
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.onResume();
        // Only CAMERA is checked, so the preview can open before storage is granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            controller.reopenCamera();
            applyFilter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
        preview.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first: shutdown still lets queued builds run, and their posted results then see the
        // flag and are dropped.
        destroyed = true;
        filterThread.shutdown();
        controller.release();
        super.onDestroy();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            controller.reopenCamera();
            applyFilter();
        }
    }

    /**
     * The controls on root go dark: a dark see-through background and the off images of its
     * ThemeImageViews.
     */
    public static void uiThemeDark(View root) {
        root.setBackgroundColor(AppContext.getColor2(R.color.camera_panel));
        setLight(root, false);
    }

    /**
     * Walks the view tree depth first; groups pass the setting down, and views that are neither
     * are left alone.
     */
    private static void setLight(View view, boolean light) {
        if (view instanceof ThemeImageView) {
            ((ThemeImageView) view).setLight(light);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setLight(((ViewGroup) view).getChildAt(i), light);
            }
        }
    }

    /**
     * Sizes the preview to the ratio (AspectMeasurer, the screen's width at most its height) and
     * themes the bars: dark over a full 16:9 preview, light otherwise.
     */
    private void applyRatio() {
        final View root = findView(R.id.layout_root);
        // Posted so that root's width and height are read once it has been laid out, not during
        // onCreate, where they can still be 0.
        root.post(new Runnable() {
            @Override
            public void run() {
                // The measurer gets width over height, e.g. 1 / (16 / 9) = 0.5625; the width is
                // fixed to the root's and the height may be at most the root's.
                AspectMeasurer measurer = new AspectMeasurer(1 / getRatio());
                measurer.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                ViewGroup.LayoutParams params = previewLayout.getLayoutParams();
                params.width = measurer.getMeasuredWidth();
                params.height = measurer.getMeasuredHeight();
                previewLayout.setLayoutParams(params);
            }
        });
        for (View barView : new View[]{topBar, bottomBar}) {
            // The exact float comparison holds because getRatio returns this very array element
            // when ratioIndex is 0.
            if (getRatio() == RATIOS[0]) {
                uiThemeDark(barView);
            } else {
                barView.setBackgroundColor(AppContext.getColor2(R.color.camera_light_bar));
                setLight(barView, true);
            }
        }
    }

    /**
     * The beauty filter at the level, followed by the chosen filter if any. For the capture the
     * filter is made anew, as it runs on another GL context. Off the main thread: a filter's LUT
     * is loaded on the calling thread.
     */
    private GPUImageFilter createFilter(FilterMaterialsInfoEntity entity, float level, boolean capture) {
        BeautyFilter beauty = new BeautyFilter();
        beauty.setParams(level, 0.5f);
        GPUImageFilter chosen = null;
        if (entity != null) {
            // A capture builds a new filter from the factory; the preview reuses the cached one,
            // which may be null.
            chosen = capture ? FilterFactory.createFilter(entity.getFilterEntity()) : filterCache.getFilter(entity.uniqueID);
        }
        // With no chosen filter, whether none is selected or the cache has none, the beauty filter
        // runs alone; otherwise beauty runs first in the group.
        if (chosen == null) return beauty;
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(beauty);
        filters.add(chosen);
        return new GPUImageFilterGroup(filters);
    }

    /**
     * Builds the preview filter of the current choices on the filter thread (in the order of the
     * choices) and hands it to the controller on the main thread.
     */
    private void applyFilter() {
        // Read on the main thread, so the task works with the choices as they were at this call.
        final FilterMaterialsInfoEntity entity = filterEntity;
        final float level = this.level;
        filterThread.execute(new Runnable() {
            @Override
            public void run() {
                final GPUImageFilter filter = createFilter(entity, level, false);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the main thread the controller takes the filter, unless the
                        // activity has been destroyed in the meantime.
                        if (!destroyed) controller.setFilter(filter);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                finish();
                break;
            case R.id.img_flash:
                v.setSelected(controller.toggleFlash());
                ((ThemeImageView) v).setLight(((ThemeImageView) v).isLight());
                break;
            case R.id.img_ratio:
                // Cycles 0, 1, 2, 0: 16:9, 4:3, 1:1 and back.
                ratioIndex = (ratioIndex + 1) % RATIOS.length;
                applyRatio();
                break;
            case R.id.img_switch:
                controller.switchCamera(preview);
                // The filter is applied again after the switch, as it is after each reopening of
                // the camera.
                applyFilter();
                break;
            case R.id.img_filter:
                if (filterFragment == null) filterFragment = FilterFragment.newInstance();
                showPanel(filterFragment);
                break;
            case R.id.img_beauty:
                // The beauty and pose panels are made anew each time; only the filter panel is
                // reused.
                showPanel(new BeautyFragment2());
                break;
            case R.id.img_pose_select:
                PoseSelectFragment poseFragment = PoseSelectFragment.newInstance();
                poseFragment.setListener(this);
                showPanel(poseFragment);
                break;
            case R.id.img_shutter:
                takePhoto();
                break;
        }
    }

    private void showPanel(Fragment fragment) {
        // Snapshot of the choices for onCancel to restore.
        panelFilterEntity = filterEntity;
        panelLevel = level;
        panelPose = pose;
        panel = fragment;
        showBar(new ConfirmFragment());
        // commitNow puts the panel in place at once; replace drops any panel already in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.panel_container, fragment).commitNow();
    }

    private void closePanel() {
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
            panel = null;
        }
        showBar(null);
    }

    /**
     * Shows a bar in place of the bottom controls, or the controls again for null.
     */
    private void showBar(Fragment fragment) {
        // Only one bar at a time: the old one is removed before the new one is added.
        if (bar != null) getSupportFragmentManager().beginTransaction().remove(bar).commitNow();
        bar = fragment;
        if (bar != null) getSupportFragmentManager().beginTransaction().add(R.id.bar_container, bar).commitNow();
        // INVISIBLE rather than GONE, so the bottom controls keep their space under the bar.
        bottomBar.setVisibility(bar == null ? View.VISIBLE : View.INVISIBLE);
    }

    private void takePhoto() {
        // Without an open camera the shutter does nothing.
        if (!controller.isCameraOpen()) return;
        final FilterMaterialsInfoEntity entity = filterEntity;
        final float level = this.level;
        filterThread.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the choices as of the click; the shot itself starts back on the main
                // thread, and not at all once the activity is destroyed.
                final GPUImageFilter filter = createFilter(entity, level, true);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) takePhoto(filter);
                    }
                });
            }
        });
    }

    private void takePhoto(GPUImageFilter filter) {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The caller's EXTRA_OUTPUT path when given, otherwise a new camera image path; its folder
        // and name go to the controller separately.
        File file = new File((output != null ? output : FileUtils.createCameraImageUri()).getPath());
        controller.takePhoto(mainHandler, filter, file.getParent(), file.getName(), new GlCameraController.PhotoResultCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                // The photo shows once it is written, cropped and filtered (onPictureSaved).
            }

            @Override
            public void onPictureSaved(File file, Bitmap bitmap) {
                // The saved path is what save, edit and retake work on later.
                photoPath = file.getPath();
                photoView.setImageBitmap(bitmap);
                photoView.setVisibility(View.VISIBLE);
                closePanel();
                // Any open panel and its confirm bar make way for the save / edit / retake bar.
                showBar(new PhotoPickedFragment());
            }

            @Override
            public void onPictureFailed() {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.camera_failed);
                    }
                });
            }
        });
    }

    /**
     * Hands the saved photo path back to the caller under result_path and closes the screen.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("result_path", photoPath);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opened for a result (HomeActivity, PhotoSelectActivity) unless it came from the home tile.
     */
    private boolean forResult() {
        // Without the extra, the screen counts as opened for a result.
        return !getIntent().getBooleanExtra("from_home_activity", false);
    }

    @Override
    public float getRatio() {
        return RATIOS[ratioIndex];
    }

    // FilterFragment.FilterListener
    @Override
    public void onFilterSelected(FilterMaterialsInfoEntity entity, File file, float bgMaskAlpha, boolean filterChanged) {
        // Each pick rebuilds the preview filter; onFilterCleared does the same with no filter.
        filterEntity = entity;
        applyFilter();
    }

    @Override
    public FilterImageCache getBitmapProvider() {
        return filterCache;
    }

    @Override
    public void onFilterCleared() {
        filterEntity = null;
        applyFilter();
    }

    // BeautyFragment2.BeautyCallback
    @Override
    public float getLevel() {
        return level;
    }

    @Override
    public void setLevel(float level) {
        // Every change of the beauty level rebuilds the preview filter.
        this.level = level;
        applyFilter();
    }

    // PoseSelectFragment.BitmapCallback: the pose is laid over the preview as a guide.
    @Override
    public void onBitmapReady(Bitmap bitmap) {
        pose = bitmap;
        poseView.setImageBitmap(pose);
        // A null bitmap, as when cancel restores a state with no pose, hides the overlay.
        poseView.setVisibility(pose == null ? View.GONE : View.VISIBLE);
        closePanel();
    }

    // ConfirmFragment.ConfirmListener: keeps or undoes what the open panel chose.
    @Override
    public void onConfirm() {
        closePanel();
    }

    @Override
    public void onCancel() {
        // The same cancel serves two bars: on the photo bar it means retake, and on a panel's
        // confirm bar it undoes the panel.
        if (bar instanceof PhotoPickedFragment) {
            // Retake: the photo is dropped and the preview, drawn only on request since the shot,
            // starts again.
            new File(photoPath).delete();
            photoView.setVisibility(View.GONE);
            showBar(null);
            controller.reopenCamera();
            return;
        }
        // Restores the snapshot from showPanel; onBitmapReady restores the pose and closes the
        // panel, and the filter is rebuilt.
        filterEntity = panelFilterEntity;
        level = panelLevel;
        onBitmapReady(panelPose);
        applyFilter();
    }

    // PhotoPickedFragment.PhotoPickedListener
    @Override
    public void onSave() {
        // Copied so the background save uses this photo's path even if photoPath changes.
        final String path = photoPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Saved off the main thread; the toast and, when opened for a result, the return
                // of the path come afterwards on the main thread.
                FileUtils.getInstance().saveToAlbum(path);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.camera_saved);
                        if (forResult()) {
                            returnResult();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onEdit() {
        if (forResult()) {
            returnResult();
        } else {
            // Opened from the home tile: the photo goes to MainActivity for editing and this
            // screen closes.
            MainActivity.launch(this, photoPath, 5588);
            finish();
        }
    }

    // GestureView.GestureListener: a swipe steps through the filters, a tap focuses (or closes
    // the open panel).
    @Override
    public void onSwipe(int direction) {
        // Direction 2 is ignored; 0 selects the next filter and any other value the previous one.
        if (filterFragment == null || direction == 2) return;
        filterEntity = direction == 0 ? filterFragment.selectNext() : filterFragment.selectPrevious();
        applyFilter();
    }

    @Override
    public void onSingleTap(MotionEvent e) {
        if (panel != null) {
            // With a panel open, a tap confirms it instead of focusing.
            onConfirm();
        } else {
            // The focus ring {x, y, radius} shows where the camera focuses, for a moment.
            gestureView.setCircle(controller.focusOnPoint(e, null));
            // The ring is cleared 800 ms later.
            postOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    gestureView.setCircle(null);
                }
            }, 800);
        }
    }
}
