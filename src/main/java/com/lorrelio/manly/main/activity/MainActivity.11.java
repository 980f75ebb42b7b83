package com.lorrelio.manly.main.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.beltevo.gpuimageplus.util.GpuImageManager;
import cn.beltevo.slamtexture.waaaaahhh.PerviewTextureView;
import cn.beltevo.slamtexture.waaaaahhh.WaaaTextureView;
import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.RedoUndoAnnouncer;
import cn.beltevo.slamtexture.waaaaahhh.render.engine.GlRenderer;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavReceiver;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;

import com.lorrelio.debug.StarView;
import com.lorrelio.debug.TouchView;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.R;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.MuscleFragment;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly.main.fragment.double_list.filter.BitmapNativeManager;
import com.lorrelio.manly.main.fragment.double_list.item.ItemListFragment;
import com.lorrelio.manly.main.fragment.model.FragmentResultListener;
import com.lorrelio.manly.main.fragment.model.ItemFragment;
import com.lorrelio.manly.main.fragment.model.ModelFragment;
import com.lorrelio.manly.main.fragment.model.OptionFragment;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.utils.DensityUtil;
import com.lorrelio.manly.utils.FileUtil;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.ScreenUtils;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapCache;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.utils.showme.ShowMeManager;
import com.lorrelio.manly.weight.ColorCircleViewPlus;
import com.lorrelio.manly.weight.ExpandView;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StretchView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.FadeoutImageView;
import java.util.List;

