package com.lorrelio.manly.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.render.engine.GlEngine;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.manly.R;
import com.lorrelio.manly.entity.HomeConfigEntity;
import com.lorrelio.manly.home.HomeConfigParser;
import com.lorrelio.manly.main.fragment.AbsFragment.AbsListener;
import com.lorrelio.manly.main.fragment.BeardFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ChestFragment.ChestListener;
import com.lorrelio.manly.main.fragment.ColorFragment.ColorListener;
import com.lorrelio.manly.main.fragment.CropFragment;
import com.lorrelio.manly.main.fragment.EditFragment.OptionsListener;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.MuscleFragment;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.SlimFragment;
import com.lorrelio.manly.main.fragment.StickerFragment;
import com.lorrelio.manly.main.fragment.TattooFragment.TattooListener;
import com.lorrelio.manly.main.fragment.ToolsFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListDummy;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2.ListSelectListener;
import com.lorrelio.manly.main.fragment.double_list.detail.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.detail.DoubleListFragment.ListItemListener;
import com.lorrelio.manly.main.fragment.model.FragmentResultListener;
import com.lorrelio.manly.main.fragment.model.ModelFragment;
import com.lorrelio.manly.main.fragment.model.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.model.option.FragmentOptionListener;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.setting.SingleVideoCourseActivity;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly.utils.showme.ShowMeManager;
import com.lorrelio.manly.weight.ExpandView;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.StretchView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.BeardFrameView;
import com.lorrelio.manly.widget.ColorlensView;
import com.lorrelio.manly.widget.cropview.CropView;
import com.lorrelio.manly.widget.focus.ActiveViewHolder;
import com.squareup.picasso.x;
import java.io.IOException;
import java.util.List;

/**
 * Screen for photo editing. It dispatches the tool callbacks to fragments and overlay views, and
 * steps back through the beard and color-lens modes in `handleBack2`.
 */
public class MainActivity extends AnalyticActivity implements GlEngine.Callback, WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener, FaceDetectListener, StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener, FragmentOptionListener, FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, ListItemListener, ListSelectListener, ProgressListener, ColorListener, ChestListener, AbsListener, OptionsListener, TattooListener, ExportFragment {

    /**
     * Values stored in `currentMode`. `handleBack2` branches on them, and -1 matches none of them.
     */
    private final static int ACTION_CHEST = 1;
    private final static int ACTION_ABS = 2;
    private final static int ACTION_ACCESSORIES = 3;
    private final static int ACTION_HAIR = 4;
    private final static int ACTION_BEARD = 5;

    private final static int ACTION_TATTOO = 7;
    private final static int ACTION_COLORLENS = 8;

    private static int instanceCount = 0;
    private LinearLayout bottomLayout;
    private RelativeLayout contentLayout;
    private View overlayView;
    private PopSeekBar alphaSeekBar;
    private FullScreenStickerView stickerView;
    private ZoomRelativeLayout zoomLayout;
    private RatioLayout ratioLayout;
    private View backButton;
    private View confirmButton;
    private StretchView stretchView;
    private ExpandView expandView;
    private ImageView imageView;
    private BeardFrameView beardFrame;
    private Fragment currentFragment;
    private ToolsFragment toolsFragment;
    private DoubleListFragment2 doubleListFragment;
    private ModelFragment accessoriesFragment;
    private ModelFragment maskFragment;
    private LocalMaterialInfoEntity localMaterialInfo;
    private DoubleListFragment doubleListHolder;
    private ColorlensView colorlensView;
    private RecyclerView recyclerView;
    private FrameLayout frameLayout;
    private RelativeLayout stickerContainer;
    private View dismissView;
    private View loadingView;
    private boolean faceDetectionFailed;
    private StretchEvent stretchEvent;
    private int currentMode;
    private Bitmap baseBitmap;
    private PreviewController editor;
    private CropView cropView;
    private boolean accessoriesMode;
    private int imageWidth;
    private int imageHeight;
    private ColorLensEvent colorLensEvent;
    private ColorLensEvent colorLensEraseEvent;
    private float brushRadius;
    private float brushScale;
    private boolean faceBoundToFrame;
    private Fragment pendingFragment;
    private x imageLoader2;
    private boolean hairEditActive;
    private boolean accessoriesEditActive;
    private final String LOG_TAG;
    private final int cropRequestCode;
    private final int galleryRequestCode;
    private final int shareRequestCode;
    private final int purchaseRequestCode;
    protected boolean userInteracted;
    private ProgressMode progressMode;
    private List<Fragment> fragmentHistory;
    private List<Fragment> fragmentBackStack;
    private BitmapProvider bitmapProvider;
    public Runnable afterLoadTask;
    public Runnable afterSaveTask;
    private final float maxScale;
    private float brushOffset;
    private int absStatus;
    private float colorLensAlpha;
    private float beardAlpha;
    float[] srcPoints;
    float[] dstPoints;
    private final List<ESInpaintNode> cleanerNodes;
    private final List<ESInpaintNode> cleanerNodesBackup;
    private boolean cleanerPanelHidden;
    private boolean beardSelected;
    private boolean autoRefresh;
    private boolean colorLensPending;