public class MainActivity extends AnalyticActivity implements GlRenderer.SlamTextureListener,
        WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener, FaceDetectListener,
        StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener,
        EditorHost, EditorCallback, OptionFragment.FragmentOptionListener,
        ItemFragment.FragmentItemListener, FragmentResultListener,
        FragmentCallback, DoubleListCallback, ItemListFragment.ListItemListener,
        DoubleListFragment2.ListSelectListener, ProgressListener, ColorFragment.ColorListener,
        ChestFragment.ChestListener, AbsFragment.AbsListener, AccessoriesFragment.OptionsListener,
        TattooFragment.TattooListener, ExportFragment {

    /**
     * onResume opens the follow-up chest or abs editor only when this equals 2. Any other value
     * just drops the pending preview result.
     */
    private int absStatus;

    // Set when a chest (1) or abs (2) preview closes; handled in onResume.
    private static int instanceCount = 0;

    private final String LOG_TAG;
    private int currentMode;
    private final int defaultWidth;
    private final int defaultHeight;
    private final int defaultPadding;
    private final int maxFaces2;
    private ProgressMode progressMode;

    private int colorlensIndex;
    private MaterialsInfoEntity beardEntity;
    private LocalMaterialInfoEntity localMaterialInfo;

    private TextView angleText;
    private RelativeLayout contentLayout, imageLayout;
    private ZoomRelativeLayout zoomLayout;
    private ExpandView expandView;
    private StretchView stretchView;
    private ModelFragment maskFragment;
    private View backButton, confirmButton, undoButton, redoButton, favouriteButton, originalButton;
    private View loadingView, dismissView;

    private ImageView imageView;
    private PopSeekBar alphaSeekBar;
    private FullScreenStickerView stickerView;
    private FrameLayout frameLayout;
    private RelativeLayout stickerContainer;
    private RecyclerView recyclerView;
    private ColorCircleViewPlus colorCircleView;
    private LinearLayout bottomLayout;
    private DoubleListFragment accessoryListFragment;
    private List<Fragment> bottomBarFragments, adjustmentFragments;
    private DoubleListFragment2 doubleListFragment;
    private ItemListFragment doubleListHolder;
    private View adjustmentParent;
    private View animLayout;
    private ImageView animImage;
    private RelativeLayout gifView;

    private Fragment currentFragment;
    private AccessoriesFragment optionFragment;

    private RatioLayout ratioLayout;

    private boolean beardSelected;
    private PreviewController editor;

    public Runnable afterLoadTask;

    private BitmapProvider bitmapProvider;
    private BitmapCache bitmapCache;
    private boolean canSaveNow;
    private WaaaaSavReceiver saveReceiver;
    private String lastFilterTag;
    private String faceImagePath;
    private boolean faceDetectionFailed;

    private boolean colorLensPending;

    private boolean cleanerPanelHidden;
    public Runnable afterRunnable;
    private float brushRadius;
    private final float minScaleFactor;
    float[] transformValues;

    // Looks up the views, registers the save receiver and shows the first screen.
    private void initViews() {
        // A per-run tag for the save receiver, built by string concatenation, not addition. For
        // example, a clock ending in 1234567 gives 234567 and a random value of 0.427 rounds to
        // 43, giving "manly23456743". The first part is 0 to 999999 and the second 0 to 100.
        this.lastFilterTag = "manly" + (System.currentTimeMillis() % 1000000) + Math.round(Math.random() * 100);
        if (ManlyApplication.isDebug()) {
        }
        ratioLayout = (RatioLayout) findView(R.id.ratioLayout);
        ManlyApplication.runInDebug(new ManlyApplication.DebugAction() {
            @Override
            public void run() {
                MainActivity.this.ratioLayout.setBackgroundColor(0xff00ff00);
            }

            @Override
            public String toast() {
                return "debug mode we set bg green";
            }
        });
        dismissView = findView(R.id.layout_no_face);
        expandView = (ExpandView) findView(R.id.expandview);
        stretchView = (StretchView) findView(R.id.stretchview);
        zoomLayout = (ZoomRelativeLayout) findView(R.id.image_layout);
        imageView = (ImageView) findView(R.id.original_image);
        imageLayout = (RelativeLayout) findView(R.id.img);
        contentLayout = (RelativeLayout) findView(R.id.tools_layout);
        angleText = (TextView) findView(R.id.rotate_toast);
        backButton = findView(R.id.back);
        confirmButton = findView(R.id.save);
        undoButton = findView(R.id.undo);
        redoButton = findView(R.id.redo);
        favouriteButton = findView(R.id.like);
        originalButton = findView(R.id.original);
        alphaSeekBar = (PopSeekBar) findView(R.id.seek_bar);
        frameLayout = (FrameLayout) findView(R.id.sticker_fragment_container);
        stickerContainer = (RelativeLayout) findView(R.id.sticker_layout);
        loadingView = findView(R.id.progressing);
        bottomLayout = (LinearLayout) findView(R.id.color_choose_recycler_parent);
        recyclerView = (RecyclerView) findView(R.id.color_choose_recycler);
        colorCircleView = (ColorCircleViewPlus) findView(R.id.color_choose_recycler_selected);
        adjustmentParent = findView(R.id.adjustment_parent);
        animImage = (ImageView) findView(R.id.anim_image);
        gifView = (RelativeLayout) findView(R.id.gifview);
        animLayout = findView(R.id.anim_layout);
        // In preview mode the animated layout starts just below the screen. finish() slides it
        // back to this same y before closing.
        if (isPreviewMode()) {
            animLayout.setY(ScreenUtils.getScreenHeight());
        }

        // Only the full editor reads the passed entity. Preview instances keep beardEntity null.
        if (!isPreviewMode()) {
            readPassedEntity();
        }

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        editor = new PreviewController();
        // If a receiver is already registered, it is unregistered before a new one replaces it, so
        // only one receiver is ever registered. A failure to unregister is printed and otherwise
        // ignored.
        if (null != saveReceiver) {
            try {
                saveReceiver.unregister(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveReceiver = new WaaaaSavReceiver(this.lastFilterTag) {
            @Override
            public void onSaveStart() {
                MainActivity.this.canSaveNow = false;
                if (MainActivity.this.beardSelected) {
                    MainActivity.this.showLoading();
                }
            }

            @Override
            public void onSaveProgress(float progress) {
            }

            @Override
            public void onPreviewSaved(String path) {
                // A null or empty path is ignored, so face data is prepared only for a real
                // preview file.
                if (!TextUtils.isEmpty(path)) {
                    MainActivity.this.faceImagePath = path;
                    MainActivity.this.prepareFaceData();
                }
            }

            @Override
            public void onFileSaved(String path) {
            }

            @Override
            public void onSaveFinish() {
                // canSaveNow is set back to true before the delayed trySave is scheduled, so
                // trySave runs with saving allowed again.
                MainActivity.this.canSaveNow = true;
                MainActivity.this.hideLoading();
                if (MainActivity.this.beardSelected) {
                    // When a beard is selected, trySave runs again 100 ms after each finished
                    // save.
                    MainActivity.this.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.trySave();
                        }
                    }, 100);
                }
            }
        };
        saveReceiver.register(this);
        bindClickListeners();

        if (!isPreviewMode()) {
            showEditFragment();
            showMainFragment();
        } else {
            // Preview mode opens only the "chest" or "abs" editor. Any other value, or a missing
            // extra, opens no editor.
            String preview = getIntent().getStringExtra("preview");
            if ("chest".equals(preview)) {
                showChestEditor();
            } else if ("abs".equals(preview)) {
                showAbsEditor();
            }
        }
    }

    /**
     * The hint is shown at most once. The "adjustment" flag is stored before the hint appears, so
     * it is not shown again even if the app stops before the hint is tapped.
     */
    public void showAdjustmentHint(int translationX) {
        boolean showed = ModelFlags.getBoolean("adjustment", false);
        if (!showed) {
            ModelFlags.putBoolean("adjustment", true);
            adjustmentParent.setVisibility(View.VISIBLE);
            Log.e("msc", "l = " + (translationX - ScreenUtils.getScreenWidth() / 2));
            // The offset is taken from the screen centre plus 29 dp. With a 1080 px wide screen,
            // translationX 700 and 3x density: 700 - 540 + 87 = 247 px.
            animImage.setTranslationX(
                    translationX - ScreenUtils.getScreenWidth() / 2 + DensityUtil.dpToPx(29.0F));
            gifView.setTranslationX(
                    translationX - ScreenUtils.getScreenWidth() / 2 + DensityUtil.dpToPx(29.0F));
            // Bounces the image 10 dp down and back, 500 ms each way, until a tap on the hint
            // cancels it and hides the hint.
            final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, DensityUtil.dpToPx(10.0F));
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animImage.setAnimation(animation);
            animation.startNow();
            adjustmentParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animation.cancel();
                    adjustmentParent.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While colorLensPending is true, every touch is dropped before it reaches any view. This
        // covers the 300 ms slide-out in finish() and the 300 ms delay in openPendingEntity.
        if (colorLensPending) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void finish() {
        // In preview mode, records which preview is closing for the next onResume. It then slides
        // animLayout back below the screen over 300 ms and only closes once that animation ends or
        // is cancelled.
        if (isPreviewMode()) {
            String preview = getIntent().getStringExtra("preview");
            if ("chest".equals(preview)) {
                instanceCount = 1;
            } else if ("abs".equals(preview)) {
                instanceCount = 2;
            }
            colorLensPending = true;
            // Both onAnimationEnd and onAnimationCancel must clear colorLensPending and close the
            // activity. Otherwise the activity stays open with every touch dropped by
            // dispatchTouchEvent.
            animLayout.animate().y(ScreenUtils.getScreenHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    colorLensPending = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    colorLensPending = false;
                    // Calls super.finish() directly so that the real close happens. Calling
                    // finish() here would re-enter this override and start the slide-out again.
                    MainActivity.super.finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    colorLensPending = false;
                    MainActivity.super.finish();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            })
                    .setDuration(300)
                    .start();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        editor.refreshRender();
        // A preview closes itself once the user is VIP, going through the animated finish() above.
        if (isPreviewMode()) {
            if (ShowMeManager.getInstance().isVip()) {
                if (ManlyApplication.isDebug()) {
                    showToast("test toast: is vip now");
                }
                finish();
            }
        } else {
            // Refreshes the material category when a VIP user returns to a visible option panel.
            // The muscles title is used only when the current fragment is a MuscleFragment,
            // otherwise an empty string.
            if (ShowMeManager.getInstance().isVip() && optionFragment != null && optionFragment.isAdded() && !optionFragment.isHidden()) {
                showMaterialCategory(currentFragment instanceof MuscleFragment ?
                        getResources().getString(R.string.muscles) : "");
            }
        }

        // finish() above, called when a VIP user resumes a preview, sets instanceCount before this
        // check runs. So this block also sees that value in the same call and then resets it.
        if (instanceCount != 0) {
            if (absStatus == 2) {
                if (instanceCount == 2) {
                    showAbsEditor2();
                } else if (instanceCount == 1) {
                    showChestEditor2();
                }
            }
            // Reset whether or not an editor was opened, so a closed preview is acted on by at
            // most one onResume. The field is static, so the value written by the closing preview
            // instance is read by whichever instance resumes next.
            instanceCount = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and dropped first. Only the full editor deletes the temp
        // directory and releases the shared GPU, list and native bitmap managers. Preview
        // instances leave them in place.
        saveReceiver.unregister(this);
        saveReceiver = null;
        super.onDestroy();
        if (!isPreviewMode()) {
            FileUtil.deleteFile(getTempDir());
            GpuImageManager.getInstance().release(context);
            if (null != doubleListFragment) {
                doubleListFragment.release();
            }
            BitmapNativeManager.getInstance().release();
        }
    }

    /**
     * Which editing flow is active. openPendingEntity sets TATTOO or ACCESSORIES before selecting
     * a material of that type.
     */
    private enum ProgressMode {
        NONE, TATTOO, BEARD_SELECT, BEARD_EDIT, COLORLENS_SELECT, COLORLENS_EDIT, ACCESSORIES
    }

    /**
     * Does nothing without a passed entity. Otherwise it blocks touches for 300 ms and then starts
     * the editor for the entity's type. An unknown type starts nothing, but touches are still
     * unblocked.
     */
    private void openPendingEntity() {
        if (beardEntity == null) {
            return;
        }

        colorLensPending = true;
        runDelayed(new Runnable() {
            @Override
            public void run() {
                colorLensPending = false;
                switch (beardEntity.type) {
                    case "chest":
                        startChestEdit();
                        break;
                    case "abs":
                        startAbsEdit();
                        break;
                    case "beard":
                        startBeardSelect();
                        break;
                    case "tattoo":
                        // progressMode is set before selectMaterial, so the mode is already in
                        // place when the selection is handled.
                        progressMode = ProgressMode.TATTOO;
                        selectMaterial(beardEntity,
                                MaterialsInfoEntity.getFile(context, beardEntity),
                                2, beardEntity.type);
                        break;
                    case "hair":
                    case "accessories":
                        progressMode = ProgressMode.ACCESSORIES;
                        selectMaterial(beardEntity,
                                MaterialsInfoEntity.getFile(context, beardEntity),
                                0, beardEntity.type);
                        break;
                    case "filter":
                        applyFilter();
                        break;
                }
            }
        }, 300);
    }

    /**
     * Debug builds skip this, so beardEntity stays null and openPendingEntity returns at once.
     */
    private void readPassedEntity() {
        if (!ManlyApplication.isDebug()) {
            Bundle extras = getIntent().getExtras();
            beardEntity = extras.getParcelable("passedentity");
        }
    }

    /**
     * Holds the GL texture views and the renderer, and keeps the undo and redo buttons in step
     * with whichever announcer is current.
     */
    private class PreviewController {
        private GlQueneEvent glEvent;
        private ClearMaskEvent clearMaskEvent;
        private WaaaTextureView glTextureView;
        private FadeoutImageView previewImageView;
        private PerviewTextureView previewTexture;
        private TouchView touchView;
        private StarView starView;
        private GlRenderer glRenderer;
        private RedoUndoAnnouncer.RedoUndoListener undoListener;
        private float[] savedMatrix = {.5f, .5f, .5f, .0f, .5f, .0f, .0f, .5f};

        public PreviewController() {
            undoListener = new RedoUndoAnnouncer.RedoUndoListener() {
                @Override
                public void onRedoSizeChanged(int size) {
                    Log.e("msc", "colorMaskEvent redo size = " + size);
                }

                @Override
                public void onUndoSizeChanged(final int size) {
                    Log.e("msc", "colorMaskEvent undo size = " + size);
                }

                @Override
                public void onCanRedoChanged(final boolean canRedo) {
                    // Button state is posted through runOnUiThread, so the views are touched only
                    // on the UI thread whichever thread the announcer calls from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (canRedo) {
                                redoButton.setSelected(true);
                            } else {
                                redoButton.setSelected(false);
                            }
                        }
                    });
                }

                @Override
                public void onCanUndoChanged(final boolean canUndo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (canUndo) {
                                undoButton.setSelected(true);
                            } else {
                                undoButton.setSelected(false);
                            }
                        }
                    });
                }
            };
            this.glTextureView = (WaaaTextureView) findView(R.id.gltextureview);
            this.previewImageView = (FadeoutImageView) findView(R.id.img_texture_preview);
            this.previewTexture = (PerviewTextureView) findView(R.id.perview_texture);
            this.touchView = (TouchView) findView(R.id.touchview);
            this.starView = (StarView) findView(R.id.starview);
            if (ManlyApplication.isDebug()) {
                starView.setDraw(true);
            }
            // The renderer takes bitmapProvider and bitmapCache as they are when this controller
            // is built. Edit mode is on only outside preview mode.
            this.glRenderer = new GlRenderer(!isPreviewMode(),
                    ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(), bitmapProvider, bitmapCache);
            this.glRenderer.setListener(MainActivity.this);
            this.glTextureView.setMyGlRender(this.glRenderer);
            // One renderer drives both the GL texture view and the preview texture.
            this.previewTexture.setFreedomRender(glRenderer);
        }

        public void showTouchView() {
            touchView.setVisibility(View.VISIBLE);
        }

        public void hideTouchViews() {
            touchView.setVisibility(View.GONE);
            starView.setVisibility(View.GONE);
        }

        public GlQueneEvent getGlEvent() {
            return glEvent;
        }

        /**
         * The listener only reports later changes, so the buttons are synced to the announcer's
         * current canUndo and canRedo right away. A null event, or one without an announcer, turns
         * both buttons off.
         */
        public void setGlEvent(GlQueneEvent glEvent) {
            this.glEvent = glEvent;
            if (null != glEvent && glEvent.getRedoUndoAnnouncer() != null) {
                glEvent.getRedoUndoAnnouncer().setListener(undoListener);
                if (glEvent.getRedoUndoAnnouncer().canUndo()) {
                    undoButton.setSelected(true);
                } else {
                    undoButton.setSelected(false);
                }
                if (glEvent.getRedoUndoAnnouncer().canRedo()) {
                    redoButton.setSelected(true);
                } else {
                    redoButton.setSelected(false);
                }
            } else {
                undoButton.setSelected(false);
                redoButton.setSelected(false);
            }
        }

        public void setClearMaskEvent(ClearMaskEvent clearMaskEvent) {
            this.clearMaskEvent = clearMaskEvent;
            if (null != clearMaskEvent) {
                // Mask edits report undo and redo through the same listener as the GL event, so
                // the buttons follow whichever was set last.
                this.clearMaskEvent.getRedoUndoAnnouncer().setListener(undoListener);
            }
        }

        public ClearMaskEvent getClearMaskEvent() {
            return clearMaskEvent;
        }

        /**
         * Drops the current event and mask event and clears the renderer's events, then points
         * undo and redo back at the engine's announcer. In preview mode it does nothing.
         */
        public void clearEditing() {
            if (!isPreviewMode()) {
                glEvent = null;
                this.clearMaskEvent = null;
                editor.getGlRenderer().setMaskMode(false);
                glRenderer.clearEvents();
                // Buttons follow this engine listener only while mask mode is off. Mask mode is
                // switched off above first, so the new listener's first callbacks are not ignored.
                getGlEngine().getRedoUndoAnnouncer().setListener(new RedoUndoAnnouncer.RedoUndoListener() {
                    @Override
                    public void onRedoSizeChanged(final int size) {
                        Log.e("msc", "redoSize = " + size);
                    }

                    @Override
                    public void onUndoSizeChanged(final int size) {
                        Log.e("msc", "undoSize = " + size);
                    }

                    @Override
                    public void onCanRedoChanged(final boolean canRedo) {
                        Log.e("msc", "canRedo = " + canRedo);
                        if (!editor.getGlRenderer().isMaskMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (canRedo) {
                                        redoButton.setSelected(true);
                                    } else {
                                        redoButton.setSelected(false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCanUndoChanged(final boolean canUndo) {
                        Log.e("msc", "canUndo = " + canUndo);
                        if (!editor.getGlRenderer().isMaskMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (canUndo) {
                                        undoButton.setSelected(true);
                                    } else {
                                        undoButton.setSelected(false);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Same as clearEditing, except it resets rather than clears the renderer's events and
         * keeps a copy of the current transform matrix. In preview mode it does nothing.
         */
        public void snapshotAndReset() {
            if (!isPreviewMode()) {
                editor.getGlRenderer().setMaskMode(false);
                glEvent = null;
                clearMaskEvent = null;
                glRenderer.resetEvents();
                // clone() gives savedMatrix its own array, so later writes to the renderer's
                // matrix array do not change this snapshot.
                savedMatrix = glRenderer.getTransformMatrix().clone();
                getGlEngine().getRedoUndoAnnouncer().setListener(new RedoUndoAnnouncer.RedoUndoListener() {
                    @Override
                    public void onRedoSizeChanged(final int size) {
                        Log.e("msc", "redoSize = " + size);
                    }

                    @Override
                    public void onUndoSizeChanged(final int size) {
                        Log.e("msc", "undoSize = " + size);
                    }

                    @Override
                    public void onCanRedoChanged(final boolean canRedo) {
                        Log.e("msc", "canRedo = " + canRedo);
                        if (!editor.getGlRenderer().isMaskMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (canRedo) {
                                        redoButton.setSelected(true);
                                    } else {
                                        redoButton.setSelected(false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCanUndoChanged(final boolean canUndo) {
                        Log.e("msc", "canUndo = " + canUndo);
                        if (!editor.getGlRenderer().isMaskMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (canUndo) {
                                        undoButton.setSelected(true);
                                    } else {
                                        undoButton.setSelected(false);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        public void refreshRender() {
            glRenderer.refresh();
        }

        public WaaaTextureView getGlTextureView() {
            return glTextureView;
        }

        public FadeoutImageView getPreviewImageView() {
            return previewImageView;
        }

        public TouchView getTouchView() {
            return touchView;
        }

        public GlRenderer getGlRenderer() {
            return glRenderer;
        }
    }
}