    /**
     * In COLORLENS_SELECT with no beard frame, the touch view is hidden and the zoom is left as it
     * is. Every other state resets the zoom.
     */
    private void resetEditState() {
        if (progressMode == ProgressMode.COLORLENS_SELECT && beardFrame == null) {
            if (colorlensView != null)
                colorlensView.setInterrupt(false);

            editor.getTouchView().setVisibility(View.INVISIBLE);
        } else {
            zoomLayout.resetZoom();
        }
    }

    /**
     * The filter list opens only once `baseBitmap` is loaded. Until then the call shows the
     * loading view and a toast, and nothing else changes.
     */
    public void applyFilter() {
        if (baseBitmap == null) {
            this.showLoading();
            Toast.makeText(this, "please wait", Toast.LENGTH_LONG).show();
        } else {
            // Cleared before the list is shown, so the list opens with auto refresh off.
            autoRefresh = false;
            this.showFilterList();
        }
    }

    @Override
    public void onEditFilter() {
        userInteracted = true;
        getAnalyticsTracker().logEvent("edit_fliter");
        resetEditState();
        applyFilter();
    }

    @Override
    public void onEditDefault() {
        userInteracted = true;
        resetEditState();
        this.showMainFragment(new ChestFragment());
    }


    /**
     * The guide bitmap is fetched off the UI thread and the sticker is added back on it. If the
     * provider returns null, no guide sticker is added and the picker and category stay shown.
     */
    private void showChestEditor2() {
        currentMode = ACTION_CHEST;
        this.showStringPicker(R.string.chest_description);
        showMaterialCategory(getResources().getString(R.string.set_chest));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = bitmapProvider.getBitmap(111);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addGuideStickerAuto(111, bitmap, 1);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only the first non-null entry keyed "manly_android_abs_status" is used. A null config list,
     * a missing key or a parse exception leaves `absStatus` as it was, and as a field it starts at
     * 0.
     */
    private void loadAbsStatus() {
        if (com.lorrelio.manly.config.AppConfig.homeConfigs != null) {
            for (HomeConfigEntity homeConfigEntity : com.lorrelio.manly.config.AppConfig.homeConfigs) {
                if (homeConfigEntity == null) {
                    continue;
                }

                if (!"manly_android_abs_status".equals(homeConfigEntity.key)) {
                    continue;
                }

                try {
                    absStatus = HomeConfigParser.parseStatus(homeConfigEntity.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    /**
     * Chest editing is gated by the same `absStatus` as abs: free when it is 0 or when
     * ShowMeManager reports unlocked. Otherwise the purchase preview opens.
     */
    public void startChestEdit() {
        if (ShowMeManager.getInstance().isUnlocked() || absStatus == 0) {
            this.showChestEditor2();
            // The flag is written before the course starts, so the intro course plays at most once
            // per flag. This holds even if the user leaves it at once.
            if (!ModelFlags.getBoolean("TYPE_chest", false)) {
                ModelFlags.putBoolean("TYPE_chest", true);
                SingleVideoCourseActivity.start(this, "001");
            }

        } else {
            startChestPurchase();
        }
    }

    @Override
    public void onChestEdit() {
        userInteracted = true;
        resetEditState();
        startChestEdit();
    }


    /**
     * Same flow as the chest editor, with bitmap id 222 in place of 111.
     */
    private void showAbsEditor2() {
        currentMode = ACTION_ABS;
        this.showStringPicker(R.string.abs_description);
        showMaterialCategory(getResources().getString(R.string.set_abs));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = bitmapProvider.getBitmap(222);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addGuideStickerAuto(222, bitmap, 1);
                        }
                    });
                }
            }
        }).start();
    }

    private void startAbsPurchase() {
        openAbsPreview(this);
    }

    private void startChestPurchase() {
        openChestPreview(this);
    }

    public void startAbsEdit() {
        if (ShowMeManager.getInstance().isUnlocked() || absStatus == 0) {
            this.showAbsEditor2();
            if (!ModelFlags.getBoolean("TYPE_abs", false)) {
                ModelFlags.putBoolean("TYPE_abs", true);
                SingleVideoCourseActivity.start(this, "002");
            }

        } else {
            this.startAbsPurchase();
        }
    }

    @Override
    public void onAbsEdit() {
        userInteracted = true;
        resetEditState();
        startAbsEdit();
    }

    public void startTattooEdit() {
        progressMode = ProgressMode.TATTOO;
        showTattooFragment();
    }


    @Override
    public void onTattooEdit() {
        // Set before `resetEditState`, and never cleared in this method.
        accessoriesMode = true;
        userInteracted = true;
        resetEditState();
        startTattooEdit();
    }

    /**
     * The tattoo fragment is built once with argument "type" = "tattoo" and later only refreshed.
     * `currentFragment` is set after it is shown. `handleBack2` compares against this same
     * instance.
     */
    private void showTattooFragment() {
        frameLayout.setVisibility(View.VISIBLE);

        if (null == maskFragment) {
            maskFragment = new ModelFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "tattoo");
            maskFragment.setArguments(bundle);
        } else {
            maskFragment.refresh();
        }
        currentMode = ACTION_TATTOO;
        showStickerFragment(maskFragment);
        currentFragment = maskFragment;
    }

    @Override
    public void onSlimEdit() {
        userInteracted = true;
        resetEditState();
        this.getAnalyticsTracker().logEvent("edit_slim");
        this.showSlimFragment();
        startReshape();

        if (!ModelFlags.getBoolean("VIDEO_TYPE_slim", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_slim", true);
            SingleVideoCourseActivity.start(this, "005");
        }
    }

    private void showSlimFragment() {
        this.showMainFragment(new SlimFragment());
        showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.slim));
    }

    /**
     * Takes the muscle event from the GL engine and binds it to the preview controller before the
     * fragment shows.
     */
    public void showMuscleEdit() {
        expandView.setVisibility(View.VISIBLE);
        MuscleEvent muscleEvent = getGlEngine().getMuscleEvent();
        editor.setEvent(muscleEvent);
        this.showMuscleFragment();
    }

    @Override
    public void onMuscleEdit() {
        userInteracted = true;
        resetEditState();
        this.getAnalyticsTracker().logEvent("edit_muscles");
        showMuscleEdit();
        if (!ModelFlags.getBoolean("VIDEO_TYPE_muscle", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_muscle", true);
            SingleVideoCourseActivity.start(this, "006");
        }
    }

    /**
     * Without an unlock, the panel fragment is shown in place of the muscle category.
     */
    private void showMuscleFragment() {
        this.showMainFragment(new MuscleFragment());
        if (ShowMeManager.getInstance().isUnlocked()) {
            showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.muscles));
        } else {
            showPanelFragment();
        }
    }

    @Override
    public void onHeightEdit() {
        userInteracted = true;
        resetEditState();
        this.getAnalyticsTracker().logEvent("edit_height");
        // `reset` runs after the view is made visible. Zoom stays off while stretching, and
        // `exitProgressMode` turns it back on.
        stretchView.setVisibility(View.VISIBLE);
        stretchView.reset();
        zoomLayout.setCanZoom(false);
        this.showHeightFragment();
        if (!ModelFlags.getBoolean("VIDEO_TYPE_height", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_height", true);
            SingleVideoCourseActivity.start(this, "007");
        }

    }

    private void showHeightFragment() {
        this.showMainFragment(new BeardFragment());
        showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.height));
    }

    @Override
    public void onSkinEdit() {
        userInteracted = true;
        resetEditState();

        this.getAnalyticsTracker().logEvent("edit_skin");
        this.showSkinFragment();
        this.showAdjustmentPanel();
        if (!ModelFlags.getBoolean("VIDEO_TYPE_skin", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_skin", true);
            SingleVideoCourseActivity.start(this, "008");
        }

    }

    /**
     * The LUT asset is decoded before the early return, so a repeat tap still reads the asset. An
     * IOException leaves `bitmap` null, and it is still passed to `createLutFilter`.
     */
    @Override
    public void onPolishing() {
        userInteracted = true;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getAssets().open("muscal_enhance_lut.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // skip when the polishing filter is already applied
        if (editor.getEvent() instanceof FilterToken) {
            FilterToken filterToken = (FilterToken) editor.getEvent();
            if (filterToken.getCurrentFilter() == "Polishing".hashCode()) {
                return;
            }
        }

        // The current event is cleared before the LUT filter event replaces it.
        editor.clearEvent();

        editor.setEvent(editor.getRenderer().createLutFilter(bitmap));

        showPolishingFragment();
        startEraser();
    }

    private void showPolishingFragment() {
        this.showMainFragment(new PolishingFragment());
        showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.polishing_color));
    }

    /**
     * Skin and hair both load material list 10 and use `CropFragment`. Only the category title
     * differs.
     */
    private void showSkinFragment() {
        this.setMaterialList(10);
        this.showMainFragment(new CropFragment());
        showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.skin_color));
    }

    private void showHairFragment() {
        this.setMaterialList(10);
        this.showMainFragment(new CropFragment());
        showMaterialCategory(getResources().getString(com.lorrelio.manly.R.string.hair_color));
    }

    /**
     * Two-level sub-modes. `exitProgressMode` moves one step back per call: EDIT to SELECT, SELECT
     * to NONE. TATTOO and ACCESSORIES fall straight to NONE.
     */
    private enum ProgressMode {
        NONE,
        TATTOO,
        BEARD_SELECT,
        BEARD_EDIT,
        COLORLENS_SELECT,
        COLORLENS_EDIT,
        ACCESSORIES
    }


    /**
     * `resetColorlens` applies only when leaving COLORLENS_EDIT. When true, the eye points from
     * the color-lens view are copied into the beard frame before that view is dropped. Every path
     * ends with zoom on and the editor event cleared.
     */
    private void exitProgressMode(boolean resetColorlens) {
        if (progressMode == ProgressMode.BEARD_EDIT) {
            progressMode = ProgressMode.BEARD_SELECT;
            alphaSeekBar.setVisibility(View.INVISIBLE);

            if (beardFrame != null) {
                beardFrame.getStickerFocusHelper().clearFocus();
            }

            // In BEARD_EDIT the frames are only made visible again. They are removed when stepping
            // out of BEARD_SELECT.
            for (int k = 0; k < ratioLayout.getChildCount(); ++k) {
                View v = ratioLayout.getChildAt(k);
                if (v instanceof BeardFrameView) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        } else if (progressMode == ProgressMode.BEARD_SELECT) {
            progressMode = ProgressMode.NONE;

            // `removeViewAt` shifts the later children down by one. `k` is stepped back so the
            // child that moves into slot `k` is still checked. For example, with children [A,
            // Beard, Beard, B], both frames are removed.
            for (int k = 0; k < ratioLayout.getChildCount(); ++k) {
                View v = ratioLayout.getChildAt(k);
                if (v instanceof BeardFrameView) {
                    ratioLayout.removeViewAt(k);
                    k--;
                }
            }

            beardFrame = null;
        } else if (progressMode == ProgressMode.COLORLENS_EDIT) {
            progressMode = ProgressMode.COLORLENS_SELECT;
            alphaSeekBar.setVisibility(View.VISIBLE);

            // The color-lens view is removed only while a beard frame exists. With no frame it
            // stays attached until COLORLENS_SELECT is exited.
            if (beardFrame != null) {
                beardFrame.getStickerFocusHelper().clearFocus();
                if (colorlensView != null) {
                    if (resetColorlens) {
                        beardFrame.setLeftEyePointArray(colorlensView.getLeftEyePointArray());
                        beardFrame.setRightEyePointArray(colorlensView.getRightEyePointArray());
                    }

                    ratioLayout.removeView(colorlensView);
                    colorlensView = null;
                }
            }

            for (int k = 0; k < ratioLayout.getChildCount(); ++k) {
                View v = ratioLayout.getChildAt(k);
                if (v instanceof BeardFrameView) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        } else if (progressMode == ProgressMode.COLORLENS_SELECT) {
            progressMode = ProgressMode.NONE;

            // Leaving COLORLENS_SELECT drops every frame and color-lens view. It also drops both
            // color-lens events, so a later restore in `handleBack2` finds them null.
            for (int k = 0; k < ratioLayout.getChildCount(); ++k) {
                View v = ratioLayout.getChildAt(k);
                if (v instanceof BeardFrameView || v instanceof ColorlensView) {
                    ratioLayout.removeViewAt(k);
                    k--;
                }
            }

            beardFrame = null;
            colorlensView = null;

            colorLensEvent = null;
            colorLensEraseEvent = null;
        } else {
            progressMode = ProgressMode.NONE;
        }

        zoomLayout.setCanZoom(true);

        editor.setEvent(null);
    }

    /**
     * `brushOffset` goes back to 0.05. Sticker mode is set to NONE unless it is PREVIEW, which is
     * kept. The sticker view is hidden only when back in BEARD_SELECT.
     */
    private void resetEditorState() {
        brushOffset = 0.05F;
        if (ActiveViewHolder.activeView != null && ActiveViewHolder.activeView instanceof FullScreenStickerView) {
            FullScreenStickerView sticker = (FullScreenStickerView) ActiveViewHolder.activeView;
            if (StickerView.stickerMode != StickerView.Mode.PREVIEW) {
                StickerView.stickerMode = StickerView.Mode.NONE;
                sticker.invalidate();
            }
        }

        if (progressMode == ProgressMode.BEARD_SELECT && stickerView != null) {
            stickerView.setVisibility(View.INVISIBLE);
        }

        resetEditState();
    }


    /**
     * Back-press handling. It steps the progress mode back first with `resetColorlens` false, so
     * eye points edited in the color-lens view are not copied into the beard frame. Then it
     * branches on the fragment being left.
     */
    @Override
    public void handleBack2() {
        exitProgressMode(false);

        if (null != doubleListFragment) {
            doubleListFragment.clearSelection();
        }


        // The tattoo fragment is excluded here on purpose. It goes to the other branches even when
        // it passes the StickerFragment check.
        if (this.currentFragment instanceof StickerFragment && currentFragment != maskFragment) {
            // Each mode returns to its editor and restores the sticker view's saved state, when a
            // sticker view exists.
            if (currentMode == ACTION_CHEST) {
                this.showChestEditor();
                if (stickerView != null) {
                    stickerView.restore();
                }

            } else if (currentMode == ACTION_ABS) {
                this.showAbsEditor();
                if (stickerView != null) {
                    stickerView.restore();
                }

            } else if (currentMode == ACTION_HAIR) {
                showHairEditor();
                if (stickerView != null) {
                    stickerView.restore();
                }

            } else if (currentMode == ACTION_BEARD) {
                showBeardFragment();
                // The beard event gets the alpha kept in `beardAlpha`, so the value from before
                // the sub-edit is reapplied.
                if (editor.getEvent() instanceof BeardEvent) {
                    BeardEvent beardEvent = (BeardEvent) editor.getEvent();
                    beardEvent.setAlpha(beardAlpha);
                }
                if (stickerView != null) {
                    stickerView.restore();
                }

            } else if (currentMode == ACTION_ACCESSORIES) {
                showAccessoriesEditor();
                if (stickerView != null) {
                    stickerView.restore();
                }

            } else if (currentMode == ACTION_COLORLENS) {
                showColorLensFragment();
                // Runs only when both events are still set. `exitProgressMode` above has already
                // nulled them if the mode was COLORLENS_SELECT.
                if (colorLensEvent != null && colorLensEraseEvent != null) {
                    colorLensEvent.restoreStatus();
                    colorLensEraseEvent.restoreStatus();
                }

            } else {
                resetEditor4();
            }
        } else if (this.currentFragment instanceof DoubleListDummy) {
            overlayView.setVisibility(View.INVISIBLE);
            editor.reset();
            expandView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.INVISIBLE);
            stickerContainer.removeView(stickerView);

            stretchView.setVisibility(View.GONE);

            this.editor.clearEvent();
            if (currentMode == ACTION_CHEST) {
                // The current points are saved and read before the sticker view is removed from
                // the screen's state. The new guide sticker reuses them, so it keeps the user's
                // placement. With no active full-screen sticker, it is auto-placed.
                if (ActiveViewHolder.activeView instanceof FullScreenStickerView) {
                    ((FullScreenStickerView) ActiveViewHolder.activeView).savePointArray();
                    // Captured as final so the UI-thread runnable can use it after this method
                    // returns.
                    final float[] points = ((FullScreenStickerView) ActiveViewHolder.activeView).getPointArray();

                    alphaSeekBar.setVisibility(View.GONE);

                    // The bitmap is fetched off the UI thread. The sticker is added through
                    // `runOnUiThread`, so it appears after `handleBack2` has returned. If the
                    // bitmap is null, no sticker is added.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = bitmapProvider.getBitmap(111);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addGuideSticker(111, bitmap, 1, points);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    alphaSeekBar.setVisibility(View.GONE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = bitmapProvider.getBitmap(111);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addGuideStickerAuto(111, bitmap, 1);
                                    }
                                });
                            }
                        }
                    }).start();
                }

                this.showStringPicker(R.string.chest_description);
            } else if (currentMode == ACTION_ABS) {
                // Unlike the chest branch, this one leaves the alpha seek bar's visibility as it
                // is.
                if (ActiveViewHolder.activeView instanceof FullScreenStickerView) {
                    ((FullScreenStickerView) ActiveViewHolder.activeView).savePointArray();
                    final float[] points = ((FullScreenStickerView) ActiveViewHolder.activeView).getPointArray();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = bitmapProvider.getBitmap(222);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addGuideSticker(222, bitmap, 1, points);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = bitmapProvider.getBitmap(222);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addGuideStickerAuto(222, bitmap, 1);
                                    }
                                });
                            }
                        }
                    }).start();
                }
                this.showStringPicker(R.string.abs_description);
            } else if (currentMode == ACTION_HAIR) {
                resetEditor4();
            } else if (currentMode == ACTION_BEARD) {
                resetEditor4();
            } else if (currentMode == ACTION_ACCESSORIES) {
                resetEditor4();
            } else {
                resetEditor4();
            }
            // The activity's node list and the event's nodes are cleared together so the two stay
            // in step.
            if (editor.getEvent() instanceof CleanerEvent) {
                cleanerNodes.clear();
                ((CleanerEvent) editor.getEvent()).clearNode();
            }
        } else {
            // -1 matches no ACTION constant, so later `handleBack2` calls fall to the default
            // branches.
            currentMode = -1;
            if (editor.getEvent() instanceof CleanerEvent) {
                cleanerNodes.clear();
                ((CleanerEvent) editor.getEvent()).clearNode();
            }
            resetEditor4();
        }

        // If a crop view is attached, the content is shown again and the crop view hidden. The
        // ratio is taken from the renderer's image info, not from the crop.
        if (this.cropView != null && this.cropView.getParent() != null) {
            contentLayout.setVisibility(View.VISIBLE);
            this.cropView.setVisibility(View.GONE);
            zoomLayout.setBackgroundColor(Color.TRANSPARENT);

            this.setContentRatio((double) editor.getRenderer().getImageInfo().getAspectRatio());
        }


        // Runs last, so the sticker mode and visibility are reset against the progress mode that
        // `exitProgressMode` left.
        resetEditorState();
    }

}
