package com.lorrelio.manly_pro.main.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.PathSmoother;
import cn.beltevo.slamtexture.render.PerviewTextureView;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.WaaaTextureView;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.service.SaveTask;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CenterFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FaceLiteEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FaceLiteLevel;
import cn.beltevo.slamtexture.waaaaahhh.event.PouchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.TeethAutoEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.LineFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.PartAdjustToken;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.SaveEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavReceiver;
import com.lorrelio.debug.StarView;
import com.lorrelio.debug.TouchView;
import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.service.TempSaverService;
import com.lorrelio.manly_pro.save.ImageSaver;
import cn.beltevo.gpuimageplus.util.GpuImageManager;
import cn.beltevo.slamtexture.waaaaahhh.StickerLogger;
import com.lorrelio.manly_pro.home.CourseIndex;
import cn.beltevo.gpuimageplus.util.TempFileManager;
import com.lorrelio.manly_pro.config.HomeConfigs;
import cn.beltevo.slamtexture.render.ImageLoader;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.main.callbacks.SelectionActions;
import com.lorrelio.manly_pro.main.callbacks.EditorActions;
import com.lorrelio.manly_pro.main.callbacks.OpacityListener;
import com.lorrelio.manly_pro.main.callbacks.SizeListener;
import com.lorrelio.manly_pro.main.callbacks.BrushActions;
import com.lorrelio.manly_pro.main.callbacks.TransformActions;
import com.lorrelio.manly_pro.main.callbacks.ItemActions;
import com.lorrelio.manly_pro.main.fragment.BeautyCallback;
import com.lorrelio.manly_pro.main.fragment.StickerCallback;
import com.lorrelio.manly_pro.main.fragment.StickerCallback2;
import com.lorrelio.manly_pro.main.fragment.sticker.StickerListener;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsSelectionListener;
import com.lorrelio.manly_pro.entity.FaceDetEntity;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.home.HomeConfigParser;
import com.lorrelio.manly_pro.main.ColorPalettes;
import com.lorrelio.manly_pro.main.callbacks.FaceEditListener;
import com.lorrelio.manly_pro.main.fragment.BeautyFragment;
import com.lorrelio.manly_pro.main.fragment.FeatureDetailFragment;
import com.lorrelio.manly_pro.main.callbacks.LayerActions;
import com.lorrelio.manly_pro.facereshape.FaceInfo;
import com.lorrelio.manly_pro.facereshape.FaceListener;
import com.lorrelio.manly_pro.facereshape.ImageSize;
import com.lorrelio.manly_pro.facereshape.MeshController;
import com.lorrelio.manly_pro.facereshape.MeshTransform;
import com.lorrelio.manly_pro.facereshape.MeshVertex;
import com.lorrelio.manly_pro.facereshape.TurnFaceFilter;
import com.lorrelio.manly_pro.main.fragment.BodyEditorFragment;
import com.lorrelio.manly_pro.main.fragment.BodyFragment;
import com.lorrelio.manly_pro.main.fragment.BottomBarFragment;
import com.lorrelio.manly_pro.main.fragment.BottomButtonFragment;
import com.lorrelio.manly_pro.main.fragment.CropFragment;
import com.lorrelio.manly_pro.main.fragment.DescriptionFragment;
import com.lorrelio.manly_pro.main.fragment.EditorMenuFragment;
import com.lorrelio.manly_pro.main.fragment.FaceFragment;
import com.lorrelio.manly_pro.main.fragment.FocusFragment;
import com.lorrelio.manly_pro.main.fragment.HeightFragment;
import com.lorrelio.manly_pro.main.fragment.MusclesFragment;
import com.lorrelio.manly_pro.main.fragment.PreviewGuideFragment;
import com.lorrelio.manly_pro.main.fragment.RotateFragment;
import com.lorrelio.manly_pro.main.fragment.SkinFragment;
import com.lorrelio.manly_pro.main.fragment.SlimFragment;
import com.lorrelio.manly_pro.main.fragment.StickerFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.FilterFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsListFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.main.fragment.double_list.detail.DetailListFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.BitmapNativeManager;
import com.lorrelio.manly_pro.main.fragment.sticker.AdjustFragment;
import com.lorrelio.manly_pro.main.fragment.sticker.BrushFragment;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.save.SaveActivity;
import com.lorrelio.manly_pro.save.SaverReceiver;
import com.lorrelio.manly_pro.save.SaverService;
import com.lorrelio.manly_pro.setting.SingleVideoCourseActivity;
import com.lorrelio.manly_pro.setting.VideoCourseActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FaceDetUtils;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.MediaScannerUtils;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.bmpprovider.TextureBmpProvider;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.weight.ColorCircleViewPlus;
import com.lorrelio.manly_pro.weight.ExpandView;
import com.lorrelio.manly_pro.weight.FullScreenStickerView;
import com.lorrelio.manly_pro.weight.RatioLayout;
import com.lorrelio.manly_pro.weight.StickerView;
import com.lorrelio.manly_pro.weight.StretchView;
import com.lorrelio.manly_pro.weight.ZoomRelativeLayout;
import com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly_pro.widget.BeardFrameView;
import com.lorrelio.manly_pro.widget.CleanerPointView;
import com.lorrelio.manly_pro.widget.ColorlensView;
import com.lorrelio.manly_pro.widget.FadeoutImageView;
import com.lorrelio.manly_pro.widget.cropview.CropView;
import com.lorrelio.manly_pro.widget.cropview.FocusView2;
import com.lorrelio.manly_pro.widget.focus.ActiveViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Editor screen for one photo. It implements the listener interfaces of its panels and fragments,
 * loads the input image in onCreate, and runs the save flow through SaverService and a broadcast
 * receiver.
 */
public class MainActivity extends AnalyticActivity
        implements SelectionActions, EditorActions, FaceEditListener, LayerActions, EditorMenuFragment.EditorMenuListener,
        AdjustFragment.AdjustCallback, BrushFragment.BrushCallback, FocusFragment.ShapeListener,
        CropFragment.CropCallback, RotateFragment.RotateCallback, OpacityListener, SizeListener, BrushActions,
        TransformActions, PolishingListener, ShadowListener, BeautyCallback, StickerCallback, StickerCallback2,
        StickerListener, MaterialsSelectionListener, FilterFragment.FilterHost, DetailListFragment.ItemCallback,
        PreviewGuideFragment.PreviewGuideCallback, ItemActions, ColorChooseListener,
        FreedomRender.SlamTextureListener {


    /**
     * onResume opens the follow-up chest or abs editor only when this equals 2. Any other value
     * just drops the pending preview result.
     */
    private int absStatus;


    // Set when a chest (1) or abs (2) preview closes; handled in onResume.
    private static int closedPreviewType = 0;


    private final String LOG_TAG = "MainActivity";

    private int currentMode;

    private final int defaultWidth = 0;

    private final int defaultHeight = 0;

    private final int defaultPadding = 0;

    private final int maxFaces = 0;

    private ProgressMode progressMode;


    private int colorlensIndex;

    private MaterialsInfoEntity passedEntity;

    private LocalMaterialInfoEntity localMaterialInfo;


    private TextView angleText;

    private RelativeLayout contentLayout, imageLayout;

    private ZoomRelativeLayout zoomLayout;

    private ExpandView expandView;

    private StretchView stretchView;

    private com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment tattooFragment;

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

    private MaterialsListFragment colorLensListFragment;

    private List<Fragment> bottomBarFragments = new ArrayList<>(), adjustmentFragments = new ArrayList<>();

    private FilterFragment doubleListFragment;

    private DetailListFragment doubleListHolder;

    private View adjustmentParent;

    private View animLayout;

    private ImageView animImage;

    private RelativeLayout gifView;


    private Fragment currentFragment;

    private PreviewGuideFragment optionFragment;


    private RatioLayout ratioLayout;


    private boolean saveDeferred;

    private PreviewController editor;


    public Runnable afterLoadTask;


    private TextureBmpProvider bitmapProvider;

    private FilterImageCache bitmapCache;

    private boolean canSaveNow = true;

    private WaaaaSavReceiver saveReceiver;

    private String saveTaskTag;

    // The temp save's target: its ".der" twin holds the edits rendered at full size.
    private File tempSaveFile;

    private String faceImagePath;

    private boolean faceDetectionFailed;


    private boolean touchBlocked;



    public Runnable afterRunnable;

    private float brushRadius;

    private final float minScaleFactor = 1f;

    float[] transformValues;

    private final int padding = 0;

    private final int margin = 0;

    /**
     * Fragments added to the main container, each at most once, oldest first.
     */
    private List<Fragment> fragmentHistory = new ArrayList<>();

    private StretchEvent stretchEvent;

    private boolean replaceNextFragment;

    private boolean replaceNextBottomBar;

    private ColorLensEvent colorLensEvent;

    private ColorLensEvent colorLensEraseEvent;

    private final float baseScale = 1f;

    private final float targetScale = 1f;

    private float currentScale;

    float[] pointArray;

    float[] defaultFaceFloats;


    private StickerFragment bottomPanel;


    /**
     * Undo stack of cleaner nodes; redo moves nodes back here from the backup.
     */
    private final List<ESInpaintNode> cleanerNodes = new ArrayList<>();


    /**
     * Redo stack for cleaner nodes, filled by undo.
     */
    private final List<ESInpaintNode> cleanerNodesBackup = new ArrayList<>();


    /**
     * Values stored in `currentMode`. `cancelCurrentTool` branches on them, and -1 matches none of them.
     */
    private final static int ACTION_CHEST = 1;

    private final static int ACTION_ABS = 2;

    private final static int ACTION_ACCESSORIES = 3;

    private final static int ACTION_HAIR = 4;

    private final static int ACTION_BEARD = 5;


    private final static int ACTION_TATTOO = 7;

    private final static int ACTION_COLORLENS = 8;


    private BeardFrameView beardFrame;

    private com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment accessoriesFragment;

    private ColorlensView colorlensView;

    private Bitmap baseBitmap;

    private CropView cropView;

    private boolean accessoriesMode;

    private int imageWidth;

    private int imageHeight;

    private float brushScale;

    private boolean faceBoundToFrame;

    private Fragment beautyFragment;

    private Target cleanerImageTarget;

    private final int cropRequestCode = 101;

    private final int galleryRequestCode = 102;

    private final int shareRequestCode = 103;

    private final int purchaseRequestCode = 104;

    protected boolean userInteracted;

    private List<Fragment> fragmentBackStack = new ArrayList<>();

    public Runnable afterSaveTask;

    private final float maxScale = 1f;

    private float brushOffset;

    private float colorLensAlpha;

    private float beardAlpha;

    float[] srcPoints;

    float[] dstPoints;

    private boolean filterTitleShown;

    private FeatureDetailFragment faceliftFragment;

    private MeshController meshController;

    private FaceLiteEvent faceLiteEvent;

    private FaceLiteLevel.MODE faceliftMode;

    private BeautyFragment.TYPE beautyType = BeautyFragment.TYPE.SMOOTH;



    private MaterialsInfoEntity pendingMaterial;

    private File pendingMaterialFile;

    private boolean isPaused;

    public Runnable pendingRunnable;

    private SaverReceiver saverReceiver;

    private boolean saveRunning;

    private FocusView2 focusView;

    private boolean filterEditActive;

    private int currentIndex;

    private boolean pendingApply;

    private float stretchValue;

    float[] touchPoints;

    float[] lastPoints;



    private Target thumbnailTarget;

    private BodyFragment editFragment;

    private BodyEditorFragment bodyEditorFragment;

    private BottomBarFragment mainFragment;



    private Set<String> selectedTags = new HashSet<>();


    private String currentItemName;



    private MaterialsListFragment beardListFragment;

    private boolean faceDetectPending = true;


    private List<FaceDetEntity> faceEntities;

    private boolean faceDataReady;

    float[] leftEyeCenter;

    private boolean cleanerPanelShown = true;


    public static boolean beardSelecting = false;

    /**
     * Static, so every instance of this activity shares one logger and its "sticker_#" prefix.
     */
    public static StickerLogger stickerLogger = new StickerLogger("sticker_#");

    private View bottomPanelLeft;

    private View bottomPanelRight;

    private File pendingSecondFile;

    private MaterialsInfoEntity pendingThirdMaterial;

    private File pendingThirdFile;

    private BottomButtonFragment categoryFragment;

    private MaterialsListFragment mainListFragment;

    private MaterialsListFragment secondListFragment;

    private MaterialsListFragment thirdListFragment;

    private MaterialsInfoEntity pendingSecondMaterial;

    private MaterialsInfoEntity lastSelectedMaterial;

    private final int photoRequestCode = 105;

    private final int cameraRequestCode = 106;

    private boolean applyAfterDownload = true;

    private boolean listReady;

    private int brushColor;

    public Runnable delayedTask;

    public Runnable restoreTask;

    private final int defaultEditMode = 0;

    private final int maxValue = 0;

    private boolean doubleListVisible;


    private DescriptionFragment stringFragment;

    private MaterialsListFragment chestFragment;

    private MaterialsListFragment absFragment;

    private MaterialsListFragment overlayListFragment;


    private StickerFragment eraserFragment;


    private MaterialsInfoEntity currentMaterial;

    private File imageFile;


    private       LinearLayout          toolLayout;

    private       View                  maskView;

    private       RelativeLayout        topLayout;

    private       View                  compareButton;

    private       boolean               isInited;

    private final String                sourceId = "MainActivity";

    private final int                   menuWidth = 0;

    private final int                   tipWidth = 0;

    private       float                 beautyProgress;

    float[] rightEyeCenter;

    private final int defaultQuality = 0;




    private MaterialsListFragment hairListFragment;


    private boolean stickerEditProcessing;

    float[] absFaceFloats;

    private final int requestCodePick = 107;

    private final int requestCodeCamera = 108;

    private final int requestCodeCrop = 109;

    private final int requestCodeShare = 110;

    private final int requestCodeSetting = 111;

    private File outputFile;


    /**
     * This is static, so it is shared by every instance of the activity.
     */
    public static boolean eyeColorMode;





    @Override
    public void onCircularSelected() {
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar position to the 0 to 1 range; with the range set to 0 to 100,
                // position 30 gives 0.3. Changes are dropped until a CenterFocusProxy exists.
                final float f = (float) progress / seekBar.getMax();
                CenterFocusProxy proxy = editor.getGlRenderer().findEvent(CenterFocusProxy.class);
                if (proxy != null) {
                    proxy.setProgress(f);
                    editor.refreshRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0.0f);
        // Starts at half of getMax(), which matches the 0.5 progress given to the proxy below.
        alphaSeekBar.setProgress(Math.round(alphaSeekBar.getMax() * 0.5f));
        CenterFocusProxy proxy = editor.getGlRenderer().findEvent(CenterFocusProxy.class);
        FocusView2 focusView = getFocusView();
        focusView.setCurrentType(1);
        // Index 0 is used as the center and index 1 as the radius point, so the list needs at
        // least two entries.
        List<float[]> positions = focusView.getCurrentCirclePosition();
        if (proxy != null) {
            proxy.setProgress(0.5f);
            proxy.setCenterPoint(positions.get(0));
            proxy.setRadiusPoint(positions.get(1));
        } else {
            // Clearing before creating leaves the new center focus as the only effect. Reusing an
            // existing proxy keeps the other effects.
            editor.getGlRenderer().cancelEditing();
            proxy = editor.getGlRenderer().createCenterFocus(0.5f,
                    positions.get(0),
                    positions.get(1)
            );
            editor.getGlRenderer().setEditingEvent(proxy);
        }
        editor.getGlRenderer().invalidate();
    }


    @Override
    public void onSquareSelected() {
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final float f = (float) progress / seekBar.getMax();
                LineFocusProxy proxy = editor.getGlRenderer().findEvent(LineFocusProxy.class);
                if (proxy != null) {
                    proxy.setProgress(f);
                    editor.refreshRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0.0f);
        alphaSeekBar.setProgress(Math.round(alphaSeekBar.getMax() * 0.5f));
        LineFocusProxy proxy = editor.getGlRenderer().findEvent(LineFocusProxy.class);
        FocusView2 focusView = getFocusView();
        // Type 2 goes with the line positions here, while showCenterFocusMode uses 1 with the
        // circle positions.
        focusView.setCurrentType(2);
        // Three points are used: first, second and radius, so the list needs at least three
        // entries.
        List<float[]> positions = focusView.getCurrentLinePosition();
        if (proxy != null) {
            proxy.setProgress(0.5f);
            proxy.setFirstPoint(positions.get(0));
            proxy.setSecondPoint(positions.get(1));
            proxy.setRadiusPoint(positions.get(2));
        } else {
            // As in the center mode, a new line focus replaces all current effects.
            editor.getGlRenderer().cancelEditing();
            proxy = editor.getGlRenderer().createLineFocus(0.5f,
                    positions.get(0),
                    positions.get(1),
                    positions.get(2));
            editor.getGlRenderer().setEditingEvent(proxy);
        }
        editor.getGlRenderer().invalidate();
    }


    /**
     * Created once and reused, so every caller gets the same instance and the same listener. The
     * listener picks the effect by point count: two points drive center focus, three drive line
     * focus, and any other count is ignored. It locks on the activity, the same lock the
     * synchronized trySave holds, so the two never run at once.
     */
    private FocusView2 getFocusView() {
        if (focusView == null) {
            FocusView2 focusView = new FocusView2(this);
            focusView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            focusView.setOnFocusChangeListener(new FocusView2.FocusListener() {
                public void onFocusMoved(int type, float maxR, float[]... points) {
                    synchronized (MainActivity.this) {
                        // Focus moves change effects only while an FocusFragment is the current
                        // panel.
                        if (currentFragment != null && currentFragment instanceof FocusFragment) {
                            // Falls back to half strength when there is no seek bar. Otherwise it
                            // uses the bar's position, so 30 of 100 gives 0.3.
                            float f = 0.5f;
                            if (alphaSeekBar != null) {
                                f = (float) alphaSeekBar.getProgress() / alphaSeekBar.getMax();
                            }
                            if (points.length == 2) {
                                CenterFocusProxy proxy = editor.getGlRenderer().findEvent(CenterFocusProxy.class);
                                if (proxy != null) {
                                    proxy.setProgress(f);
                                    proxy.setCenterPoint(points[0]);
                                    proxy.setRadiusPoint(points[1]);
                                } else {
                                    // Unlike showCenterFocusMode, this path adds the effect
                                    // without clearing the others first.
                                    proxy = editor.getGlRenderer().createCenterFocus(f,
                                            points[0],
                                            points[1]);
                                    editor.getGlRenderer().setEditingEvent(proxy);
                                }
                                editor.refreshRender();
                            } else if (points.length == 3) {
                                LineFocusProxy proxy = editor.getGlRenderer().findEvent(LineFocusProxy.class);
                                if (proxy != null) {
                                    proxy.setProgress(f);
                                    proxy.setFirstPoint(points[0]);
                                    proxy.setSecondPoint(points[1]);
                                    proxy.setRadiusPoint(points[2]);
                                } else {
                                    proxy = editor.getGlRenderer().createLineFocus(f,
                                            points[0],
                                            points[1],
                                            points[2]);
                                    editor.getGlRenderer().setEditingEvent(proxy);
                                }
                                editor.getGlRenderer().invalidate();
                            }
                        }
                    }
                }

            });
            this.focusView = focusView;
        }
        return this.focusView;
    }


    /**
     * The view is removed before it is added again. getFocusView always returns the same instance,
     * and Android throws if addView gets a child that already has a parent. This also leaves at
     * most one FocusView2 in zoomLayout.
     */
    private void addFocusView() {
        FocusView2 focusView2 = getFocusView();
        focusView2.setCurrentType(1);
        // The type is reset to 1 before attaching, which is the type showCenterFocusMode pairs
        // with circle positions.
        removeFocusViews();
        zoomLayout.addView(focusView2);
    }



    private void removeFocusViews() {
        if (zoomLayout != null) {
            // After a removal the index steps back, so the child that moved into slot i is still
            // checked. With [A, F, F], both F views are removed and A stays.
            for (int i = 0; i < zoomLayout.getChildCount(); i++) {
                View childView = zoomLayout.getChildAt(i);
                if (childView instanceof FocusView2) {
                    zoomLayout.removeViewAt(i);
                    i--;
                }
            }
        }
    }



    @Override
    public FilterImageCache getBitmapProvider() {
        return this.bitmapCache;
    }



    /**
     * The set drops duplicates, so the same filter type applied twice adds one tag.
     */
    private void addTag(String tag) {
        selectedTags.add(tag);
    }


    /**
     * Joins the tags with "_" in the set's iteration order. An empty set gives "", and {"a", "b"}
     * gives "a_b" or "b_a". A separator is added only when the builder is not empty, so an empty
     * first tag adds no separator.
     */
    private String joinTags() {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = selectedTags.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            if (!TextUtils.isEmpty(sb.toString())) {
                sb.append("_");
            }
            sb.append(s);
        }
        return sb.toString();
    }



    /**
     * The temp save of the editing state (TempSaverService, task saveTaskTag): every edit at the
     * photo-size setting into tempSaveFile's ".der" twin, whose old copy is dropped first. Like
     * saving, it never runs in preview mode (no "file" extra there).
     */
    private void startTempSave() {
        if (isPreviewMode())
            return;
        FreedomRender render = editor.getGlRenderer();
        RectF clip = render.getLayoutHelper().getClipRect();
        RawBitmapFiles.toDerFile(tempSaveFile).delete();
        Bundle bundle = SaveTask.buildBundle(null, ImageSaver.getPhotoSize(), new File(getIntent().getStringExtra("file")),
                tempSaveFile, render.getLayoutHelper().getDegree(), new float[]{clip.left, clip.top, clip.right, clip.bottom}, render);
        TempSaverService.start(this, saveTaskTag, bitmapProvider.getEntities(), bitmapCache.getMaterials(), bundle, "save");
    }

    /**
     * The receiver is registered before the service starts, so a "manly.saved" broadcast sent
     * right away still has a listener. Each outcome, success or error, hides the loading view,
     * clears saveRunning and unregisters the receiver.
     */
    private void startSaving() {
        this.saverReceiver = new SaverReceiver() {
            @Override
            public void onSaved(String s) {
                // Only a non-empty path is handed to the media scanner.
                if (!TextUtils.isEmpty(s))
                    MediaScannerUtils.scanFile(MainActivity.this, new File(s));
                hideLoading();
                saveRunning = false;

                Bundle b = new Bundle();
                // The save args are rebuilt from the engine's state when the broadcast arrives.
                // The path from the broadcast also goes in, under "savefile".
                ImageSaver.packArguments(b, tempSaveFile,
                        editor.getGlRenderer().getExportConfig().getFormat(), editor.getGlRenderer().getExportConfig().getOption(MyGl.exportKey),
                        editor.getGlRenderer().getAdjustParams(),
                        false);
                b.putSerializable("savefile", s);
                // The joined tags and the original "file" extra go to SaveActivity together with
                // the bundle.
                SaveActivity.start(activity, b, joinTags(), getIntent().getStringExtra("file"));
                unregisterReceiver(this);

            }

            @Override
            public void onError(String s) {
                hideLoading();
                saveRunning = false;
                Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                unregisterReceiver(this);
            }

            @Override
            public void onProgress(float v) {

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("manly.saved");
        registerReceiver(this.saverReceiver, intentFilter);

        // saveRunning stays true from here until onSaved or onError clears it.
        saveRunning = true;
        Bundle b = new Bundle();
        ImageSaver.packArguments(b, tempSaveFile,
                editor.getGlRenderer().getExportConfig().getFormat(), editor.getGlRenderer().getExportConfig().getOption(MyGl.exportKey), editor.getGlRenderer().getAdjustParams(),
                false);
        SaverService.start(this, b);
        showLoading();
    }


    /**
     * Saving never runs in preview mode, and it is refused while the engine is still editing. It
     * starts only when canSaveNow is set and a saved or display file exists. Otherwise the request
     * is marked in saveDeferred and the loading view stays up, so saveDeferred is true exactly
     * when the latest request was deferred.
     */
    private synchronized void trySave() {

        if (isPreviewMode())
            return;

        if (this.editor.getGlRenderer().isEditing()) {// 处于编辑状态
            Toast.makeText(this, "editing please save the result", Toast.LENGTH_LONG).show();
            return;
        }
        // A new confirm first renders the edits so far; saveReceiver's onFinish calls trySave again.
        if (!saveDeferred) {
            startTempSave();
        }
        final File savedFile = tempSaveFile;
        final File displayFile = RawBitmapFiles.findDerFile(savedFile);
        // Either file is enough, and a null file counts as absent.
        boolean hasFile = (savedFile != null && savedFile.exists()) || (displayFile != null && displayFile.exists());
        if (this.canSaveNow && hasFile) {// 可以save
            saveDeferred = false;
            getAnalytics().logEvent("do_saved");
            startSaving();
        } else {// 等待save
            saveDeferred = true;
            showLoading();
        }
    }


    public MaterialsInfoEntity getCurrentMaterial() {
        if (this.passedEntity != null) {
        }
        return this.passedEntity;
    }


    /**
     * Drops the effect being edited and leaves edit mode first, then hides every overlay and drops
     * stickers and focus views.
     */
    public void resetEditor() {
        this.editor.getGlRenderer().cancelEditing();
        this.editor.clearEditing();
        this.expandView.setVisibility(View.GONE);
        this.bottomLayout.setVisibility(View.INVISIBLE);
        this.stickerContainer.setVisibility(View.GONE);
        this.stickerContainer.removeAllViews();
        this.stretchView.setVisibility(View.GONE);
        removeFocusViews();
    }


    /**
     * Does nothing unless userTrigger is true. In debug builds the filter is kept as passedEntity,
     * which getPendingMaterial returns; in other builds it is cleared.
     */
    public void applyFilter(FilterMaterialsInfoEntity filter, File file, float value, boolean userTrigger) {

        if (userTrigger) {
            if (ManlyApplication.isDebugMode()) {
                this.passedEntity = filter;
            }

            if (!ManlyApplication.isDebugMode()) {
                this.passedEntity = null;
            }

            if (userTrigger) {
                getAnalytics().logEvent("edit_adjust");
            }
            // If the bar is hidden and the base bitmap is not loaded yet, the method returns
            // before applying the filter or adding its tag. passedEntity has already been updated
            // by then.
            if (!this.alphaSeekBar.isShown()) {
                if (this.baseBitmap == null) {
                    Toast.makeText(MainActivity.this, "please wait", Toast.LENGTH_LONG).show();
                    return;
                }
                this.alphaSeekBar.setVisibility(View.VISIBLE);
            }

            favouriteButton.setVisibility(View.VISIBLE);
            favouriteButton.setSelected(filter.isFavourite == 1);

            // filterTitleShown makes the filter category header show only once per activity.
            if (!filterTitleShown) {
                showMaterialCategoryWithState(AppContext.getString2(R.string.filter), false);
                filterTitleShown = true;
            }
            editor.getGlRenderer().setEditingEvent(editor.getGlRenderer().createFilter(filter.uniqueID, value));
            addTag(filter.type);
            // Only drags by the user reach the fragment and the engine. The setProgress call below
            // passes fromUser as false, so it pushes nothing back; the engine already has the
            // value from createFilter.
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float value = (float) progress / seekBar.getMax();
                    if (doubleListFragment != null && fromUser) {
                        doubleListFragment.setProgress(value);
                        // This expects the FilterToken effect applied above to be present.
                        editor.getGlRenderer().findEvent(FilterToken.class).setCurrentFilterProgress(value);
                        editor.refreshRender();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setRange(0, 100);
            alphaSeekBar.setTrackStartF(0.0f);
            // The value runs from 0 to 1 and becomes a bar position. With a max of 100, 0.75 gives
            // 75.
            alphaSeekBar.setProgress(Math.round(alphaSeekBar.getMax() * value));
            confirmButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);

            favouriteButton.setSelected(filter.isFavourite == 1);
        }
    }



    /**
     * In preview mode back closes the screen. Otherwise cancelCurrentTool decides.
     */
    public void handleBack() {
        if(isPreviewMode()){
            finish();
        }else{
            cancelCurrentTool();
        }

    }


    @Override
    public void onTrialClicked() {
        if(isPreviewMode()){
            String previewIntent = getIntent().getStringExtra("preview");
            if("chest".equals(previewIntent)){
                getAnalytics().logEvent("try_chest_free");
                ProActivity.startWithType(this, "chest");
            }else if ("abs".equals(previewIntent)){
                getAnalytics().logEvent("try_abs_free");
                ProActivity.startWithType(this, "abs");
            }
        }else{
            // Outside preview mode the pro page always opens with "muscle".
            ProActivity.startWithType(this, "muscle");
        }
    }


    // only used for chest and abs
    private boolean isPreviewMode(){
        String previewType = getIntent().getStringExtra("preview");
        return !TextUtils.isEmpty(previewType);
    }



    public void showLoading() {
        // Posted to the UI thread so it can be called from worker threads and save callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                // The click listener makes the loading view take the taps, so views under it do
                // not get them.
                loadingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("msc", "Loading.....");
                    }
                });
            }
        });
    }


    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }



    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All three edit panels start enabled.
        this.replaceNextFragment = true;
        this.replaceNextBottomBar = true;
        this.filterEditActive = true;

        loadAbsStatus();

        initViews();

        // onCreate runs on the UI thread, so runOnUiThread runs this block at once rather than
        // queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final File input ;
                if(isPreviewMode()){
                    String previewIntent = getIntent().getStringExtra("preview");
                    if("chest".equals(previewIntent)){
                        input = new File(FileUtils.getInstance().getImageDir(activity),"manchest.jpg");
                    }else if("abs".equals(previewIntent)){
                        input = new File(FileUtils.getInstance().getImageDir(activity),"manabs.jpg");
                    }else{
                        finish();
                        return;
                    }

                    // A missing asset throws in debug builds and closes the screen in other
                    // builds.
                    if(!input.exists()){
                        if(ManlyApplication.isDebugMode()){
                            throw new RuntimeException("not ready");
                        }else{
                            finish();
                            return;
                        }
                    }
                    // Preview images use a fixed 0.75 content ratio until the decoded bitmap gives
                    // the real one.
                    setContentRatio(0.75);
                }else{
                    faceImagePath = getIntent().getStringExtra("file");
                    input = new File(faceImagePath);
                    if (!input.exists()) {
                        if (ManlyApplication.isDebugMode()) {
                            throw new RuntimeException("invalid pic");
                        } else {
                            finish();
                            return;
                        }
                    }
                    // Only the bounds are decoded, so no pixel memory is used to find the ratio.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(input.getPath(), opt);
                    int rot = ImageLoader.getExifRotation(input.getAbsolutePath());
                    float ratio = (float) opt.outWidth / (float) opt.outHeight;
                    float newRatio;
                    // A 90 or 270 degree EXIF rotation swaps width and height. A 4000x3000 image
                    // gives 1.333, which becomes 0.75 after rotation.
                    if ((rot % 180) != 0) {
                        newRatio = (float) 1.0 / ratio;
                    } else {
                        newRatio = ratio;
                    }
                    setContentRatio(newRatio);

                }



                // 先读面部文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Blocks this worker thread until the image is loaded, with a target of
                        // the screen width by 4/5 of the screen height; 1080x1920 gives 1080x1536.
                        // openPendingEntity and prepareFaceData run only after the load returns.
                        editor.getGlRenderer().loadImage(input, MainActivity.this,
                                ScreenUtils.getScreenWidth(),
                                Math.round((float) ScreenUtils.getScreenHeight() * 4.f / 5.f)
                        );
                        openPendingEntity();// 素材

                        editor.refreshRender();
                        if(isPreviewMode()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Slides animLayout to y 0 over 300 ms. touchBlocked is
                                    // true while the animation runs and is cleared when it ends or
                                    // is cancelled.
                                    animLayout.animate().setDuration(300).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            touchBlocked = true;
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            touchBlocked = false;
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            touchBlocked = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).y(0.f).start();
                                }
                            });

                        }
                        prepareFaceData();
                    }
                }).start();

                // The 51 dp square thumbnail is loaded only outside preview mode.
                if(!isPreviewMode()){
                    // The thumbnail is the base the filter list draws its previews from.
                    thumbnailTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            baseBitmap = bitmap;
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };
                    Picasso.with(MainActivity.this).load(input).resize(DensityUtils.dpToPx(51.0F), DensityUtils.dpToPx(51.0F)).centerCrop().into(thumbnailTarget);
                }


                // Loaded into imageView at screen size. When the callback below runs, it takes the
                // content ratio from the decoded bitmap, which replaces the estimate made above.
                Picasso.with(MainActivity.this).load(input).resize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()).centerInside().onlyScaleDown().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // This cast expects imageView to hold a BitmapDrawable by the time the
                        // callback runs.
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                        if(isPreviewMode()){
                            editor.getGlRenderer().invalidate();
                        }

                        float newRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                        setContentRatio(newRatio);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

        });
    }




    // Looks up the views, registers the save receiver and shows the first screen.
    private void initViews() {
        // A per-run tag for the save receiver, built by string concatenation, not addition. For
        // example, a clock ending in 1234567 gives 234567 and a random value of 0.427 rounds to
        // 43, giving "manly23456743". The first part is 0 to 999999 and the second 0 to 100.
        this.saveTaskTag = "manly" + (System.currentTimeMillis() % 1000000) + Math.round(Math.random() * 100);
        this.tempSaveFile = new File(getCacheDir(), saveTaskTag + "@saved@.png");
        if (ManlyApplication.isDebugMode()) {
        }
        ratioLayout = (RatioLayout) findView(R.id.ratioLayout);
        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
            public void run() {
                MainActivity.this.ratioLayout.setBackgroundColor(Color.GREEN);
            }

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
        bottomPanelLeft = findView(R.id.bottom_panel_left);
        bottomPanelRight = findView(R.id.bottom_panel_right);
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

        // Only the full editor reads the passed entity. Preview instances keep passedEntity null.
        if (!isPreviewMode()) {
            readPassedEntity();
        }

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        bitmapProvider = new TextureBmpProvider();
        bitmapCache = new FilterImageCache();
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
        saveReceiver = new WaaaaSavReceiver(this.saveTaskTag) {
            public void onStart() {
                MainActivity.this.canSaveNow = false;
                if (MainActivity.this.saveDeferred) {
                    MainActivity.this.showLoading();
                }
            }

            public void onProgress(float progress) {
            }

            public void onEnd(String path) {
                // A null or empty path is ignored, so face data is prepared only for a real
                // preview file.
                if (!TextUtils.isEmpty(path)) {
                    MainActivity.this.faceImagePath = path;
                    MainActivity.this.prepareFaceData();
                }
            }

            public void onError(String path) {
            }

            public void onFinish() {
                // canSaveNow is set back to true before the delayed trySave is scheduled, so
                // trySave runs with saving allowed again.
                MainActivity.this.canSaveNow = true;
                MainActivity.this.hideLoading();
                if (MainActivity.this.saveDeferred) {
                    // When a beard is selected, trySave runs again 100 ms after each finished
                    // save.
                    MainActivity.this.postOnMainThreadDelayed(new Runnable() {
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
        boolean showed = PrefsUtils.getBoolean2("adjustment", false);
        if (!showed) {
            PrefsUtils.putBoolean2("adjustment", true);
            adjustmentParent.setVisibility(View.VISIBLE);
            Log.e("msc", "l = " + (translationX - ScreenUtils.getScreenWidth() / 2));
            // The offset is taken from the screen centre plus 29 dp. With a 1080 px wide screen,
            // translationX 700 and 3x density: 700 - 540 + 87 = 247 px.
            animImage.setTranslationX(
                    translationX - ScreenUtils.getScreenWidth() / 2 + DensityUtils.dpToPx(29.0F));
            gifView.setTranslationX(
                    translationX - ScreenUtils.getScreenWidth() / 2 + DensityUtils.dpToPx(29.0F));
            // Bounces the image 10 dp down and back, 500 ms each way, until a tap on the hint
            // cancels it and hides the hint.
            final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, DensityUtils.dpToPx(10.0F));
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


    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While touchBlocked is true, every touch is dropped before it reaches any view. This
        // covers the 300 ms slide-out in finish() and the 300 ms delay in openPendingEntity.
        if (touchBlocked) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }


    public void finish() {
        // In preview mode, records which preview is closing for the next onResume. It then slides
        // animLayout back below the screen over 300 ms and only closes once that animation ends or
        // is cancelled.
        if (isPreviewMode()) {
            String preview = getIntent().getStringExtra("preview");
            if ("chest".equals(preview)) {
                closedPreviewType = 1;
            } else if ("abs".equals(preview)) {
                closedPreviewType = 2;
            }
            touchBlocked = true;
            // Both onAnimationEnd and onAnimationCancel must clear touchBlocked and close the
            // activity. Otherwise the activity stays open with every touch dropped by
            // dispatchTouchEvent.
            animLayout.animate().y(ScreenUtils.getScreenHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    touchBlocked = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    touchBlocked = false;
                    // Calls super.finish() directly so that the real close happens. Calling
                    // finish() here would re-enter this override and start the slide-out again.
                    MainActivity.super.finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    touchBlocked = false;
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


    protected void onResume() {
        super.onResume();
        editor.refreshRender();
        // A preview closes itself once the user is VIP, going through the animated finish() above.
        if (isPreviewMode()) {
            if (BillingHelper.getInstance().isReady()) {
                if (ManlyApplication.isDebugMode()) {
                    showToastMessage("test toast: is vip now");
                }
                finish();
            }
        } else {
            // Refreshes the material category when a VIP user returns to a visible option panel.
            // The muscles title is used only when the current fragment is a MusclesFragment,
            // otherwise an empty string.
            if (BillingHelper.getInstance().isReady() && optionFragment != null && optionFragment.isAdded() && !optionFragment.isHidden()) {
                showMaterialCategory(currentFragment instanceof MusclesFragment ?
                        getResources().getString(R.string.muscles) : "");
            }
        }

        // finish() above, called when a VIP user resumes a preview, sets closedPreviewType before this
        // check runs. So this block also sees that value in the same call and then resets it.
        if (closedPreviewType != 0) {
            if (absStatus == 2) {
                if (closedPreviewType == 2) {
                    showAbsGuide();
                } else if (closedPreviewType == 1) {
                    showChestGuide();
                }
            }
            // Reset whether or not an editor was opened, so a closed preview is acted on by at
            // most one onResume. The field is static, so the value written by the closing preview
            // instance is read by whichever instance resumes next.
            closedPreviewType = 0;
        }
    }


    protected void onDestroy() {
        // The receiver is unregistered and dropped first. Only the full editor deletes the temp
        // directory and releases the shared GPU, list and native bitmap managers. Preview
        // instances leave them in place.
        saveReceiver.unregister(this);
        saveReceiver = null;
        // A save still running has its receiver registered; onSaved and onError unregister it.
        if (saveRunning) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
        }
        super.onDestroy();
        if (!isPreviewMode()) {
            FileUtils.deleteRecursively(getTempDir());
            GpuImageManager.getInstance().release(activity);
            if (null != doubleListFragment) {
                doubleListFragment.releasePreviewRenderer();
            }
            BitmapNativeManager.getInstance().clearAll();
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
        if (passedEntity == null) {
            return;
        }

        touchBlocked = true;
        postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                touchBlocked = false;
                switch (passedEntity.type) {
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
                        editMaterial(passedEntity,
                                MaterialsInfoEntity.getFile(activity, passedEntity),
                                2, passedEntity.type);
                        break;
                    case "hair":
                    case "accessories":
                        progressMode = ProgressMode.ACCESSORIES;
                        editMaterial(passedEntity,
                                MaterialsInfoEntity.getFile(activity, passedEntity),
                                0, passedEntity.type);
                        break;
                    case "filter":
                        applyFilter();
                        break;
                }
            }
        }, 300);
    }


    /**
     * Debug builds skip this, so passedEntity stays null and openPendingEntity returns at once.
     */
    private void readPassedEntity() {
        if (!ManlyApplication.isDebugMode()) {
            Bundle extras = getIntent().getExtras();
            passedEntity = extras.getParcelable("passedentity");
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
        private FreedomRender glRenderer;
        private UndoRedoBase.UndoRedoListener undoListener;
        private float[] savedMatrix = {.5f, .5f, .5f, .0f, .5f, .0f, .0f, .5f};

        public PreviewController() {
            undoListener = new UndoRedoBase.UndoRedoListener() {
                public void onRedoCountChanged(int size) {
                    Log.e("msc", "colorMaskEvent redo size = " + size);
                }

                public void onUndoCountChanged(final int size) {
                    Log.e("msc", "colorMaskEvent undo size = " + size);
                }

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
            if (ManlyApplication.isDebugMode()) {
                starView.setDraw(true);
            }
            // The renderer takes bitmapProvider and bitmapCache as they are when this controller
            // is built. Edit mode is on only outside preview mode.
            this.glRenderer = new FreedomRender(!isPreviewMode(),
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
            glRenderer.setEditingEvent(glEvent);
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
         * Commits the current event, then the mask event's strokes (an eraser's) over it, drops
         * both, then points undo and redo back at the engine's announcer. In preview mode it does
         * nothing.
         */
        public void clearEditing() {
            if (!isPreviewMode()) {
                glEvent = null;
                editor.getGlRenderer().setMaskMode(false);
                glRenderer.commitEditing();
                if (clearMaskEvent != null && clearMaskEvent.getRedoUndoAnnouncer().canUndo()) {
                    glRenderer.addEvent(clearMaskEvent);
                }
                this.clearMaskEvent = null;
                // Buttons follow this engine listener only while mask mode is off. Mask mode is
                // switched off above first, so the new listener's first callbacks are not ignored.
                getGlEngine().getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                    public void onRedoCountChanged(final int size) {
                        Log.e("msc", "redoSize = " + size);
                    }

                    public void onUndoCountChanged(final int size) {
                        Log.e("msc", "undoSize = " + size);
                    }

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
                glRenderer.cancelEditing();
                getGlEngine().getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                    public void onRedoCountChanged(final int size) {
                        Log.e("msc", "redoSize = " + size);
                    }

                    public void onUndoCountChanged(final int size) {
                        Log.e("msc", "undoSize = " + size);
                    }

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
            glRenderer.invalidate();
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

        public FreedomRender getGlRenderer() {
            return glRenderer;
        }
    }




    private void showMainFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Only these panel types show the back and confirm buttons; every other panel hides them
        // but keeps their layout space.
        if (fragment instanceof BodyFragment || fragment instanceof FaceFragment ||
                fragment instanceof EditorMenuFragment || fragment instanceof FilterFragment) {
            backButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
        }
        currentFragment = fragment;
        // onShow runs before the transaction commits, so the fragment may not yet be attached or
        // visible.
        if (currentFragment instanceof MaterialsListFragment) {
            ((MaterialsListFragment) currentFragment).retryLoad();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // replaceNextFragment makes the next newly added fragment replace everything in the
            // container instead of stacking. The flag is cleared at once, so only one add
            // replaces.
            if (replaceNextFragment) {
                replaceNextFragment = false;
                transaction.replace(R.id.fragment_container, fragment);
            } else {
                transaction.add(R.id.fragment_container, fragment);
            }
            // Remove and then append keeps each fragment in the history once, with the most recent
            // last.
            if (fragmentHistory.contains(fragment)) {
                fragmentHistory.remove(fragment);
            }
            fragmentHistory.add(fragment);
        } else {
            transaction.show(fragment);
        }
        // Every other fragment in the history is hidden, so at most one tracked fragment is
        // visible in the container.
        for (Fragment f : fragmentHistory) {
            if (!f.equals(fragment)) {
                transaction.hide(f);
            }
        }
        // Runs the transaction synchronously and does not throw if the activity state is already
        // saved. In that case the change may not survive a restore.
        transaction.commitNowAllowingStateLoss();
    }


    /**
     * Same add, replace and hide pattern for the sticker container, tracked in
     * adjustmentFragments. It shares the replaceNextFragment flag with showMainFragment, so whichever
     * adds first consumes it.
     */
    public void showStickerFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            if (replaceNextFragment) {
                replaceNextFragment = false;
                transaction.replace(R.id.sticker_fragment_container, fragment);
            } else {
                transaction.add(R.id.sticker_fragment_container, fragment);
            }
            if (adjustmentFragments.contains(fragment)) {
                adjustmentFragments.remove(fragment);
            }
            adjustmentFragments.add(fragment);
        } else {
            transaction.show(fragment);
        }
        for (Fragment f : adjustmentFragments) {
            if (!f.equals(fragment)) {
                transaction.hide(f);
            }
        }
        transaction.commitNowAllowingStateLoss();
        // Slides the panel up from a full screen height below its place.
        slideInView(findView(R.id.sticker_fragment_container), (float) ScreenUtils.getScreenHeight());
    }


    private void showBottomBarFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // replaceNextBottomBar plays the same one-shot replace role for the bottom bar.
            if (replaceNextBottomBar) {
                replaceNextBottomBar = false;
                transaction.replace(R.id.fragment_container_bottom_bar, fragment);
            } else {
                transaction.add(R.id.fragment_container_bottom_bar, fragment);
            }
            if (bottomBarFragments.contains(fragment)) {
                bottomBarFragments.remove(fragment);
            }
            bottomBarFragments.add(fragment);
        } else {
            transaction.show(fragment);
        }
        for (Fragment f : bottomBarFragments) {
            if (!f.equals(fragment)) {
                transaction.hide(f);
            }
        }
        transaction.commitNowAllowingStateLoss();
        // The bottom bar slides up 56dp into place.
        slideInView(findView(R.id.fragment_container_bottom_bar), (float) DensityUtils.dpToPx(56.0F));
    }


    /**
     * Animates translationY from distance down to 0 over 300 ms. At the halfway value 0.5 the view
     * sits at distance / 2.
     */
    private void slideInView(final View view, final float distance) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setTranslationY((1 - value) * distance);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();
    }


    private void bindClickListeners() {
        zoomLayout.setOnVerticalClickListener(new ZoomRelativeLayout.OnVerticalClickListener() {
            public void onVerticalClick() {
                // A vertical tap in the eraser panel clears the active popup view and shows the
                // bottom panel again. It does nothing when no view is active.
                if (currentFragment instanceof StickerFragment) {
                    if (ActiveViewHolder.activeView != null) {
                        ActiveViewHolder.clear();
                        if (bottomPanel != null) {
                            bottomPanel.showLayout(true);
                        }
                    }
                }
            }
        });
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissView.setVisibility(View.GONE);
            }
        });
        // 左上角退出操作
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving. The fade transition is set right after finish() so
                // it applies to this exit.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySave();
            }
        });

        stretchView.setOnStatusResetListener(new StretchView.StretchStatusListener() {
            public void onReset() {
                // A reset starts a new stretch event from the view's current vertices. Its initial
                // undo status is recorded before it becomes the current event.
                stretchEvent = getGlEngine().createStretchEvent(
                        stretchView.getPosVertex(), stretchView.getTextureVertex());
                stretchEvent.setViewWidth(stretchView.getWidth());
                stretchEvent.setViewHeight(stretchView.getHeight());
                stretchEvent.saveUndoRedoStatus(stretchView.getWidth(), stretchView.getHeight(),
                        StretchEvent.transViewToPv(
                                stretchView.getTextureVertex()), StretchEvent.transViewToTv(stretchView.getTextureVertex()),
                        StretchEvent.transViewToPv(stretchView.getPosVertex()));
                editor.setGlEvent(stretchEvent);
            }

            public void onStretchStarted(float[] f) {
                // Vertex changes are forwarded only while a stretch event is current; otherwise
                // they are dropped.
                if (editor.getGlEvent() instanceof StretchEvent) {
                    ((StretchEvent) editor.getGlEvent()).setTextureVertex(f);
                }
            }

            public void onStretchProgress(float[] f) {
                if (editor.getGlEvent() instanceof StretchEvent) {
                    ((StretchEvent) editor.getGlEvent()).setPosVertex(f);
                }
            }

            public void onStretchEnded() {
                if (editor.getGlEvent() instanceof StretchEvent) {
                    final StretchEvent stretch = (StretchEvent) editor.getGlEvent();
                    // The arrays are read on the UI thread now but used later in the GL runnable,
                    // so they hold the vertex state as of the end of the stretch.
                    final float[] contentPos = stretch.getPosVertexInContent();
                    final float[] textureVertex = stretch.getTextureVertex();
                    final float[] posVertex = stretch.getPosVertex();
                    // Texture updates must run on the GL thread, not the UI thread.
                    editor.getGlRenderer().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Aspect ratio of the stretched content. The width span is taken from
                            // x of the first and eighth vertex pairs (contentPos[0], contentPos[14]) and the height
                            // span from their y (contentPos[1], contentPos[15]), then scaled by the view's
                            // width/height. For example, spans of 1.0 by 2.0 in a 1080x1920 view
                            // give 0.5 * 0.5625 ≈ 0.28.
                            float x = Math.abs((contentPos[14] - contentPos[0]) / (contentPos[15] - contentPos[1]) * ((float) stretch.getViewWidth() / (float) stretch.getViewHeight()));
                            float width;
                            float height;
                            // Ratios under 0.5 fill the screen height and derive the width; all
                            // others fill the screen width. For example, x = 2 on a 1080-wide
                            // screen gives 1080x540, and x = 0.28 on a 1920-high screen gives
                            // about 540x1920.
                            if (x < 0.5f) { //长图
                                height = ScreenUtils.getScreenHeight();
                                width = height * x;
                            } else {   //宽图
                                width = ScreenUtils.getScreenWidth();
                                height = width / x;
                            }
                            // Order matters: the undo status is recorded with the arrays taken
                            // before the frame update, then the texture frame is rebuilt, and only
                            // then are the vertices restored.
                            stretch.saveUndoRedoStatus(width, height, contentPos, textureVertex, posVertex);
                            stretch.glUpdateTextureFrame(width, height, contentPos, textureVertex);
                            stretch.restoreVertex();
                        }
                    });

                }
                // The beard panel is refreshed even when no stretch event is current.
                if (currentFragment instanceof HeightFragment) {
                    ((HeightFragment) currentFragment).resetHeight();
                }
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the engine is editing, undo goes to the current tool's own history.
                // Otherwise it goes to the engine's global history, which can change the content
                // ratio.
                if (getGlEngine().isEditing()) {
                    if (editor.getGlEvent() instanceof ReshapeEvent) {
                        ReshapeEvent ev = (ReshapeEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof MuscleEvent) {
                        MuscleEvent ev = (MuscleEvent) editor.getGlEvent();
                        // A muscle undo counts only when undo() returns non-null. The expand view
                        // is then reset, which also refreshes a muscle panel.
                        if (ev.getRedoUndoAnnouncer().canUndo() && ev.undo() != null) {
                            resetExpandState();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof BrushEvent) {
                        BrushEvent ev = (BrushEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof StretchEvent) {
                        StretchEvent ev = (StretchEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            // After undo the top of the undo stack is the state now shown. Its
                            // position vertices are converted back to view coordinates so the
                            // handles match. The clone keeps the view from sharing the stored
                            // array.
                            StretchEvent.Stretch undoStretch = ev.getRedoUndoProxy().getUndoStack().peek();
                            stretchView.setViewPosVertex(StretchEvent.transPvToView(undoStretch.getPosVertex().clone()));
                            if (currentFragment instanceof HeightFragment) {
                                ((HeightFragment) currentFragment).resetHeight();
                            }
                            stretchView.setIsStretched(false);
                        }
                    } else if (editor.getGlEvent() instanceof ColorMaskEvent) {
                        ColorMaskEvent ev = (ColorMaskEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo() && ev.undo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof FaceLiteEvent) {
                        FaceLiteEvent ev = (FaceLiteEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            FaceLiteLevel step = ev.undo();
                            setFaceliftLevel(step.getMode(), faceliftLevel(step.getMode()));
                            selectFacelift(faceliftMode);
                        }
                    } else if (editor.getGlEvent() instanceof CleanerEvent) {
                        CleanerEvent ev = (CleanerEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            // cleanerNodes and cleanerNodesBackup act as undo and redo stacks
                            // alongside the cleaner event. Their sizes must track the event's
                            // history, or get(size - 1) throws on an empty list.
                            ESInpaintNode node = cleanerNodes.get(cleanerNodes.size() - 1);
                            cleanerNodesBackup.add(node);
                            cleanerNodes.remove(node);
                            ev.undo();
                            getGlEngine().requestRender();
                        }
                    } else if (colorLensEvent != null && colorLensEraseEvent != null) {
                        if (colorLensEvent.getRedoUndoAnnouncer().canUndo() && colorLensEvent.undo() != null) {
                            getGlEngine().requestRender();
                        }
                        if (colorLensEraseEvent.getRedoUndoAnnouncer().canUndo() && colorLensEraseEvent.undo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getClearMaskEvent() != null) {
                        ClearMaskEvent ev = editor.getClearMaskEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo() && ev.undo() != null) {
                            getGlEngine().requestRender();
                        }
                    }
                } else {
                    if (getGlEngine().getRedoUndoAnnouncer().canUndo()) {
                        getGlEngine().undo(new SaveEvent.ViewSizeListener() {
                            public void onViewSizeChanged(final float i) {
                                // The ratio callback is not assumed to arrive on the UI thread, so
                                // the layout change is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setContentRatio((double) i);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getGlEngine().isEditing()) {
                    if (editor.getGlEvent() instanceof ReshapeEvent) {
                        ReshapeEvent ev = (ReshapeEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof MuscleEvent) {
                        MuscleEvent ev = (MuscleEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo() && ev.redo() != null) {
                            resetExpandState();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof StretchEvent) {
                        StretchEvent ev = (StretchEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            // After redo the top of the undo stack is the state just reapplied, so
                            // the handles are moved to it.
                            StretchEvent.Stretch redoStretch = ev.getRedoUndoProxy().getUndoStack().peek();
                            stretchView.setViewPosVertex(StretchEvent.transPvToView(redoStretch.getPosVertex().clone()));
                            if (currentFragment instanceof HeightFragment) {
                                ((HeightFragment) currentFragment).resetHeight();
                            }
                            stretchView.setIsStretched(false);
                        }
                    } else if (editor.getGlEvent() instanceof BrushEvent) {
                        BrushEvent ev = (BrushEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof ColorMaskEvent) {
                        ColorMaskEvent ev = (ColorMaskEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo() && ev.redo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getGlEvent() instanceof FaceLiteEvent) {
                        FaceLiteEvent ev = (FaceLiteEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            FaceLiteLevel step = ev.redo();
                            setFaceliftLevel(step.getMode(), step.getLevel());
                            selectFacelift(faceliftMode);
                        }
                    } else if (editor.getGlEvent() instanceof CleanerEvent) {
                        CleanerEvent ev = (CleanerEvent) editor.getGlEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            // Redo pops the newest node from the backup and puts it back at the
                            // end of cleanerNodes.
                            ESInpaintNode node = cleanerNodesBackup.get(cleanerNodesBackup.size() - 1);
                            cleanerNodesBackup.remove(node);
                            cleanerNodes.add(node);
                            ev.redo();
                            getGlEngine().requestRender();
                        }
                    } else if (colorLensEvent != null && colorLensEraseEvent != null) {
                        if (colorLensEvent.getRedoUndoAnnouncer().canRedo() && colorLensEvent.redo() != null) {
                            getGlEngine().requestRender();
                        }
                        if (colorLensEraseEvent.getRedoUndoAnnouncer().canRedo() && colorLensEraseEvent.redo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getClearMaskEvent() != null) {
                        ClearMaskEvent ev = editor.getClearMaskEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo() && ev.redo() != null) {
                            getGlEngine().requestRender();
                        }
                    }
                } else {
                    if (getGlEngine().getRedoUndoAnnouncer().canRedo()) {
                        getGlEngine().redo(new SaveEvent.ViewSizeListener() {
                            public void onViewSizeChanged(final float i) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setContentRatio((double) i);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        // 收藏操作
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favouriteButton.setSelected(!favouriteButton.isSelected());
                ((MaterialsListFragment) currentFragment).toggleFavourite();
            }
        });

        originalButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching down shows the original image and lifting shows the edited one.
                // Returning true consumes the gesture so ACTION_UP is delivered here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        imageLayout.setVisibility(View.VISIBLE); //显示原图
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        imageLayout.setVisibility(View.GONE);  // 显示效果图
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Both controls start hidden but keep their layout space.
        alphaSeekBar.setVisibility(View.INVISIBLE);
        favouriteButton.setVisibility(View.INVISIBLE);


        expandView.setNeedPinCallback(new ExpandView.PinChangeListener() {
            public void onPinChanged() {
                if (currentFragment instanceof MusclesFragment) {
                    ((MusclesFragment) currentFragment).resetMuscles();
                }
            }
        });

        // Listener for the engine's global undo and redo history.
        getGlEngine().getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
            public void onRedoCountChanged(int i) {
                Log.e("msc", "redoSize = " + i);
            }

            public void onUndoCountChanged(int i) {
                Log.e("msc", "undoSize = " + i);
            }

            public void onCanRedoChanged(final boolean canRedo) {
                Log.e("msc", "canRedo = " + canRedo);
                // The undo and redo buttons reflect only the global history. While a tool is
                // editing, these callbacks leave the buttons as they are. Callbacks may come off
                // the UI thread, hence the post.
                if (!editor.getGlRenderer().isEditing()) {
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

            public void onCanUndoChanged(final boolean canUndo) {
                Log.e("msc", "canUndo = " + canUndo);
                if (!editor.getGlRenderer().isEditing()) {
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


    /**
     * Clears the expand view and lets a muscle panel re-read its state.
     */
    private void resetExpandState() {
        expandView.resetState();
        if (currentFragment instanceof MusclesFragment) {
            ((MusclesFragment) currentFragment).resetMuscles();
        }
    }


    /**
     * -1 means no tool mode is active. Events are reset, overlays hidden and sticker views removed
     * before the preview refresh, so the preview is redrawn without them.
     */
    public void closeCurrentTool() {
        currentMode = -1;
        editor.snapshotAndReset();
        expandView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        stickerContainer.setVisibility(View.GONE);
        stickerContainer.removeAllViews();
        // the tattoo / accessories browser, when it is open
        frameLayout.setVisibility(View.GONE);
        stretchView.setVisibility(View.GONE);
        restoreToolPanel();
        removeFocusViews();
        editor.refreshRender();
    }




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
            filterTitleShown = false;
            this.showFilterList();
        }
    }


    public void onEditFilter() {
        userInteracted = true;
        getAnalytics().logEvent("edit_fliter");
        resetEditState();
        applyFilter();
    }


    public void onEditDefault() {
        userInteracted = true;
        resetEditState();
        this.showMainFragment(new EditorMenuFragment());
    }



    /**
     * The guide bitmap is fetched off the UI thread and the sticker is added back on it. If the
     * provider returns null, no guide sticker is added and the picker and category stay shown.
     */
    private void showChestGuide() {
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
        if (HomeConfigs.entries != null) {
            for (HomeConfigEntity homeConfigEntity : HomeConfigs.entries) {
                if (homeConfigEntity == null) {
                    continue;
                }

                if (!"manly_android_abs_status".equals(homeConfigEntity.key)) {
                    continue;
                }

                try {
                    absStatus = HomeConfigParser.parseValue(homeConfigEntity.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }


    /**
     * Chest editing is gated by the same `absStatus` as abs: free when it is 0 or when
     * BillingHelper reports unlocked. Otherwise the purchase preview opens.
     */
    public void startChestEdit() {
        if (BillingHelper.getInstance().isReady() || absStatus == 0) {
            this.showChestGuide();
            // The flag is written before the course starts, so the intro course plays at most once
            // per flag. This holds even if the user leaves it at once.
            if (!PrefsUtils.getBoolean2("TYPE_chest", false)) {
                PrefsUtils.putBoolean2("TYPE_chest", true);
                SingleVideoCourseActivity.start(this, "001");
            }

        } else {
            startChestPurchase();
        }
    }


    public void onChestClick() {
        userInteracted = true;
        resetEditState();
        startChestEdit();
    }



    /**
     * Same flow as the chest editor, with bitmap id 222 in place of 111.
     */
    private void showAbsGuide() {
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
        if (BillingHelper.getInstance().isReady() || absStatus == 0) {
            this.showAbsGuide();
            if (!PrefsUtils.getBoolean2("TYPE_abs", false)) {
                PrefsUtils.putBoolean2("TYPE_abs", true);
                SingleVideoCourseActivity.start(this, "002");
            }

        } else {
            this.startAbsPurchase();
        }
    }


    public void onAbsClick() {
        userInteracted = true;
        resetEditState();
        startAbsEdit();
    }


    public void startTattooEdit() {
        progressMode = ProgressMode.TATTOO;
        showTattooFragment();
    }



    public void onTattooClick() {
        // Set before `resetEditState`, and never cleared in this method.
        accessoriesMode = true;
        userInteracted = true;
        resetEditState();
        startTattooEdit();
    }


    /**
     * The tattoo fragment is built once with argument "type" = "tattoo" and later only refreshed.
     * `currentFragment` is set after it is shown. `cancelCurrentTool` compares against this same
     * instance.
     */
    private void showTattooFragment() {
        frameLayout.setVisibility(View.VISIBLE);

        if (null == tattooFragment) {
            tattooFragment = new com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "tattoo");
            tattooFragment.setArguments(bundle);
        } else {
            tattooFragment.refreshMaterials();
        }
        currentMode = ACTION_TATTOO;
        showStickerFragment(tattooFragment);
        currentFragment = tattooFragment;
    }


    public void onSlimClick() {
        userInteracted = true;
        resetEditState();
        this.getAnalytics().logEvent("edit_slim");
        this.showSlimFragment();
        startReshape();

        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_slim", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_slim", true);
            SingleVideoCourseActivity.start(this, "005");
        }
    }


    private void showSlimFragment() {
        this.showMainFragment(new SlimFragment());
        showMaterialCategory(getResources().getString(R.string.slim));
    }


    /**
     * Takes the muscle event from the GL engine and binds it to the preview controller before the
     * fragment shows.
     */
    public void showMuscleEdit() {
        expandView.setVisibility(View.VISIBLE);
        MuscleEvent muscleEvent = getGlEngine().createMuscleEvent();
        editor.setGlEvent(muscleEvent);
        this.showMuscleFragment();
    }


    public void onMusclesClick() {
        userInteracted = true;
        resetEditState();
        this.getAnalytics().logEvent("edit_muscles");
        showMuscleEdit();
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_muscle", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_muscle", true);
            SingleVideoCourseActivity.start(this, "006");
        }
    }


    /**
     * Without an unlock, the panel fragment is shown in place of the muscle category.
     */
    private void showMuscleFragment() {
        this.showMainFragment(new MusclesFragment());
        if (BillingHelper.getInstance().isReady()) {
            showMaterialCategory(getResources().getString(R.string.muscles));
        } else {
            showPanelFragment();
        }
    }


    public void onHeightClick() {
        userInteracted = true;
        resetEditState();
        this.getAnalytics().logEvent("edit_height");
        // `reset` runs after the view is made visible. Zoom stays off while stretching, and
        // `exitProgressMode` turns it back on.
        stretchView.setVisibility(View.VISIBLE);
        stretchView.resetStretch();
        zoomLayout.setCanZoom(false);
        this.showHeightFragment();
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_height", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_height", true);
            SingleVideoCourseActivity.start(this, "007");
        }

    }


    private void showHeightFragment() {
        this.showMainFragment(new HeightFragment());
        showMaterialCategory(getResources().getString(R.string.height));
    }


    public void onSkinClick() {
        userInteracted = true;
        resetEditState();

        this.getAnalytics().logEvent("edit_skin");
        this.showSkinFragment();
        this.onSkinPaintClick();
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_skin", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_skin", true);
            SingleVideoCourseActivity.start(this, "008");
        }

    }


    /**
     * The LUT asset is decoded before the early return, so a repeat tap still reads the asset. An
     * IOException leaves `bitmap` null, and it is still passed to `createLutFilter`.
     */
    public void onPolishingClick() {
        userInteracted = true;

        Bitmap bitmap = null;
        try (InputStream in = getAssets().open("muscal_enhance_lut.png")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // skip when the polishing filter is already applied
        if (editor.getGlEvent() instanceof FilterToken) {
            FilterToken filterToken = (FilterToken) editor.getGlEvent();
            if (filterToken.getCurrentFilter() == "Polishing".hashCode()) {
                return;
            }
        }

        // The current event is cleared before the LUT filter event replaces it.
        editor.clearEditing();

        editor.setGlEvent(editor.getGlRenderer().createFilterToken("Polishing".hashCode(), bitmap));

        showPolishingFragment();
        startEraser();
    }


    /**
     * The eraser over a whole-photo filter: strokes on the touch view go to the clear-mask event,
     * which brings the photo back where they pass.
     */
    private void startEraser() {
        StickerView.mode = StickerView.Mode.ERASER;
        setupTouchDrawing();
        if (editor.getClearMaskEvent() == null) {
            editor.setClearMaskEvent(editor.getGlRenderer().createClearEvent());
        }
    }


    private void showPolishingFragment() {
        this.showMainFragment(new PolishingFragment());
        showMaterialCategory(getResources().getString(R.string.polishing_color));
    }


    /**
     * Skin and hair both load material list 10 and use `SkinFragment`. Only the category title
     * differs.
     */
    private void showSkinFragment() {
        this.setMaterialList(10);
        this.showMainFragment(new SkinFragment());
        showMaterialCategory(getResources().getString(R.string.skin_color));
    }


    private void showHairFragment() {
        this.setMaterialList(10);
        this.showMainFragment(new SkinFragment());
        showMaterialCategory(getResources().getString(R.string.hair_color));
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
            // color-lens events, so a later restore in `cancelCurrentTool` finds them null.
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

        editor.setGlEvent(null);
    }


    /**
     * `brushOffset` goes back to 0.05. Sticker mode is set to NONE unless it is PREVIEW, which is
     * kept. The sticker view is hidden only when back in BEARD_SELECT.
     */
    private void resetEditorState() {
        brushOffset = 0.05F;
        if (ActiveViewHolder.activeView != null && ActiveViewHolder.activeView instanceof FullScreenStickerView) {
            FullScreenStickerView sticker = (FullScreenStickerView) ActiveViewHolder.activeView;
            if (StickerView.mode != StickerView.Mode.PREVIEW) {
                StickerView.mode = StickerView.Mode.NONE;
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
    public void cancelCurrentTool() {
        exitProgressMode(false);

        if (null != doubleListFragment) {
            doubleListFragment.clearSelection();
        }


        // The tattoo fragment is excluded here on purpose. It goes to the other branches even when
        // it passes the BodyEditorFragment check.
        if (this.currentFragment instanceof BodyEditorFragment && currentFragment != tattooFragment) {
            // Each mode returns to its editor and restores the sticker view's saved state, when a
            // sticker view exists.
            if (currentMode == ACTION_CHEST) {
                this.showChestEditor();
                if (stickerView != null) {
                    stickerView.restoreSnapshot();
                }

            } else if (currentMode == ACTION_ABS) {
                this.showAbsEditor();
                if (stickerView != null) {
                    stickerView.restoreSnapshot();
                }

            } else if (currentMode == ACTION_HAIR) {
                showHairEditor();
                if (stickerView != null) {
                    stickerView.restoreSnapshot();
                }

            } else if (currentMode == ACTION_BEARD) {
                showBeardFragment();
                // The beard event gets the alpha kept in `beardAlpha`, so the value from before
                // the sub-edit is reapplied.
                if (editor.getGlEvent() instanceof BeardEvent) {
                    BeardEvent beardEvent = (BeardEvent) editor.getGlEvent();
                    beardEvent.setAlpha(beardAlpha);
                }
                if (stickerView != null) {
                    stickerView.restoreSnapshot();
                }

            } else if (currentMode == ACTION_ACCESSORIES) {
                showAccessoriesEditor();
                if (stickerView != null) {
                    stickerView.restoreSnapshot();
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
                closeCurrentTool();
            }
        } else if (this.currentFragment instanceof DetailListFragment) {
            adjustmentParent.setVisibility(View.INVISIBLE);
            editor.snapshotAndReset();
            expandView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.INVISIBLE);
            stickerContainer.removeView(stickerView);

            stretchView.setVisibility(View.GONE);

            this.editor.clearEditing();
            if (currentMode == ACTION_CHEST) {
                // The current points are saved and read before the sticker view is removed from
                // the screen's state. The new guide sticker reuses them, so it keeps the user's
                // placement. With no active full-screen sticker, it is auto-placed.
                if (ActiveViewHolder.activeView instanceof FullScreenStickerView) {
                    ((FullScreenStickerView) ActiveViewHolder.activeView).takeSnapshot();
                    // Captured as final so the UI-thread runnable can use it after this method
                    // returns.
                    final float[] points = ((FullScreenStickerView) ActiveViewHolder.activeView).getPointArray();

                    alphaSeekBar.setVisibility(View.GONE);

                    // The bitmap is fetched off the UI thread. The sticker is added through
                    // `runOnUiThread`, so it appears after `cancelCurrentTool` has returned. If the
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
                    ((FullScreenStickerView) ActiveViewHolder.activeView).takeSnapshot();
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
                closeCurrentTool();
            } else if (currentMode == ACTION_BEARD) {
                closeCurrentTool();
            } else if (currentMode == ACTION_ACCESSORIES) {
                closeCurrentTool();
            } else {
                closeCurrentTool();
            }
            // The activity's node list and the event's nodes are cleared together so the two stay
            // in step.
            if (editor.getGlEvent() instanceof CleanerEvent) {
                cleanerNodes.clear();
                ((CleanerEvent) editor.getGlEvent()).clearNode();
            }
        } else {
            // -1 matches no ACTION constant, so later `cancelCurrentTool` calls fall to the default
            // branches.
            currentMode = -1;
            if (editor.getGlEvent() instanceof CleanerEvent) {
                cleanerNodes.clear();
                ((CleanerEvent) editor.getGlEvent()).clearNode();
            }
            closeCurrentTool();
        }

        // If a crop view is attached, the content is shown again and the crop view hidden. The
        // ratio is taken from the renderer's layout, the crop and turn confirmed before.
        if (this.cropView != null && this.cropView.getParent() != null) {
            contentLayout.setVisibility(View.VISIBLE);
            this.cropView.setVisibility(View.GONE);
            zoomLayout.setBackgroundColor(Color.TRANSPARENT);

            this.setContentRatio(editor.getGlRenderer().getLayoutHelper().getViewRatio());
        }


        // Runs last, so the sticker mode and visibility are reset against the progress mode that
        // `exitProgressMode` left.
        resetEditorState();
    }





    /**
     * 隐藏底部菜单，人脸边界线（编辑状态下）
     */
    private void confirmCurrentTool() {
        // Inside the muscle panel nothing is reset unless the ShowMe manager is enabled.
        if (currentFragment instanceof MusclesFragment &&
                !BillingHelper.getInstance().isReady()) {
            return;
        }
        expandView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        editor.hideTouchViews();
        stretchView.setVisibility(View.GONE);

        if (doubleListFragment != null) {
            doubleListFragment.clearSelection();
        }
        if (cropView != null && cropView.isShown()) {
            contentLayout.setVisibility(View.VISIBLE);
            removeFocusViews();
            restoreToolPanel();
            RCToken rcToken = editor.getGlRenderer().findEvent(RCToken.class);
            // The flip is copied to the crop view before reading the cropped rect with flip, so
            // the stored after-rect matches it.
            cropView.setFlip(rcToken.getXYHelper(getGlEngine().getScreenWidth(), getGlEngine().getScreenHeight())
                    .isMirrored());
            rcToken.setAfterRect(MyGl.rectToArray(cropView.getCroppedRatioRectWithFlip()));
            cropView.setVisibility(View.GONE);
            zoomLayout.setBackgroundColor(Color.TRANSPARENT);
            stickerContainer.removeView(stickerView);
            // The content ratio is set from the XY helper's rotate value once cropping ends, on the
            // photo's size.
            setContentRatio((double) rcToken.getXYHelper(getGlEngine().getImageWidth(), getGlEngine().getImageHeight())
                    .getViewRatio());
            editor.clearEditing();
            setMaterialList(-1);
            currentMode = -1;
        } else if (currentFragment instanceof BodyEditorFragment ||
                currentFragment instanceof FaceFragment) {
            // currentMode holds the panel code: 1 chest, 2 abs, 3 accessories, 4 hair, 5 beard and
            // 8 color lens reopen their panel. Cases 7 and default clear the edit but keep
            // currentMode; case 9 also sets it to -1.
            switch (currentMode) {
                case ACTION_CHEST:
                    showChestEditor();
                    stickerView.refresh();
                    break;
                case ACTION_ABS:
                    showAbsEditor();
                    stickerView.refresh();
                    break;
                case ACTION_ACCESSORIES:
                    showAccessoriesEditor();
                    break;
                case ACTION_HAIR:
                    showHairEditor();
                    stickerView.refresh();
                    break;
                case ACTION_BEARD:
                    showBeardFragment();
                    stickerView.refresh();
                    break;
                case 7:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(stickerView);
                    setMaterialList(-1);
                    expandView.setVisibility(View.GONE);
                    break;
                case ACTION_COLORLENS:
                    showColorLensFragment();
                    break;
                case 9:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(stickerView);
                    setMaterialList(-1);
                    currentMode = -1;
                    break;
                default:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(stickerView);
                    setMaterialList(-1);
                    break;
            }
        } else if (currentFragment instanceof FilterFragment) {
            removeFocusViews();
            restoreToolPanel();
            editor.clearEditing();
            favouriteButton.setVisibility(View.INVISIBLE);
            setMaterialList(-1);
        } else if (currentFragment instanceof MaterialsListFragment) {


            favouriteButton.setVisibility(View.INVISIBLE);
            if (editor.getGlEvent() instanceof StickerEvent) {

                // A guide sticker leaves the editor untouched and skips resetEditorState.
                if (((StickerEvent) editor.getGlEvent()).isGuide()) {
                    return;
                } else {
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(stickerView);
                    // The sticker view is dropped here, so showBeardSticker builds a new one with
                    // a new callback the next time.
                    stickerView = null;
                    setMaterialList(-1);
                    currentMode = -1;
                }
            } else {
                removeFocusViews();
                restoreToolPanel();
                editor.clearEditing();
                stickerContainer.removeView(stickerView);
                stickerView = null;
                setMaterialList(-1);
                currentMode = -1;
            }
        } else {
            // The vertex array is read as x at even and y at odd indices; a top y above 1 counts
            // as the full GL height of 2. With a width of 2 and a height of 1.6, ratio is 1.25 and
            // the content ratio is multiplied by it.
            if (editor.getGlEvent() instanceof StretchEvent) {
                float[] posVertex = ((StretchEvent) editor.getGlEvent()).getPosVertex();
                float prevHeight = posVertex[15] > 1f ? 2f : Math.abs(posVertex[15] - posVertex[1]);
                float prevWidth = posVertex[14] - posVertex[0];
                float ratio = Math.abs(prevWidth / prevHeight);
                // An exact 1.0 means the stretch left the proportions as they were, so only the
                // edit is dropped and the face data stays valid.
                if (ratio == 1.0f) {
                    editor.clearEditing();
                } else {
                    // Get current ratio
                    double ratio1 = ratioLayout.getRatio();
                    // Apply change in width
                    setContentRatio(ratio * ratio1);
                    // After a real stretch the image proportions change, so face results are
                    // marked stale and detection has to run again.
                    faceDetectPending = true;
                    faceDataReady = false;
                    faceEntities = null;
                    // In preview mode this returns before the face events are cleared, before the
                    // rest of the cleanup and before resetEditorState.
                    if (isPreviewMode()) return;
                    // the stretch stays in the photo
                    getGlEngine().commitEditing();
                    editor.glEvent = null;
                    editor.clearMaskEvent = null;
                }
            } else {
                editor.clearEditing();
            }
            removeFocusViews();
            restoreToolPanel();
            stickerContainer.setVisibility(View.GONE);
            stickerContainer.removeAllViews();
            stickerView = null;
            setMaterialList(-1);
            currentMode = -1;
        }


        resetEditorState();
    }



    /**
     * 颜色遮罩涂抹
     */
    public void startColorMaskEdit(final boolean erase) {
        editor.showTouchView();
        // With no event yet, one is created from the adapter's selected color, so the cast below
        // has a ColorMaskEvent to find.
        if (editor.getGlEvent() == null) {
            int selectedColor = ((ColorAdapter) recyclerView.getAdapter()).getSelectedColor();
            setColorMaskColor(selectedColor);
        }
        ColorMaskEvent event;
        // If the current event is not a ColorMaskEvent, the cast fails and event is null; the
        // touch and seek bar handlers then do nothing.
        try {
            event = (ColorMaskEvent) editor.getGlEvent();
        } catch (Exception e) {
            e.printStackTrace();
            event = null;
        }
        zoomLayout.setVisibility(View.VISIBLE);
        StickerView.mode = StickerView.Mode.ERASER;
        // The touch distance is a twentieth of the view width, for example 54 for a width of 1080.
        editor.getTouchView().setDistance(0.1f * editor.getGlTextureView().getWidth() / 2);
        final ColorMaskEvent maskEvent = event;
        editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
            private PointF lastPoint = null;

            @Override
            public void onMove(float x, float y) {
                PointF point = null;
                if (maskEvent != null) {
                    if (!PathSmoother.isUnset(x) && !PathSmoother.isUnset(y)) {
                        point = new PointF(x, y);
                    }
                    // An invalid coordinate clears lastPoint, so the next valid point starts a new
                    // path instead of joining the old stroke.
                    if (point == null) {
                        lastPoint = null;
                    } else {
                        if (lastPoint != null && maskEvent.getCurrentPath() != null) {
                            maskEvent.addPoint(lastPoint, point);
                        } else {
                            List<PointF> pointList = new ArrayList<PointF>();
                            pointList.add(point);
                            Log.e("msc", "radio = " + brushRadius);
                            // The paint value is 0 when erase is set and 1 otherwise. The extra
                            // point sits 0.06 to the right, divided by the parent scale; at scale
                            // 2 that is 0.03.
                            maskEvent.newPath(2, erase ? 0.000f : 1.0f, new PointF(point.x + (0.06f /
                                    editor.getTouchView().getParentScale()), point.y), pointList);
                        }
                        lastPoint = point;
                    }
                }
            }

            @Override
            public void onRelease(float x, float y) {

            }


        });
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0);
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setProgress(100);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("msc", "progress = " + progress);
                // The hex string is parsed straight back, so i equals progress * 255 / max, from 0
                // to 255. For example, 50 of 100 gives 127.
                String s = Integer.toHexString(progress * 255 / seekBar.getMax());
                Log.e("msc", "Integer.parseInt(s) = " + s);
                int i = Integer.valueOf(s, 16);
                if (maskEvent != null) {
                    int og = maskEvent.getContentColor();
                    // Only the alpha channel changes; red, green and blue are kept from the
                    // event's current content color.
                    int argb = Color.argb(i, Color.red(og), Color.green(og), Color.blue(og));
                    Log.e("msc", "argb = " + argb);
                    maskEvent.setColor(argb);
                    editor.refreshRender();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }



    public void onSkinEraseClick() {
        startColorMaskEdit(true);
    }


    public void onSkinPaintClick() {
        startColorMaskEdit(false);
    }





    /**
     * An existing mask event only changes color; otherwise the edit under way is committed before a
     * new mask event is installed.
     */
    public void setColorMaskColor(int color) {
        if (editor.getGlEvent() instanceof ColorMaskEvent) {
            ((ColorMaskEvent) editor.getGlEvent()).setColor(color);
        } else {
            getGlEngine().commitEditing();
            ColorMaskEvent colorMaskEvent = getGlEngine().createColorMaskEvent(color);
            editor.setGlEvent(colorMaskEvent);
        }
        editor.refreshRender();
    }



    private FreedomRender getGlEngine() {
        return editor.getGlRenderer();
    }


    private ReshapeEvent getReshapeEvent() {
        ReshapeEvent reshapeEvent;
        if (editor.getGlEvent() instanceof ReshapeEvent) {
            reshapeEvent = (ReshapeEvent) editor.getGlEvent();
        } else {
            reshapeEvent = getGlEngine().createReshapeEvent();
            editor.setGlEvent(reshapeEvent);
        }
        return reshapeEvent;
    }


    /**
     * 瘦脸大眼
     */
    public void startReshapeWithStrength(final float strength) {
        editor.showTouchView();
        editor.getTouchView().setDistance(15f);
        editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
            // Both points start at -700000, and a mash runs only when the previous and new points
            // both pass PathSmoother.isInvalid.
            private final PointF lastPoint = new PointF(-700000f, -700000f);
            private final PointF currentPoint = new PointF(-700000f, -700000f);

            @Override
            public void onMove(float x, float y) {
                currentPoint.set(x, y);
                // This reuses the current ReshapeEvent or creates and installs a new one, so a
                // stroke keeps drawing into the same event.
                ReshapeEvent reshapeEvent = getReshapeEvent();
                editor.starView.setPair(reshapeEvent.getOffscreenArrayPair());
                if (reshapeEvent != null && !PathSmoother.isUnset(lastPoint.x) && !PathSmoother.isUnset(lastPoint.y) && !PathSmoother.isUnset(x) && !PathSmoother.isUnset(y)) {
                    reshapeEvent.mash(lastPoint, currentPoint,
                            0.2f, strength);
                    getGlEngine().requestRender();
                }
                // lastPoint is updated even for an invalid point, so the next move after a break
                // compares against that value.
                lastPoint.set(x, y);
                // an invalid point ends the stroke
                if (PathSmoother.isUnset(x) || PathSmoother.isUnset(y)) {
                    reshapeEvent.save();
                }
            }

            @Override
            public void onRelease(float x, float y) {

            }


        });
    }


    public void startReshape() {
        startReshapeWithStrength(1.0f);
    }


    public void onReshapeClick() {
        getAnalytics().logEvent("edit_slim_reshape");
        startReshape();

    }


    public void onRefineClick() {
        getAnalytics().logEvent("edit_slim_refine");
        startReshapeWithStrength(0.5f);

    }


    public void onRestoreClick() {
        getAnalytics().logEvent("edit_slim_restore");
        startReshapeWithStrength(-1.0f);

    }



    public void onMuscleStrengthChanged(float progress) {

        if (editor.getGlEvent() instanceof MuscleEvent) {
            MuscleEvent event = (MuscleEvent) editor.getGlEvent();

            float circleRadius = expandView.getCircleRadius();
            PointF circleCenter = expandView.getCircleCenter();
            // The circle is pinned once when the expand view is active, then deactivated, so later
            // progress values only call setStrength.
            if (expandView.hasStateChanged()) {
                if (currentFragment instanceof MusclesFragment) {
                    ((MusclesFragment) currentFragment).resetMuscles();
                }
                event.pin(circleCenter, circleRadius);
                expandView.saveState();
            }
            event.setStrength(progress);
        }

    }



    public void onHeightChanged(float progress) {
        stretchView.setStretchProgress(progress);

    }


    public void onStretchConfirmed() {
        // The edit state is reset before the stretch panel is shown again.
        resetEditState();
        showStretchPanel();

    }


    private void showStretchPanel() {
        showMainFragment(new HeightFragment());
    }


    /**
     * 进入胡须主面板
     */
    public void startBeardSelect() {
        beardSelecting = true;
        progressMode = ProgressMode.BEARD_SELECT;
        showBeardFragment();
        showMaterialCategory(getResources().getString(R.string.beard));


        String type = "010";
        // The tutorial video opens only the first time; the flag is set before it starts.
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_beard", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_beard", true);

            SingleVideoCourseActivity.start(this, type);
        }
    }


    @Override
    public void onBeardClick() {
        resetEditState();
        getAnalytics().logEvent("edit_beard");
        startBeardSelect();
    }


    /**
     * 设置界面宽高比例
     *
     * @param ratio 真实宽高比例
     */
    private void setContentRatio(double ratio) {
        // The ratio layout and zoom layout always get the same ratio, so the frame and the
        // zoomable content keep the same shape.
        ratioLayout.setRatio(ratio);
        zoomLayout.setContentFrameRatio((float) ratio);
    }



    private void showBeardFragment() {
        // The beard list fragment is built once with type "beard", then refreshed when it is
        // reused.
        if (beardListFragment == null) {
            beardListFragment = new MaterialsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "beard");
            beardListFragment.setArguments(bundle);
            currentFragment = beardListFragment;
        } else {
            currentFragment = beardListFragment;
            beardListFragment.refreshAdapter();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        currentMode = ACTION_BEARD;
        showMainFragment(beardListFragment);
    }


    private void applyBeardFace(BeardEvent beardEvent, FaceDetEntity faceDetEntity, float offsetX, float offsetY) {
        if (beardEvent == null) return;
        if (faceDetEntity == null) return;

        beardEvent.updateBeardArrayPair(offsetX, offsetY,
                MyGl.flipYCoords(faceDetEntity.getFloats()));
        List<PointF> pointList = FaceDetUtils.selectLandmarks(faceDetEntity.getFaceDetParentList());
        if (pointList != null) {
            for (int i = 0; i < pointList.size(); i++) {
                PointF pointF = pointList.get(i);
                // The y coordinate is flipped as 1 - y; 0.2 becomes 0.8. Points are updated by
                // index, then the vertices are rebuilt once after the loop.
                beardEvent.updatePoint(i, pointF.x, 1.0f - pointF.y);
            }
        }
        beardEvent.updateVertex();
    }


    private void applyColorLensFace(ColorLensEvent colorLensEvent, ColorLensEvent stickerEvent, FaceDetEntity faceDetEntity, float offsetX, float offsetY) {
        if (colorLensEvent == null) return;
        if (stickerEvent == null) return;
        if (faceDetEntity == null) return;

        // Both events get the same offsets, floats and points, so they stay aligned; nothing runs
        // if either event or the face is null.
        colorLensEvent.updateBeardArrayPair(offsetX, offsetY,
                MyGl.flipYCoords(faceDetEntity.getFloats()));
        stickerEvent.updateBeardArrayPair(offsetX, offsetY,
                MyGl.flipYCoords(faceDetEntity.getFloats()));
        List<PointF> pointList = FaceDetUtils.selectLandmarks(faceDetEntity.getFaceDetParentList());
        if (pointList != null) {
            for (int i = 0; i < pointList.size(); i++) {
                PointF pointF = pointList.get(i);
                colorLensEvent.updatePoint(i, pointF.x, 1.0f - pointF.y);
                stickerEvent.updatePoint(i, pointF.x, 1.0f - pointF.y);
            }
        }
        colorLensEvent.updateVertex();
        stickerEvent.updateVertex();
    }



    /**
     * Shows the full screen sticker frame and the alpha bar for the current beard.
     */
    private void showBeardSticker() {
        if (editor.getGlEvent() instanceof BeardEvent &&
                beardFrame != null) {
            BeardEvent beardEvent = (BeardEvent) editor.getGlEvent();
            StickerView.mode = StickerView.Mode.SIZE;
            stickerContainer.setVisibility(View.VISIBLE);

            // The view is removed first so that the addView below never finds it already attached
            // to the container.
            stickerContainer.removeView(stickerView);

            // The view and its callback are created once and reused, but the point array is set
            // again on every call.
            if (stickerView == null) {
                stickerView = new FullScreenStickerView(this);
                stickerView.setContentFrameRatio((float) ratioLayout.getRatio());
                stickerView.setStickerPoint(beardFrame.getPointArray());
                stickerView.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                    public GlQueneEvent getGlEvent() {
                        return editor.getGlEvent();
                    }

                    public void onPointsChanged(float[] pointArray) {
                        if (editor.getGlEvent() instanceof BeardEvent) {

                            if (beardFrame != null) {
                                // The frame gets the pixel coordinates before the array is
                                // normalized in place below.
                                beardFrame.setBeardFramePoint(pointArray);
                            }

                            BeardEvent beardEvent = (BeardEvent) editor.getGlEvent();
                            float contentWidth = stickerView.getContentFrame().width();
                            float contentHeight = stickerView.getContentFrame().height();
                            // Each corner becomes a 0 to 1 position with y flipped: x 540 in a
                            // width of 1080 gives 0.5, and y 300 in a height of 1200 gives 0.75.
                            pointArray[0] = pointArray[0] / contentWidth;
                            pointArray[2] = pointArray[2] / contentWidth;
                            pointArray[4] = pointArray[4] / contentWidth;
                            pointArray[6] = pointArray[6] / contentWidth;

                            pointArray[1] = 1.0f - pointArray[1] / contentHeight;
                            pointArray[3] = 1.0f - pointArray[3] / contentHeight;
                            pointArray[5] = 1.0f - pointArray[5] / contentHeight;
                            pointArray[7] = 1.0f - pointArray[7] / contentHeight;

                            beardEvent.warpToCorners(pointArray);
                            stickerView.invalidate();
                        }
                    }
                });
            }
            stickerView.prepare();
            stickerView.setStickerPoint(beardFrame.getPointArray());
            stickerView.refresh();
            stickerView.setVisibility(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            stickerContainer.setVisibility(View.VISIBLE);

            stickerContainer.addView(stickerView, params);
            // The mask color's fourth entry is the alpha from 0 to 1, shown as 0 to 100 on the
            // bar; 0.6 becomes 60.
            beardAlpha = beardEvent.getMaskColor()[3];
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setRange(0, 100);
            alphaSeekBar.setTrackStartF(0);
            alphaSeekBar.setProgress((int) (beardAlpha * 100));
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float value = (float) progress / seekBar.getMax();
                    // Alpha changes apply only while the sticker view is showing.
                    if (stickerView != null && stickerView.getVisibility() == View.VISIBLE) {
                        ((BeardEvent) editor.getGlEvent()).setAlpha(value);
                        editor.refreshRender();
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The beard frame views are hidden while the full screen sticker takes over moving the
            // beard.
            for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                    ratioLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }



    private void showNoFaceNotice() {
        faceDetectionFailed = true;
        dismissView.setVisibility(View.VISIBLE);
    }



    /**
     * Keeps the eye contour points (landmarks 36-47 of the 68 face points) and both eye centers.
     */
    private void updateEyePoints(List<PointF> pointList) {
        // Anything other than exactly 68 points leaves the previous arrays in place.
        if (pointList == null || pointList.size() != 68) return;
        // Twelve points, 36 to 47, give 24 floats in x, y order.
        pointArray = new float[]{
                pointList.get(36).x,
                pointList.get(36).y,
                pointList.get(37).x,
                pointList.get(37).y,
                pointList.get(38).x,
                pointList.get(38).y,
                pointList.get(39).x,
                pointList.get(39).y,
                pointList.get(40).x,
                pointList.get(40).y,
                pointList.get(41).x,
                pointList.get(41).y,
                pointList.get(42).x,
                pointList.get(42).y,
                pointList.get(43).x,
                pointList.get(43).y,
                pointList.get(44).x,
                pointList.get(44).y,
                pointList.get(45).x,
                pointList.get(45).y,
                pointList.get(46).x,
                pointList.get(46).y,
                pointList.get(47).x,
                pointList.get(47).y,
        };
        // Each center is the midpoint of two opposite contour points: 37 and 40 here, 43 and 46
        // for rightEyeCenter.
        leftEyeCenter = new float[]{
                (pointList.get(37).x + pointList.get(40).x) / 2f,
                (pointList.get(37).y + pointList.get(40).y) / 2f,
        };
        rightEyeCenter = new float[]{
                (pointList.get(43).x + pointList.get(46).x) / 2f,
                (pointList.get(43).y + pointList.get(46).y) / 2f,
        };
    }




    /**
     * Decodes the material off the UI thread, then attaches a new full-screen sticker and its GL
     * event on the UI thread. The category header and type fragment below are shown right away,
     * before the sticker exists.
     */
    public void showMaterial(final MaterialsInfoEntity materialsInfoEntity, final File file, final int stickerType, final String category) {
        frameLayout.setVisibility(View.GONE);
        stickerContainer.setVisibility(View.VISIBLE);
        if (bottomPanel != null) {
            bottomPanel.showLayout(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Width and height bounds for the decode, so one material is loaded at no more
                // than 1000x1000 regardless of file size.
                int wid = 1000;
                final int index = bitmapProvider.addUri(Uri.fromFile(file));
                bitmapProvider.getBitmap(index);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // StickerView.mode is static, so this choice applies to every
                        // sticker view, not just the one created below.
                        if (progressMode == ProgressMode.TATTOO ||
                                progressMode == ProgressMode.ACCESSORIES) {
                            StickerView.mode = StickerView.Mode.SIZE;
                        } else {
                            StickerView.mode = StickerView.Mode.PREVIEW;
                        }

                        // This local shadows the stickerView field. Only
                        // ActiveViewHolder.activeView is pointed at the new view; the field
                        // keeps whatever it held before.
                        final FullScreenStickerView stickerView = new FullScreenStickerView(MainActivity.this);
                        stickerView.setContentFrameRatio((float)MainActivity.this.ratioLayout.getRatio());
                        stickerView.prepare();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        stickerContainer.setVisibility(View.VISIBLE);
                        stickerContainer.addView(stickerView, params);
                        ActiveViewHolder.activeView = stickerView;
                        stickerView.setAspectRatio(bitmapProvider.getBitmap(index).getWidth(), bitmapProvider.getBitmap(index).getHeight());

                        addTag(materialsInfoEntity.type);

                        final StickerEvent event;
                        // Tattoos take their sticker type from the entity itself, and the
                        // stickerType argument is used only for the other types.
                        if ("tattoo".equals(materialsInfoEntity.type)) {
                            event = editor.getGlRenderer().createStickerEvent(stickerView.getPointArray(),
                                    MaterialsInfoEntity.getStickerType(materialsInfoEntity), index);
                        } else {
                            event = editor.getGlRenderer().createStickerEvent(stickerView.getPointArray(), stickerType, index);
                        }

                        undoButton.setSelected(false);
                        redoButton.setSelected(false);

                        // Binds the bitmap loaded above to the event by its provider index.
                        event.replace(index);
                        // the sticker before it stays on the photo; this one is the edit under way
                        editor.getGlRenderer().commitEditing();
                        editor.setGlEvent(event);

                        // Every drag or reshape sends the new corner points and the current
                        // content frame size to the GL event, so the rendered sticker follows the
                        // on-screen one.
                        stickerView.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                            public void onPointsChanged(float[] points) {
                                stickerLogger.log("call" + Arrays.toString(points));
                                event.update(points, stickerView.getContentFrame().width(),
                                        stickerView.getContentFrame().height());
                            }

                            public GlQueneEvent getGlEvent() {
                                return event;
                            }
                        });

                        stickerContainer.requestLayout();
                        stickerContainer.invalidate();
                    }
                });
            }
        }).start();
        showMaterialCategory(category);
        showTypeFragment(category);
    }


    /**
     * A fresh StickerFragment is made on every call, with the category passed as its "type"
     * argument.
     */
    private void showTypeFragment(String category) {
        hideBottomPanels();
        this.bottomPanel = new StickerFragment();
        Bundle extra = new Bundle();
        extra.putString("type", category);
        this.bottomPanel.setArguments(extra);
        showMainFragment(this.bottomPanel);

        prepareSizeEdit(false);
        // Beard events need their own edit mode and overlay, so they switch progressMode here.
        if (editor.getGlEvent() instanceof BeardEvent) {
            progressMode = ProgressMode.BEARD_EDIT;
            showBeardSticker();
        }

        // Opacity starts fully opaque at 100 on a 0..100 range.
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0);
        alphaSeekBar.setProgress(100);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change opacity. The setProgress(100) above does not push a value
                // into the event.
                if (fromUser) {
                    // With a max of 100, a progress of 40 gives alpha 0.4.
                    float alpha = progress / (float) seekBar.getMax();

                    if (ActiveViewHolder.activeView != null) {
                        // A hidden sticker ignores opacity changes.
                        if(((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility()!=View.VISIBLE){
                            return;
                        }

                        Log.e("msc", "progress = " + progress);
                        ((StickerEvent) editor.getGlEvent()).setAlpha(alpha);
                        editor.refreshRender();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Remembers the entity as the last selected material only when the application is set to keep
     * it, and clears it otherwise.
     */
    public void editMaterial(MaterialsInfoEntity entity, File file, int stickerType, String category) {
        if (ManlyApplication.isDebugMode()) {
            this.lastSelectedMaterial = entity;
        }
        if (!ManlyApplication.isDebugMode()) {
            this.lastSelectedMaterial = null;
        }
        showMaterial(entity, file, stickerType, category);
    }


    public void onStickerReady(MaterialsInfoEntity materialsInfoEntity, final File file, int stickerTargetType, String category) {
        editMaterial(materialsInfoEntity, file, stickerTargetType, category);
    }


    public void onMaterialChosen(final MaterialsInfoEntity materialsInfoEntity, final File file,
                                     boolean downloaded, int[] positions) {
        // positions must hold at least one element whenever a non-Overlay material has been
        // downloaded.
        if (downloaded && !materialsInfoEntity.type.equals("Overlay")) {
            showAdjustmentHint(positions[0]);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
        if (ManlyApplication.isDebugMode()) {
            lastSelectedMaterial = materialsInfoEntity;
        }
        if (!ManlyApplication.isDebugMode()) {
            lastSelectedMaterial = null;
        }
        // Applies the material when it was already present, or when a download should be applied
        // once it finishes. Otherwise the download only refreshes the list state.
        if (!downloaded || applyAfterDownload) {
            if (currentFragment == secondListFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Until the list is ready the material is kept in the pending fields, and
                        // requestEditorReady is called instead of applying it now.
                        if (listReady) {
                            Log.e("msc", "materialsInfoEntity.isFavourite == 1 = "
                                    + (materialsInfoEntity.isFavourite == 1));
                            favouriteButton.setSelected(materialsInfoEntity.isFavourite == 1);
                            loadMaterialPreview(file, materialsInfoEntity, true);
                        } else {
                            // Keep the material until the editor is ready for it
                            pendingSecondMaterial = materialsInfoEntity;
                            pendingSecondFile = file;
                            showLoading();
                        }
                    }
                });
            } else if (currentFragment == thirdListFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listReady) {
                            favouriteButton.setSelected(materialsInfoEntity.isFavourite == 1);
                            loadMaterialPreview(file, materialsInfoEntity, true);
                        } else {
                            pendingThirdMaterial = materialsInfoEntity;
                            pendingThirdFile = file;
                            showLoading();
                        }
                    }
                });
            } else if (materialsInfoEntity.type.equals("hair")) {
                loadMaterialPreview(file, materialsInfoEntity, true);
            } else if (materialsInfoEntity.type.equals("beard")) {
                loadBeardFaces(materialsInfoEntity, file);
            } else if (materialsInfoEntity.type.equals("ColorLens")) {
                // Without face data yet, prepareFaceData applies the lens once the faces are in.
                if (!faceDataReady) {
                    pendingMaterial = materialsInfoEntity;
                    pendingMaterialFile = file;
                }
                applyFaceDetection(materialsInfoEntity, file);
            } else {
                loadMaterialPreview(file, materialsInfoEntity, true);
            }
        }
    }


    /**
     * Loads a bundled material off the UI thread and installs it as the guide sticker. With a null
     * info nothing is loaded, the index stays -1 and the opacity bar is hidden.
     */
    private void loadLocalMaterial(final String path, final LocalMaterialInfoEntity info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = -1;
                if(info != null) {
                    i = bitmapProvider.addUri(Uri.parse(LocalMaterialInfoEntity.getPicassoPath(path, info.originFile)));
                }

                Bitmap bitmap = bitmapProvider.getBitmap(i);

                final int index = i;
                final Bitmap stickerBitmap = bitmap;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null) {
                            alphaSeekBar.setRange(0, 100);
                            alphaSeekBar.setTrackStartF(0);
                            alphaSeekBar.setVisibility(View.VISIBLE);
                            alphaSeekBar.setProgress(100);
                        } else {
                            alphaSeekBar.setVisibility(View.INVISIBLE);
                        }

                        if (editor.getGlEvent() == null) {
                            float[] floats = null;
                            // Chest and abs use their preset point layouts, and other categories
                            // pass null points.
                            if (doubleListHolder!=null && "chest".equals(doubleListHolder.getType())) {
                                floats = FullScreenStickerView.DEFAULT_OUTER_POINTS;
                            } else if (doubleListHolder!=null && "abs".equals(doubleListHolder.getType())) {
                                floats = FullScreenStickerView.DEFAULT_INNER_POINTS;
                            }

                            // Stops here when the guide sticker could not be added, so no replace
                            // is made on a missing event.
                            if (!addGuideSticker(index, stickerBitmap, 1, floats)) {
                                return;
                            }
                        }

                        // An existing sticker event stops being a guide and takes the new bitmap
                        // in place, keeping its position.
                        if (editor.getGlEvent() != null && editor.getGlEvent() instanceof StickerEvent) {
                            ((StickerEvent) editor.getGlEvent()).setGuide(false);
                            ((StickerEvent) editor.getGlEvent()).replace(index);
                        }

                        // Leaving preview mode clears the selection so the preview handles are no
                        // longer drawn.
                        if(stickerView!=null && StickerView.mode == StickerView.Mode.PREVIEW) {
                            StickerView.mode = StickerView.Mode.NONE;
                            stickerView.getStickerFocusHelper().clearFocus();
                            stickerView.invalidate();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Decodes a downloaded material off the UI thread. If the decode yields no bitmap, nothing on
     * screen changes. isEditor controls whether the opacity bar is reset to a fully opaque 100.
     */
    private void loadMaterialPreview(final File file, final MaterialsInfoEntity materialsInfoEntity,
                                     final boolean isEditor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int wid = 1000;
                int i = bitmapProvider.addUri(Uri.fromFile(file));

                final int index = i;
                final Bitmap bitmap = bitmapProvider.getBitmap(i);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            favouriteButton.setVisibility(View.VISIBLE);
                            favouriteButton.setSelected(materialsInfoEntity.isFavourite==1);
                            if (isEditor) {
                                alphaSeekBar.setRange(0, 100);
                                alphaSeekBar.setTrackStartF(0);
                                alphaSeekBar.setVisibility(View.VISIBLE);
                                alphaSeekBar.setProgress(100);
                            }

                            if (editor.getGlEvent() == null) {
                                // Sticker type: 4 for overlays, 1 for chest and abs, 0 otherwise
                                int overlayType = materialsInfoEntity.type.equals("Overlay") ? 4 : 0;
                                int type = materialsInfoEntity.type.equals("chest") ||
                                        materialsInfoEntity.type.equals("abs") ? 1 : overlayType;
                                // Stops here when the guide sticker could not be created.
                                if (!addGuideStickerAuto(index, bitmap, type)) {
                                    return;
                                }
                            }

                            if (editor.getGlEvent() != null && editor.getGlEvent() instanceof StickerEvent) {
                                ((StickerEvent) editor.getGlEvent()).setGuide(false);
                                ((StickerEvent) editor.getGlEvent()).replace(index);
                            }


                            addTag(materialsInfoEntity.type);

                            if(stickerView!=null && StickerView.mode == StickerView.Mode.PREVIEW) {
                                StickerView.mode = StickerView.Mode.NONE;
                                stickerView.getStickerFocusHelper().clearFocus();
                                stickerView.invalidate();
                            }

                        }
                    });

                }

            }
        }).start();
    }


    /**
     * Hides the edit controls, drops the beard and color-lens overlays and the sticker view, then
     * snapshots and resets the editor.
     */
    public void onMaterialCleared(){
        this.favouriteButton.setVisibility(View.INVISIBLE);
        this.alphaSeekBar.setVisibility(View.INVISIBLE);
        expandView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        stretchView.setVisibility(View.GONE);
        for(int i=0; i<ratioLayout.getChildCount(); i++){
            View child = ratioLayout.getChildAt(i);
            if(child instanceof BeardFrameView ||child instanceof ColorlensView){
                ratioLayout.removeViewAt(i);
                // Steps back after a removal because the next child shifts into slot i; without
                // it, two overlays in a row would leave the second one in place.
                i--;
            }
        }
        beardFrame = null;
        colorlensView = null;
        stickerContainer.removeView(stickerView);
        editor.snapshotAndReset();
    }


    public void openEditor() {

        // currentMode selects the analytics event: 1 chest, 2 abs, 3 accessories, 4 hair, 5 beard,
        // 7 tattoo, 8 eye color.
        if (currentMode == ACTION_CHEST) {
            getAnalytics().logEvent("edit_chest");
        } else if (currentMode == ACTION_ABS) {
            getAnalytics().logEvent("edit_abs");
        } else if (currentMode == ACTION_HAIR) {
            getAnalytics().logEvent("edit_hair");
        } else if (currentMode == ACTION_BEARD) {
            getAnalytics().logEvent("edit_beard");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_accessories");
        } else if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto");
        }else if(currentMode == ACTION_COLORLENS){
            getAnalytics().logEvent("edit_eye_color");
        }
        this.alphaSeekBar.setVisibility(View.GONE);
        this.favouriteButton.setVisibility(View.INVISIBLE);
        hideBottomPanels();
        bodyEditorFragment = new BodyEditorFragment();

        if(currentMode == ACTION_COLORLENS) {
            this.progressMode = ProgressMode.COLORLENS_EDIT;
            bodyEditorFragment.setReshapeHidden(true);
            if(colorlensView!=null) {
                colorlensView.setInterrupt(false);
            }
            // Both color-lens events save their state together, or neither does.
            if(colorLensEvent!=null && colorLensEraseEvent!=null) {
                colorLensEvent.saveStatus();
                colorLensEraseEvent.saveStatus();
            }
            if(beardFrame!=null) {
                // The eye floats must hold at least 20 values. Pairs 0–1 and 18–19 become the two
                // corners of the zoom region.
                float[] points = beardFrame.getEyesFloats();
                float[] p1 = new float[]{points[0], points[1]};
                float[] p2 = new float[]{points[18], points[19]};
                updateEyePoints(beardFrame.getFaceDetParentList());
                addColorlensView(beardFrame.getFaceFloats(),beardFrame.getFaceDetParentList());
                if(p1!=null)
                    zoomToRegion(p1,p2);
            }
        }
        showMainFragment(this.bodyEditorFragment);
        if (stickerView != null) {
            stickerView.refresh();
        }

        prepareSizeEdit(false);
        if (editor.getGlEvent() instanceof BeardEvent) {
            progressMode = ProgressMode.BEARD_EDIT;
            showBeardSticker();
        }

        // In preview mode the header shows the chest or abs title, and is blank for any other
        // category.
        if (isPreviewMode()) {
            String title = "";
            if (doubleListHolder != null) {
                if ("chest".equals(doubleListHolder.getType())) {
                    title = AppContext.getString2(R.string.set_chest);
                } else if ("abs".equals(doubleListHolder.getType())) {
                    title = AppContext.getString2(R.string.set_abs);
                }
            }
            showMaterialCategory(title);
        }

    }


    public void onSliderToggle(boolean open) {

        if (this.categoryFragment != null) {
            this.categoryFragment.setConfirmEnabled(open);
        }
    }


    private void hideBottomPanels() {
        this.bottomPanelLeft.setVisibility(View.INVISIBLE);
        this.bottomPanelRight.setVisibility(View.INVISIBLE);
    }


    /**
     * In preview mode the side panels stay hidden.
     */
    private void showBottomPanels() {
        if (!isPreviewMode()) {
            this.bottomPanelLeft.setVisibility(View.VISIBLE);
            this.bottomPanelRight.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Brush events keep the chosen index for later strokes, while other events apply it to the
     * color mask. The adapter must be an ColorAdapter, which only setMaterialList styles 10–12
     * install.
     */
    @Override
    public void onColorChosen(int type, int position) {
        if (editor.getGlEvent() instanceof BrushEvent) {
            brushColor = type;
            colorCircleView.setColor(type);
        } else {
            setColorMaskColor(type);
            colorCircleView.setColor(type);
        }
        this.recyclerView.getLayoutManager()
                .startSmoothScroll(((ColorAdapter) this.recyclerView.getAdapter()).scrollToPosition(position));

    }


    /**
     * Styles 10, 11 and 12 each get their own category list. Any other style clears the adapter
     * and hides the bottom bar. The bar is shown only outside preview mode.
     */
    public void setMaterialList(int style) {
        if (10 == style) {
            this.recyclerView.setAdapter(new ColorAdapter(this, ColorPalettes.neutralTones, this));
        } else if (11 == style) {
            this.recyclerView.setAdapter(new ColorAdapter(this, ColorPalettes.coolTones, this));
        } else if (12 == style) {
            this.recyclerView.setAdapter(new ColorAdapter(this, ColorPalettes.brightTones, this));
        } else {
            this.recyclerView.setAdapter(null);
            bottomLayout.setVisibility(View.INVISIBLE);
            return;
        }
        if (!isPreviewMode()) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Switches stickers into size mode and hides the editor's touch view. For eye color it also
     * brings the color-lens view to the front so it is not covered.
     */
    public void prepareSizeEdit(boolean fromUser) {
        if (currentMode == ACTION_CHEST) {
            getAnalytics().logEvent("edit_chest_size");
        } else if (currentMode == ACTION_ABS) {
            getAnalytics().logEvent("edit_abs_size");
        } else if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_size");
        } else if(currentMode ==ACTION_COLORLENS){
            getAnalytics().logEvent("edit_eye_color");
            if(colorlensView!=null){
                colorlensView.setInterrupt(false);
                colorlensView.bringToFront();
            }
        }
        this.editor.getTouchView().setVisibility(View.INVISIBLE);
        if (StickerView.mode != StickerView.Mode.SIZE) {
            StickerView.mode = StickerView.Mode.SIZE;
        }
        // Redraws only a visible sticker so the size handles appear.
        if (stickerView != null && stickerView.getVisibility() == View.VISIBLE) {
            stickerView.invalidate();
        }
    }


    public void onSizeSelected() {
        prepareSizeEdit(true);
    }


    /**
     * Reshape does nothing unless a full-screen sticker is visible.
     */
    public void onReshapeSelected() {
        if (stickerView != null && stickerView.getVisibility() == View.VISIBLE) {
            if (currentMode == ACTION_CHEST) {
                getAnalytics().logEvent("edit_chest_reshape");
            } else if (currentMode == ACTION_ABS) {
                getAnalytics().logEvent("edit_abs_reshape");
            } else if (currentMode == 7) {
                getAnalytics().logEvent("edit_tatto_reshape");
            }
            this.editor.getTouchView().setVisibility(View.INVISIBLE);
            if (StickerView.mode != StickerView.Mode.SHAPE) {
                StickerView.mode = StickerView.Mode.SHAPE;
            }

            stickerView.invalidate();
        }

    }




    public void onEraserToggled(boolean eraser) {
        // Each mode is tracked under its own event name. Mode 8 also interrupts the colour lens
        // view.
        if (currentMode == ACTION_CHEST) {
            getAnalytics().logEvent("edit_chest_eraser");
        } else if (currentMode == ACTION_ABS) {
            getAnalytics().logEvent("edit_abs_eraser");
        } else if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_eraser");
        } else if (currentMode == ACTION_COLORLENS) {
            getAnalytics().logEvent("edit_eye_color");
            if (colorlensView != null) {
                colorlensView.setInterrupt(true);
            }
        }
        // The touch view is hidden first. setupTouchDrawing then shows it again and binds a move
        // callback for the new StickerView.mode.
        editor.getTouchView().setVisibility(View.INVISIBLE);
        if (eraser) {
            // StickerView.mode is static, so the switch affects every sticker view at once.
            StickerView.mode = StickerView.Mode.ERASER;
            setupTouchDrawing();
            // The clear-mask event is created once and reused by later eraser toggles.
            if (editor.getClearMaskEvent() == null) {
                editor.setClearMaskEvent(editor.getGlRenderer().createClearEvent());

            }
        } else {
            StickerView.mode = StickerView.Mode.REERASER;
            setupTouchDrawing();
        }


        //bodySticker refresh
        if (colorlensView != null) {
            colorlensView.invalidate();
        }
        if (stickerView != null) {
            stickerView.invalidate();
        }

        if (editor.getClearMaskEvent() == null) {
            Log.e("msc", "clearMask null");
        } else {
            // The undo/redo buttons follow the colour lens event when there is one, and the
            // clear-mask event otherwise.
            UndoRedoBase redoUndoAnnouncer = colorLensEvent != null ?
                    colorLensEvent.getRedoUndoAnnouncer() :
                    editor.getClearMaskEvent().getRedoUndoAnnouncer();
            redoUndoAnnouncer.setListener(new UndoRedoBase.UndoRedoListener() {
                public void onRedoCountChanged(int i) {
                    Log.e("msc", "bodySticker redoSize = " + i);
                }

                public void onUndoCountChanged(int i) {
                    Log.e("msc", "bodySticker undoSize = " + i);
                }

                public void onCanRedoChanged(final boolean b) {
                    Log.e("msc", "canRedo = " + b);
                    // Button state is changed only on the UI thread, whatever thread the announcer
                    // calls back on.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                redoButton.setSelected(true);
                            } else {
                                redoButton.setSelected(false);
                            }
                        }
                    });
                }

                public void onCanUndoChanged(final boolean b) {
                    Log.e("msc", "canUndo = " + b);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                undoButton.setSelected(true);
                            } else {
                                undoButton.setSelected(false);
                            }
                        }
                    });
                }
            });
        }

    }


    public void onSizeClicked() {
        // This acts only on a visible active sticker. activeView is cast to FullScreenStickerView.
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_size");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_acc_size");
        }
        editor.getTouchView().setVisibility(View.INVISIBLE);
        // Size mode applies to all sticker views. The active one is redrawn to show its controls.
        if (StickerView.mode != StickerView.Mode.SIZE) {
            StickerView.mode = StickerView.Mode.SIZE;
        }
        ((FullScreenStickerView) ActiveViewHolder.activeView).invalidate();
    }


    public void onReshapeClicked() {
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_reshape");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_acc_reshape");
        }
        editor.getTouchView().setVisibility(View.INVISIBLE);
        if (StickerView.mode != StickerView.Mode.SHAPE) {
            StickerView.mode = StickerView.Mode.SHAPE;
        }
        ((FullScreenStickerView) ActiveViewHolder.activeView).invalidate();
    }


    public void setEraserMode(boolean b) {

        // Nothing happens unless a visible sticker is active. Eraser toggles from the panel go to
        // setEraserMode instead.
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_eraser");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_acc_eraser");
        }
        editor.getTouchView().setVisibility(View.INVISIBLE);
        // Eraser on creates the clear-mask event when needed. Eraser off switches to REERASER
        // after rebinding touch drawing.
        if (b) {
            StickerView.mode = StickerView.Mode.ERASER;
            setupTouchDrawing();
            if (editor.getClearMaskEvent() == null) {
                editor.setClearMaskEvent(editor.getGlRenderer().createClearEvent());

            }
        } else {
            setupTouchDrawing();
            StickerView.mode = StickerView.Mode.REERASER;
        }

        ((FullScreenStickerView) ActiveViewHolder.activeView).invalidate();

        if (editor.getClearMaskEvent() == null) {
            Log.e("msc", "clearMask null");
        } else {
            editor.getClearMaskEvent().getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                public void onRedoCountChanged(int i) {
                    Log.e("msc", "bodySticker redoSize = " + i);
                }

                public void onUndoCountChanged(int i) {
                    Log.e("msc", "bodySticker undoSize = " + i);
                }

                public void onCanRedoChanged(final boolean b) {
                    Log.e("msc", "canRedo = " + b);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                redoButton.setSelected(true);
                            } else {
                                redoButton.setSelected(false);
                            }
                        }
                    });
                }

                public void onCanUndoChanged(final boolean b) {
                    Log.e("msc", "canUndo = " + b);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                undoButton.setSelected(true);
                            } else {
                                undoButton.setSelected(false);
                            }
                        }
                    });
                }
            });
        }
    }


    public void onFlipClicked() {
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_flip");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_acc_flip");
        }
        // Flips the GL event behind the active sticker's callback. refreshRender makes the change
        // show.
        StickerEvent event = (StickerEvent) ((FullScreenStickerView) ActiveViewHolder.activeView).getStickerCallback().getGlEvent();
        event.flip();
        editor.refreshRender();
    }


    public void onDeleteClicked() {
        // The selected sticker is deleted first. Then only the top-most FullScreenStickerView left
        // in the container loses focus.
        deleteSelectedSticker();
        if (stickerContainer.getChildCount() > 0) {
            // clear the focus of the top-most sticker view
            for (int i = stickerContainer.getChildCount() - 1; i >= 0; i--) {
                View child = stickerContainer.getChildAt(i);
                if (child instanceof FullScreenStickerView) {
                    FullScreenStickerView view = (FullScreenStickerView) stickerContainer.getChildAt(i);
                    view.getStickerFocusHelper().clearFocus();
                    break;
                }
            }
            // The eraser tool is shown only when no sticker views remain.
            bottomPanel.showLayout(false);

        } else {
            bottomPanel.showLayout(true);
        }
    }


    public void addSticker(String category) {
        // Any category other than "accessories" opens the tattoo editor.
        if (category.equals("accessories")) {
            showAccessoriesEditor();
        } else {
            showTattooFragment();
        }
        if (currentMode == 7) {
            getAnalytics().logEvent("edit_tatto_add");
        } else if (currentMode == ACTION_ACCESSORIES) {
            getAnalytics().logEvent("edit_acc_add");
        }
    }


    private void prepareFaceData() {

        // faceDetectPending is cleared only once PrefsUtils reports ready. Before that, every call
        // starts another detection thread.
        if (faceDetectPending) {
            if (PrefsUtils.isFaceFileCopied()) {
                faceDetectPending = false;
            }
            // Set before the thread starts, so readers see the data as not ready until the worker
            // thread stores the new entities.
            faceDataReady = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    faceEntities = FaceDetUtils.detectFaces(faceImagePath);
                    faceDataReady = true;
                    // run the material load that waited for the face data
                    if (currentMaterial != null && imageFile != null) {
                        hideLoading();
                        MaterialsInfoEntity entity = currentMaterial;
                        File file = imageFile;
                        currentMaterial = null;
                        imageFile = null;
                        loadBeardFaces(entity, file);
                    } else if (pendingMaterial != null && pendingMaterialFile != null) {
                        hideLoading();
                        MaterialsInfoEntity entity = pendingMaterial;
                        File file = pendingMaterialFile;
                        pendingMaterial = null;
                        pendingMaterialFile = null;
                        applyFaceDetection(entity, file);
                    }
                    Log.i("main", "---log---isFaceEntityPrepared!>");
                }
            }).start();
        }
    }


    public void showRotationDegrees(float angle) {
        // Locale.US keeps "." as the decimal mark on every device. For example, 12.345 shows as
        // "12.3°".
        String str = String.format(Locale.US, "%.1f°", angle);
        angleText.setText(str);
        angleText.post(afterLoadTask);
    }


    private void setupTouchDrawing() {
        editor.getTouchView().setVisibility(View.VISIBLE);
        // The touch distance is 0.1 × GL view width / 3. A width of 1080 gives 36.
        editor.getTouchView().setDistance(0.1f * editor.getGlTextureView().getWidth() / 3f);
        editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
            private PointF lastPoint = null;

            @Override
            public void onMove(float x, float y) {
                // Touches are ignored until a clear-mask event exists, even when drawing into a
                // colour lens event.
                if (editor.getClearMaskEvent() != null) {
                    PointF touchPoint = null;
                    if (!PathSmoother.isUnset(x) && !PathSmoother.isUnset(y)) {
                        touchPoint = new PointF(x, y);
                    }
                    // An invalid coordinate drops lastPoint, so the next valid touch starts a
                    // fresh path instead of drawing a line across the gap.
                    if (touchPoint == null) {
                        lastPoint = null;
                    } else {
                        if (editor.getGlEvent() instanceof ColorLensEvent && colorLensEvent != null && colorLensEraseEvent != null) {
                            // A new path starts on the first point after a gap, or whenever either
                            // colour lens event has no current path. Otherwise both events extend
                            // from the last point.
                            if (lastPoint == null || colorLensEvent.getCurrentPath() == null || colorLensEraseEvent.getCurrentPath() == null) {
                                List<PointF> pList = new ArrayList<>();
                                pList.add(touchPoint);
                                // The second point sits 0.02 to the right of the touch, divided by
                                // the parent scale so the gap stays the same on screen. At
                                // parentScale 2 the offset is 0.01. Both events get the same value
                                // (0 in eraser mode, 1 otherwise) and the same starting list, so
                                // their paths stay in step.
                                colorLensEvent.newPath(StickerView.mode == StickerView.Mode.ERASER ? 0f : 1f, new PointF(touchPoint.x + 0.02f / editor.getTouchView().getParentScale(), touchPoint.y), pList);
                                colorLensEraseEvent.newPath(StickerView.mode != StickerView.Mode.ERASER ? 1f : 0f, new PointF(touchPoint.x + 0.02f / editor.getTouchView().getParentScale(), touchPoint.y), pList);
                            } else {
                                colorLensEvent.addPoint(lastPoint, touchPoint);
                                colorLensEraseEvent.addPoint(lastPoint, touchPoint);
                            }
                        } else {
                            if (lastPoint == null || editor.getClearMaskEvent().getCurrentPath() == null) {
                                List<PointF> pList = new ArrayList<>();
                                pList.add(touchPoint);
                                // The clear-mask path uses a wider 0.06 offset and the opposite
                                // value to the colour lens: 1 in eraser mode, 0 otherwise.
                                editor.getClearMaskEvent().newPath(2, StickerView.mode != StickerView.Mode.ERASER ? 0f : 1f, new PointF(touchPoint.x + 0.06f / editor.getTouchView().getParentScale(), touchPoint.y), pList);
                            } else {
                                editor.getClearMaskEvent().addPoint(lastPoint, touchPoint);
                            }
                        }
                        lastPoint = touchPoint;

                    }

                }


            }

            public void onRelease(float x, float y) {
            }
        });
    }



    /**
     * Without points, the sticker is sized from the bitmap.
     */
    private boolean addGuideStickerAuto(int assetIndex, Bitmap bitmap, int targetStickerType) {
        return addGuideSticker(assetIndex, bitmap, targetStickerType, null);
    }


    private boolean addGuideSticker(int assetIndex, Bitmap bitmap, int targetStickerType, float[] pointArray) {
        boolean ret = false;
        // A null bitmap adds nothing and returns false.
        if (bitmap != null) {
            // New stickers start in preview mode.
            StickerView.mode = StickerView.Mode.PREVIEW;

            stickerView = new FullScreenStickerView(MainActivity.this);
            // Sticker type 4 uses size ratio 1. All other types use 2.
            if (targetStickerType == 4) {
                stickerView.setSizeRatio(1f);
            } else {
                stickerView.setSizeRatio(2f);
            }
            // The frame ratio must be set before prepare.
            stickerView.setContentFrameRatio((float) ratioLayout.getRatio());
            stickerView.prepare();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The container is made visible before the sticker is added, so the first sticker is
            // shown.
            stickerContainer.setVisibility(View.VISIBLE);
            stickerContainer.addView(stickerView, lp);

            if (pointArray != null) {
                // points that span a real distance place the sticker, others are taken as they are
                if (Math.abs(Math.hypot((pointArray[0] - pointArray[6]), pointArray[1] - pointArray[7])) > 5) {
                    stickerView.setStickerPoint(pointArray);
                } else {
                    stickerView.setPointArray(pointArray);
                }
            } else {
                stickerView.setAspectRatio(bitmap.getWidth(), bitmap.getHeight());
            }

            // The GL event is built from the view's point array after placement, so it starts
            // where the view draws the sticker.
            final StickerEvent sticker = editor.getGlRenderer().createStickerEvent(stickerView.getPointArray(), targetStickerType, assetIndex);
            // This becomes the editor's current event, the one that the update callback and the
            // alpha bar act on.
            editor.setGlEvent(sticker);
            sticker.setGuideId(assetIndex);
            sticker.setGuide(true);

            stickerView.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                                                     public void onPointsChanged(float[] xy) {
                                                         // Positions reach the renderer only while the
                                                         // current event is a StickerEvent. They are scaled
                                                         // by the content frame size.
                                                         if (editor.getGlEvent() != null && editor.getGlEvent() instanceof StickerEvent) {
                                                             ((StickerEvent) editor.getGlEvent()).update(xy, stickerView.getContentFrame().width(), stickerView.getContentFrame().height());
                                                         }
                                                     }

                                                     public GlQueneEvent getGlEvent() {
                                                         return sticker;
                                                     }
                                                 }
            );
            // Each new sticker replaces the alpha listener. Progress is divided by 100, so 75
            // gives alpha 0.75.
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (editor.getGlEvent() != null) {
                        ((StickerEvent) editor.getGlEvent()).setAlpha(progress / 100f);
                        editor.refreshRender();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ret = true;
        }
        return ret;
    }


    private void showHomeMenu() {
        // The home menu is never shown in preview mode. Showing it turns filterTitleShown off.
        if (!isPreviewMode()) {
            if (mainFragment == null) {
                mainFragment = new BottomBarFragment();
                Bundle args = new Bundle();
                args.putInt("start_type", getIntent().getIntExtra("start_type", 0));
                mainFragment.setArguments(args);
            }
            showBottomBarFragment(mainFragment);
            filterTitleShown = false;
            showBottomPanels();
        }
    }


    private void showPanelFragment() {
        if (optionFragment == null) {
            optionFragment = new PreviewGuideFragment();
        }
        showBottomBarFragment(optionFragment);
    }


    private void showMaterialCategory(String category) {
        if (categoryFragment == null) {
            categoryFragment = new BottomButtonFragment();
        }
        // Only "accessories" and "tattoo" are translated. Any other category is used as the title
        // verbatim.
        switch (category) {
            case "accessories":
                category = getResources().getString(R.string.accessories);
                break;
            case "tattoo":
                category = getResources().getString(R.string.tattoo);
                break;
        }
        categoryFragment.setTitle(category);
        categoryFragment.setHelpVisible(true);
        showBottomBarFragment(categoryFragment);
    }


    /**
     * Same as showMaterialCategory, but the caller decides whether back is visible.
     */
    private void showMaterialCategoryWithState(String category, boolean isBackVisible) {
        if (categoryFragment == null) {
            categoryFragment = new BottomButtonFragment();
        }
        switch (category) {
            case "accessories":
                category = getResources().getString(R.string.accessories);
                break;
            case "tattoo":
                category = getResources().getString(R.string.tattoo);
                break;
        }
        categoryFragment.setTitle(category);
        // The plain variant always shows back. Here it follows isBackVisible.
        categoryFragment.setHelpVisible(isBackVisible);
        showBottomBarFragment(categoryFragment);
    }


    private void showEditFragment() {
        if (editFragment == null) {
            editFragment = new BodyFragment();
        }
        showMainFragment(editFragment);
    }


    public void onLocalMaterialSelected(LocalMaterialInfoEntity entity, String category) {
        // Stored before loading, so getLocalMaterial returns this entity while the load runs.
        localMaterialInfo = entity;
        loadLocalMaterial(category, entity);
    }


    public LocalMaterialInfoEntity getLocalMaterial() {
        return localMaterialInfo;
    }


    public void onPageRefresh() {
        // Refreshing materials reopens the editor.
        openEditor();
    }



    private void showChestEditor() {
        // Preview mode sets currentMode and builds a new list fragment on every call.
        if (isPreviewMode()) {
            currentMode = ACTION_CHEST;
            doubleListHolder = DetailListFragment.newInstance("chest");
            showMainFragment(doubleListHolder);
            showPanelFragment();
        } else {
            // Outside preview mode, the chest list is created once and shows loading only then.
            // Later visits call refresh.
            if (chestFragment == null) {
                showLoading();
                chestFragment = new MaterialsListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "chest");
                chestFragment.setArguments(bundle);
            } else {
                chestFragment.refreshAdapter();
            }
            favouriteButton.setVisibility(View.VISIBLE);
            doubleListVisible = true;
            alphaSeekBar.setVisibility(View.VISIBLE);
            showMainFragment(chestFragment);
        }
    }


    private void showAbsEditor() {
        if (isPreviewMode()) {
            currentMode = ACTION_ABS;
            doubleListHolder = DetailListFragment.newInstance("abs");
            showMainFragment(doubleListHolder);
            showPanelFragment();
        } else {
            // Unlike chest, abs shows loading on every visit, including refreshes.
            showLoading();
            if (absFragment == null) {
                absFragment = new MaterialsListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "abs");
                absFragment.setArguments(bundle);
            } else {
                absFragment.refreshAdapter();
            }
            favouriteButton.setVisibility(View.VISIBLE);
            doubleListVisible = true;
            alphaSeekBar.setVisibility(View.VISIBLE);
            showMainFragment(absFragment);
        }
    }



    private void showFilterList() {
        if (doubleListFragment == null) {
            doubleListFragment = new FilterFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "filter");
            doubleListFragment.setArguments(bundle);
        }
        showMainFragment(doubleListFragment);
    }



    private void showStringPicker(int stringId) {
        // Leaving a double list for the picker clears doubleListVisible.
        if (currentFragment instanceof MaterialsListFragment) {
            doubleListVisible = false;
        }
        // Arguments are set only when the fragment is created. Later ids go through setStringId.
        if (stringFragment == null) {
            stringFragment = new DescriptionFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("stringId", stringId);
            stringFragment.setArguments(bundle);
        } else {
            stringFragment.setDescriptionId(stringId);
        }
        showMainFragment(stringFragment);
    }




    /**
     * The listener is cleared before the bar is hidden, so a stale adjustment or brush listener
     * cannot keep writing values.
     */
    private void restoreToolPanel() {
        alphaSeekBar.setOnSeekBarChangeListener(null);
        alphaSeekBar.setVisibility(View.INVISIBLE);
        // Pages 1 to 4 rebuild their panel. A null mainFragment counts as page 1, and any other
        // page rebuilds nothing. restoreMainPanel runs in every case.
        switch (mainFragment != null ? mainFragment.getTab() : 1) {
            case 1:
                showEditFragment();
                break;
            case 2:
                openSecondaryPanel();
                break;
            case 3:
                showFilterList();
                break;
            case 4:
                showMainFragment(new EditorMenuFragment());
                break;
            default:
                break;
        }
        showHomeMenu();
    }


    public void refreshPanels() {
        // Progress mode is left before the editor is reset.
        exitProgressMode(true);
        resetEditor();
    }


    // 引导视频
    public void onHelpClick() {
        // The selected title is compared with localized strings, so a title that matches none of
        // them, or a missing category fragment, opens no course.
        String courseNumber = null;
        if (categoryFragment != null) {
            String selectTxt = categoryFragment.getTitle();
            if (AppContext.getString2(R.string.set_chest).equals(selectTxt)) {
                courseNumber = "001";
            } else if (AppContext.getString2(R.string.set_abs).equals(selectTxt)) {
                courseNumber = "002";
            } else if (AppContext.getString2(R.string.muscles).equals(selectTxt)) {
                courseNumber = "006";
            } else if (AppContext.getString2(R.string.slim).equals(selectTxt)) {
                courseNumber = "005";
            } else if (AppContext.getString2(R.string.skin_color).equals(selectTxt)) {
                courseNumber = "008";
            } else if (AppContext.getString2(R.string.height).equals(selectTxt)) {
                courseNumber = "007";
            } else if (AppContext.getString2(R.string.beard).equals(selectTxt)) {
                courseNumber = "010";
            } else if (AppContext.getString2(R.string.hair).equals(selectTxt)) {
                courseNumber = "015";
            } else if (AppContext.getString2(R.string.cleaner).equals(selectTxt)) {
                courseNumber = "012";
            } else if (AppContext.getString2(R.string.beauty).equals(selectTxt)) {
                courseNumber = "011";
            } else if (AppContext.getString2(R.string.hair_color).equals(selectTxt)) {
                courseNumber = "013";
            } else if (AppContext.getString2(R.string.tattoo).equals(selectTxt)) {
                courseNumber = "009";
            } else if (AppContext.getString2(R.string.accessories).equals(selectTxt)) {
                courseNumber = "009";
            }
        }
        if (!TextUtils.isEmpty(courseNumber)) {
            // The course position passed on is one less than what CourseIndex returns for the
            // number.
            VideoCourseActivity.start(this, CourseIndex.indexOf(courseNumber) - 1);
        }
    }


    @Override
    public void showExposurePanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            getAnalytics().logEvent("edit_adjust_exposure");
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            // alphaSeekBar is shared, so this replaces any earlier listener, and only the most
            // recently opened adjustment receives changes.
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The stored parameter is progress divided by the bar's max, and the restore
                    // below multiplies by max and rounds. The two must stay inverse, or reopening
                    // an adjustment moves its value.
                    float fPro = (float) progress / seekBar.getMax();
                    // Slot 0 holds exposure. The other adjust methods write slots 1 to 7
                    // (contrast, saturation, sharpness, hue, highlights, shadows, vignette), so
                    // the index must match the method.
                    adjustToken.getCurrentParams()[0] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // The restore runs after the listener is attached, so if the position changes, the
            // listener writes the rounded value back and refreshes the preview.
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[0] * alphaSeekBar.getMax()));
        } else {
            // 不应该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showContrastPanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_contrast");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[1] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[1] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showSaturationPanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_saturation");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[2] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[2] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showSharpnessPanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_sharpness");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[3] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[3] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showHuePanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_hue");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[4] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[4] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showHighlightsPanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_high");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[5] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[5] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showShadowsPanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_shadows");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[6] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[6] * alphaSeekBar.getMax()));
        } else {
            // 不该走到这里
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    @Override
    public void showVignettePanel() {
        if (editor.getGlRenderer().getEditingEvent() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getGlRenderer().getEditingEvent();
            getAnalytics().logEvent("edit_adjust_vignette");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[7] = fPro;

                    editor.refreshRender();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setProgress(Math.round(adjustToken.getCurrentParams()[7] * alphaSeekBar.getMax()));
        } else {
            if (ManlyApplication.isDebugMode()) throw new RuntimeException("adjust logic error");
        }
    }


    // 调整子面板
    public void showAdjustPanel() {
        showMainFragment(new AdjustFragment());
    }


    @Override
    public void openAdjust() {
        // Each tab opener first clears the previous edit state, so only one tool's token and panel
        // are active at a time.
        resetEditState();
        getAnalytics().logEvent("edit_adjust");
        // The adjust token is pushed before the panel, whose first tab (exposure) edits it.
        editor.getGlRenderer().setEditingEvent(new PartAdjustToken(editor.getGlRenderer()));
        showAdjustPanel();
        showMaterialCategoryWithState(AppContext.getString2(R.string.tab_adjust), false);
    }


    public void applyShadowFilter() {
        Bitmap lut = null;
        try (InputStream in = getAssets().open("shadow_enhance_lut.jpg")) {
            lut = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A new shadow filter is pushed only when the current token is not already one. Repeated
        // calls keep the existing token, and the filter is identified by the hash of "shadow" on
        // both sides of this check.
        if (!(editor.getGlRenderer().getEditingEvent() instanceof FilterToken) || ((FilterToken) editor.getGlRenderer().getEditingEvent()).getCurrentFilter() != "shadow".hashCode()) {
            // The current token is finished before the new one is pushed, so its edits are kept
            // below the filter.
            editor.getGlRenderer().commitEditing();
            editor.getGlRenderer().setEditingEvent(editor.getGlRenderer().createFilter("shadow".hashCode(), 0.5f));
        }
    }


    // 笔刷子面板
    @Override
    public void openBrush() {
        resetEditState();
        getAnalytics().logEvent("edit_brush");
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (!b) {
                    // Maps the bar position to an offset from 0.02 to 0.08, with 0.05 at the
                    // midpoint. Only programmatic changes are applied here, so a drag is applied
                    // once, when the user releases the bar.
                    brushOffset = ((float) seekBar.getProgress() / (float) seekBar.getMax() - 0.5f)
                            * 0.06f + 0.05f;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushOffset = ((float) seekBar.getProgress() / (float) seekBar.getMax() - 0.5f)
                        * 0.06f + 0.05f;
            }
        });
        // The listener is attached before this reset, so the setProgress to half of max goes
        // through the non-user branch and puts brushOffset back at 0.05.
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0.0f);
        alphaSeekBar.setProgress(alphaSeekBar.getMax() / 2);
        showMaterialCategoryWithState(AppContext.getString2(R.string.tab_brush), false);
        // The selection is cleared before the brush token is pushed.
        editor.getGlRenderer().clearMask();
        showMainFragment(new BrushFragment());
        editor.setGlEvent(editor.getGlRenderer().createBrushEvent());
        // The brush strokes come from the touch view.
        editor.showTouchView();
    }


    // 焦点子面板
    @Override
    public void openFocus() {
        resetEditState();
        getAnalytics().logEvent("edit_focus");
        // Zooming is turned off while the focus view is shown.
        zoomLayout.setCanZoom(false);
        addFocusView();
        showMainFragment(new FocusFragment());
        showMaterialCategoryWithState(AppContext.getString2(R.string.tab_focus), false);
    }


    @Override
    public void setCropMode(CropView.CropMode mode) {
        if (cropView != null) {
            cropView.setCropMode(mode);
        }
    }


    @Override
    public CropView.CropMode getCropMode() {
        // FREE is reported until a crop view exists, and setCropMode ignores calls made before
        // then.
        return cropView == null ? CropView.CropMode.FREE : cropView.getCropMode();
    }


    // 裁剪子面板
    @Override
    public void openCrop() {
        resetEditState();
        getAnalytics().logEvent("edit_crop");
        // The main content is hidden and geometry editing is switched on before the crop view is
        // shown over the image.
        contentLayout.setVisibility(View.INVISIBLE);
        editor.getGlRenderer().setGeometryEditing(true);

        // The crop view is created once and shared by the crop and rotate tabs. Later openings
        // only show it again.
        if (cropView == null) {
            cropView = new CropView(this);
            ratioLayout.addView(cropView);
        }

        // The content ratio comes from the pipeline's current geometry. It is set before the
        // rotate/crop token is pushed, which starts at the current degree with the full rect
        // {0,0,1,1}.
        this.setContentRatio(editor.getGlRenderer().getLayoutHelper().getViewRatio());
        editor.getGlRenderer().setEditingEvent(editor.getGlRenderer().createRotateCropToken(editor.getGlRenderer().getLayoutHelper().getDegree(), new float[]{0f, 0f, 1f, 1f}));

        cropView.setVisibility(View.VISIBLE);
        cropView.setLastCropRect(editor.getGlRenderer().getLayoutHelper().getClipRect());
        // Cropping is enabled only in this tab. The rotate tab shows the same view with cropping
        // turned off.
        cropView.setCropEnabled(true);
        // The background is black with alpha 0x90, so the zoom layout is dimmed around the crop
        // view.
        zoomLayout.setBackgroundColor(0x90000000);
        showMaterialCategoryWithState(AppContext.getString2(R.string.tab_crop), false);
        showMainFragment(new CropFragment());
    }


    @Override
    public void onRotationChanged(float degree) {
        showRotationDegrees(degree);
        RCToken token = editor.getGlRenderer().findEvent(RCToken.class);
        if (token != null) {
            float preDegree = token.getAfterDegree();
            // Adding 405 moves the quadrant boundaries to 45° past each right angle, so 0° gives
            // 4, 44° gives 4, 45° gives 5 and -45° gives 4. Odd and even quadrants differ in
            // orientation, so a change in parity means the image swapped between wide and tall.
            int preQ = quadrant(preDegree);
            int curQ = quadrant(degree);
            boolean dirty = preQ % 2 != curQ % 2;   // 切换了横向或竖向
            // The previous degree was read before this update, because both the quadrant test and
            // the jump test need it.
            token.setAfterDegree(degree);
            if (dirty) {
                this.setContentRatio(token.getXYHelper(editor.getGlRenderer().getImageWidth(), editor.getGlRenderer().getImageHeight()).getViewRatio());
            }

            // A jump of 135° to 180° can keep the same parity, for example 0° to 180° gives
            // quadrants 4 and 6. The crop rect still has to be turned in that case, so it is
            // recomputed as well.
            if (dirty
                    || (Math.abs(degree - preDegree) <= 180 && Math.abs(degree - preDegree) >= 135)) {
                cropView.setLastCropRect(computeCropRect(curQ));
            }
            // The preview refreshes on every degree change, including when the ratio and crop rect
            // stay the same.
            editor.refreshRender();

        }
    }


    /**
     * Rotates the pipeline's normalized crop rect about the centre (0.5, 0.5) from its own
     * quadrant to quadrant qs. For quarter turns, mapRect's bounding box is exact: (0, 0, 0.5, 1)
     * turned once becomes (0, 0, 1, 0.5), and the same quadrant returns it unchanged.
     */
    protected RectF computeCropRect(int qs) {
        Matrix matrix = new Matrix();
        matrix.setRotate((qs - quadrant(editor.getGlRenderer().getLayoutHelper().getDegree())) * 90, 0.5f, 0.5f);
        RectF cropRect = new RectF(editor.getGlRenderer().getLayoutHelper().getClipRect());
        matrix.mapRect(cropRect);
        return cropRect;
    }


    /**
     * The quadrant of a degree, its boundaries 45° past each right angle (see onRotationChanged).
     */
    private static int quadrant(float degree) {
        return (int) Math.floor((degree + 405) / 90);
    }


    @Override
    public void onFlip() {
        RCToken token = editor.getGlRenderer().findEvent(RCToken.class);
        boolean vFlip = !token.getXYHelper(editor.getGlRenderer().getImageWidth(), editor.getGlRenderer().getImageHeight()).isMirrored();
        // The swapped x edges {1,0,0,1} mark the mirrored state and {0,0,1,1} the plain one. Each
        // call switches to whichever state the helper does not currently report.
        token.setAfterRect(vFlip ? new float[]{1f, 0f, 0f, 1f} : new float[]{0f, 0f, 1f, 1f});
        editor.refreshRender();
    }


    @Override
    public float getRotation() {
        RCToken token = editor.getGlRenderer().findEvent(RCToken.class);
        // Returns 0 when the pipeline has no rotate/crop token.
        return token == null ? 0 : token.getAfterDegree();
    }


    // 旋转子面板
    @Override
    public void openRotate() {
        resetEditState();
        getAnalytics().logEvent("edit_rotate");
        contentLayout.setVisibility(View.INVISIBLE);
        editor.getGlRenderer().setGeometryEditing(true);

        if (cropView == null) {
            cropView = new CropView(this);
            ratioLayout.addView(cropView);
        }

        this.setContentRatio(editor.getGlRenderer().getLayoutHelper().getViewRatio());
        editor.getGlRenderer().setEditingEvent(editor.getGlRenderer().createRotateCropToken(editor.getGlRenderer().getLayoutHelper().getDegree(), new float[]{0f, 0f, 1f, 1f}));

        cropView.setVisibility(View.VISIBLE);
        cropView.setLastCropRect(editor.getGlRenderer().getLayoutHelper().getClipRect());
        cropView.setCropEnabled(false);
        zoomLayout.setBackgroundColor(0x90000000);
        showMaterialCategoryWithState(AppContext.getString2(R.string.tab_rotate), false);
        showMainFragment(new RotateFragment());
    }


    // 覆层列表
    @Override
    public void openOverlay() {
        openOverlayFragment();
    }


    private void openOverlayFragment() {
        // The overlay fragment is created once with type "Overlay" in its arguments. Later
        // openings reuse it and only reload its contents.
        if (overlayListFragment == null) {
            overlayListFragment = new MaterialsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "Overlay");
            overlayListFragment.setArguments(bundle);
        } else {
            overlayListFragment.retryLoad();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        doubleListVisible = true;
        showMaterialCategory(getResources().getString(R.string.tab_overlay));
        // currentMode is set before the fragment is shown.
        currentMode = 7;
        showMainFragment(overlayListFragment);
    }


    public void onTabOneSelected() {
        // Tab selection counts as user interaction and resets the edit state before the panel
        // changes.
        userInteracted = true;
        resetEditState();
        showEditFragment();
    }


    public void onTabTwoSelected() {
        // 打开子面板
        userInteracted = true;
        resetEditState();
        openSecondaryPanel();
    }


    private void openSecondaryPanel() {
        showMainFragment(new FaceFragment());
    }




    /**
     * Builds one 24-float array per face: x,y pairs of landmarks 36–41, then of landmarks 42–47.
     * Faces whose parent list does not hold exactly 68 points are skipped, so the result can be
     * shorter than faceEntities and its indices need not match. A null or empty faceEntities gives
     * an empty list.
     */
    private List<float[]> collectEyePoints() {
        List<float[]> floats = new ArrayList<>();
        if (faceEntities != null && !faceEntities.isEmpty()) {
            for (int i = 0; i < faceEntities.size(); i++) {
                FaceDetEntity faceEntity = faceEntities.get(i);
                List<PointF> parentList = faceEntity.getFaceDetParentList();
                if (parentList.size() == 68) {
                    PointF le0 = parentList.get(36);
                    PointF le1 = parentList.get(37);
                    PointF le2 = parentList.get(38);
                    PointF le3 = parentList.get(39);

                    PointF le4 = parentList.get(40);
                    PointF le5 = parentList.get(41);
                    PointF re0 = parentList.get(42);
                    PointF re1 = parentList.get(43);
                    PointF re2 = parentList.get(44);
                    PointF re3 = parentList.get(45);
                    PointF re4 = parentList.get(46);
                    PointF re5 = parentList.get(47);
                    float[] array = new float[]{
                            le0.x, le0.y,
                            le1.x, le1.y,
                            le2.x, le2.y,
                            le3.x, le3.y,
                            le4.x, le4.y,
                            le5.x, le5.y,

                            re0.x, re0.y,
                            re1.x, re1.y,
                            re2.x, re2.y,
                            re3.x, re3.y,
                            re4.x, re4.y,
                            re5.x, re5.y};
                    floats.add(array);
                }
            }
        }
        return floats;
    }



    /**
     * Loads the file on a background thread, capped by the 1000×1000 arguments, and continues on
     * the UI thread. If the bitmap comes back null, nothing further happens and no UI change is
     * made.
     */
    private void applyFaceDetection(final MaterialsInfoEntity material, final File file) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned id is the handle later passed to createEvent, createEraseEvent and
                // replace.
                final int id = bitmapProvider.addUri(Uri.fromFile(file));
                final Bitmap bitmap = bitmapProvider.getBitmap(id);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (faceEntities != null && !faceEntities.isEmpty()) {
                                imageWidth = bitmap.getWidth();
                                imageHeight = bitmap.getHeight();

                                //初始化人脸列表信息
                                FaceDetEntity entity;
                                if (faceEntities != null && !faceEntities.isEmpty()) {

                                    // A repeat call while a colour lens event is already current
                                    // keeps the face the user has on screen. The points come from
                                    // colorlensView if it exists, else from beardFrame, and the
                                    // fresh detection result is not used.
                                    if (editor.getGlEvent() instanceof ColorLensEvent && (beardFrame != null || colorlensView != null) && faceBoundToFrame) {
                                        float[] floats;
                                        ArrayList<PointF> faceDetParentList;
                                        if (colorlensView != null) {
                                            floats = colorlensView.getFaceFloats();
                                            faceDetParentList = colorlensView.getFaceDetParentList();
                                        } else {
                                            floats = beardFrame.getFaceFloats();
                                            faceDetParentList = beardFrame.getFaceDetParentList();
                                        }
                                        // A new entity wraps the view's current floats and parent
                                        // list. The two remaining constructor slots stay null.
                                        entity = new FaceDetEntity(null, floats, null, faceDetParentList);

                                    } else {
                                        // First binding: face 0 of the detection result is pushed
                                        // into whichever views exist. Later calls with a
                                        // ColorLensEvent current take the branch above instead.
                                        faceBoundToFrame = true;
                                        entity = faceEntities.get(0);
                                        if (beardFrame != null) {
                                            beardFrame.setFaceFloats(entity.getFloats());
                                            beardFrame.setFaceDetParentList(entity.getFaceDetParentList());
                                        }
                                        if (colorlensView != null) {
                                            colorlensView.setFaceFloats(entity.getFloats());
                                            colorlensView.setFaceDetParentList(entity.getFaceDetParentList());
                                        }

                                    }

                                } else {
                                    faceBoundToFrame = false;
                                    float offset = (float) (0.1366279125213623 * ratioLayout.getRatio());
                                    float[] floats = new float[]{0.25f, 0.5f - offset,
                                            0.25f, 0.5f + offset,
                                            0.75f, 0.5f - offset,
                                            0.75f, offset + 0.5f};
                                    floats = editor.getGlRenderer().getLayoutHelper().transform(floats);
                                    entity = new FaceDetEntity(null, floats, null, null);
                                    pointArray = new float[]{
                                            0.1f, 0.3f, 0.2f, 0.25f, 0.3f, 0.25f,
                                            0.4f, 0.3f, 0.3f, 0.35f, 0.2f, 0.35f,
                                            0.6f, 0.3f, 0.7f, 0.25f, 0.8f, 0.25f,
                                            0.9f, 0.3f, 0.8f, 0.35f, 0.7f, 0.35f};
                                    leftEyeCenter = new float[]{0.25f, 0.3f};
                                    rightEyeCenter = new float[]{0.75f, 0.3f};
                                }
                                if (faceEntities != null && !faceEntities.isEmpty()) {
                                    if (entity.getFaceDetParentList() != null && entity.getFaceDetParentList().size() == 68) {
                                        ArrayList<PointF> parentList = entity.getFaceDetParentList();
                                        updateEyePoints(parentList);
                                    }
                                }

                                // Re-entry path: both existing events take the new bitmap id and
                                // size first. Then every BeardFrameView child has its face
                                // re-applied and its display bounds reset from the events' current
                                // LTRB array. Finally the entity chosen above is applied.
                                if (editor.getGlEvent() instanceof ColorLensEvent && colorLensEvent != null && colorLensEraseEvent != null) {
                                    colorLensEvent.replace(id, imageWidth, imageHeight);
                                    colorLensEraseEvent.replace(id, imageWidth, imageHeight);
                                    for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                                        if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                                            float[] floats = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceFloats();
                                            ArrayList<PointF> faceDetParentList = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceDetParentList();
                                            FaceDetEntity entity1 = new FaceDetEntity(null, floats, null, faceDetParentList);
                                            applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity1, imageWidth, imageHeight);
                                            ((BeardFrameView) ratioLayout.getChildAt(i)).setScaledPoints(ratioLayout.getWidth(), ratioLayout.getHeight(), colorLensEvent.getLTRBArray());

                                        }
                                    }

                                    applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity, imageWidth, imageHeight);
                                    editor.refreshRender();
                                    frameLayout.setVisibility(View.GONE);
                                    if (colorlensView != null) {
                                        colorlensView.notifyPointsChanged();
                                    } else {
                                        if (ActiveViewHolder.activeView instanceof BeardFrameView) {
                                            ((BeardFrameView) ActiveViewHolder.activeView).notifyChanged();
                                        }
                                    }
                                } else {
                                    updateEyePoints(entity.getFaceDetParentList());
                                    float[] floats = entity.getFloats();
                                    // Each event gets its own list from collectEyePoints and its
                                    // own buffer made from the same floats.
                                    final ColorLensEvent colorLensEvent = new ColorLensEvent(editor.getGlRenderer(), collectEyePoints(), id, imageWidth, imageHeight, MyGl.flipYCoords(floats));
                                    final ColorLensEvent colorLensEraseEvent = new ColorLensEvent(editor.getGlRenderer(), collectEyePoints(), id, imageWidth, imageHeight, MyGl.flipYCoords(floats));
                                    // The fields must be set before addColorlensView below, which
                                    // does nothing while either event field is null. The seek bar
                                    // listener also reads these fields, not the locals.
                                    MainActivity.this.colorLensEvent = colorLensEvent;
                                    MainActivity.this.colorLensEraseEvent = colorLensEraseEvent;
                                    // Both the paint and the erase announcer drive the same two
                                    // buttons, so the state reported last wins. The button changes
                                    // are posted to the UI thread, so these callbacks need not
                                    // arrive on it.
                                    if (colorLensEvent.getRedoUndoAnnouncer() != null) {
                                        colorLensEvent.getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                                            public void onRedoCountChanged(int size) {
                                                Log.e("msc", "redo size = " + size);
                                            }

                                            public void onUndoCountChanged(int size) {
                                                Log.e("msc", "undo size = " + size);
                                            }

                                            public void onCanRedoChanged(final boolean can) {
                                                Log.e("msc", "canRedo = " + can);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (can) {
                                                            redoButton.setSelected(true);
                                                        } else {
                                                            redoButton.setSelected(false);

                                                        }
                                                    }
                                                });
                                            }

                                            public void onCanUndoChanged(final boolean can) {
                                                Log.e("msc", "canUndo = " + can);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (can) {
                                                            undoButton.setSelected(true);
                                                        } else {
                                                            undoButton.setSelected(false);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    if (colorLensEraseEvent.getRedoUndoAnnouncer() != null) {
                                        colorLensEraseEvent.getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                                            public void onRedoCountChanged(int size) {
                                                Log.e("msc", "redo size = " + size);
                                            }

                                            public void onUndoCountChanged(int size) {
                                                Log.e("msc", "undo size = " + size);
                                            }

                                            public void onCanRedoChanged(final boolean can) {
                                                Log.e("msc", "canRedo = " + can);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (can) {
                                                            redoButton.setSelected(true);
                                                        } else {
                                                            redoButton.setSelected(false);

                                                        }
                                                    }
                                                });
                                            }

                                            public void onCanUndoChanged(final boolean can) {
                                                Log.e("msc", "canUndo = " + can);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (can) {
                                                            undoButton.setSelected(true);
                                                        } else {
                                                            undoButton.setSelected(false);
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                    }
                                    // With more than one face, every face is applied to the same
                                    // pair of events and gets its own full-size BeardFrameView
                                    // stacked in ratioLayout. With one face, a single
                                    // ColorlensView is used instead.
                                    if (faceEntities != null && faceEntities.size() > 1) {
                                        for (int i = 0; i < faceEntities.size(); i++) {
                                            final FaceDetEntity detEntity = faceEntities.get(i);
                                            applyColorLensFace(colorLensEvent, colorLensEraseEvent, detEntity, imageWidth, imageHeight);
                                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                            final BeardFrameView view = new BeardFrameView(MainActivity.this);
                                            // Tapping a frame makes it the target of beardFrame.
                                            view.setOnBeardClickListener(new BeardFrameView.OnBeardClickListener() {
                                                @Override
                                                public void onBeardClick(float[] floats) {
                                                    beardFrame = view;

                                                }
                                            });
                                            view.setColorlensCallback(new ColorlensView.ColorlensCallback() {
                                                public void onEyePointsChanged(boolean warpToCorners, float[] floats) {
                                                    // only the focused face receives strokes
                                                    if (ActiveViewHolder.activeView == view) {
                                                        if (warpToCorners) {
                                                            colorLensEvent.warpToCorners(flipFaceFloatsY(floats));
                                                        } else {
                                                            colorLensEraseEvent.warpToCorners(flipFaceFloatsY(floats));
                                                        }
                                                    }
                                                }
                                            });
                                            view.setNeedAct(false);
                                            // pointArray, leftEyeCenter and rightEyeCenter are
                                            // shared fields that setEyesData reads on the next
                                            // line. updateEyePoints is called for this face right
                                            // before, so each view gets whatever those fields hold
                                            // at this point.
                                            updateEyePoints(detEntity.getFaceDetParentList());
                                            view.setEyesData(pointArray, leftEyeCenter, rightEyeCenter);
                                            view.setScaledPoints(ratioLayout.getWidth(), ratioLayout.getHeight(), colorLensEvent.getLTRBArray());
                                            view.setFaceFloats(detEntity.getFloats());
                                            view.setFaceDetList(detEntity.getFaceDetList());
                                            view.setFaceDetParentList(detEntity.getFaceDetParentList());
                                            // Face 0 starts as beardFrame with its focus cleared.
                                            // Until a frame holds focus, the stroke callback above
                                            // passes nothing to the events.
                                            if (i == 0) {
                                                view.getStickerFocusHelper().clearFocus();
                                                beardFrame = view;

                                            }
                                            ratioLayout.addView(view, params);
                                        }
                                    } else {
                                        applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity, imageWidth, imageHeight);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        float[] leftEyePoint = null, rightEyePoint = null;

                                        // If any precondition of addColorlensView fails, no view
                                        // is added, colorlensView keeps its earlier value and the
                                        // zoom below may be skipped.
                                        addColorlensView(entity.getFloats(), entity.getFaceDetParentList());
                                        if (colorlensView != null) {
                                            // Points 0 and 9 of the view's eye floats, at indices
                                            // 0–1 and 18–19, serve as the two zoom anchors. The
                                            // array therefore needs at least 20 entries.
                                            float[] eyesFloats = colorlensView.getEyesFloats();
                                            leftEyePoint = new float[]{eyesFloats[0], eyesFloats[1]};
                                            rightEyePoint = new float[]{eyesFloats[18], eyesFloats[19]};
                                        }
                                        if (leftEyePoint != null)
                                            zoomToRegion(leftEyePoint, rightEyePoint);
                                    }
                                    addTag(material.type);
                                    applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity, imageWidth, imageHeight);
                                    // Only the first-time path makes the new event current. The
                                    // re-entry path above keeps whatever event the editor already
                                    // has.
                                    editor.setGlEvent(colorLensEvent);
                                    editor.refreshRender();
                                    frameLayout.setVisibility(View.GONE);
                                }
                            } else if (!faceDataReady) {
                                prepareFaceData();
                                showLoading();
                            } else {
                                showNoFaceNotice();
                            }
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * Does nothing unless both events, the face floats, the landmark list, pointArray and both eye
     * centres are all set.
     */
    private void addColorlensView(float[] floats, ArrayList<PointF> faceDetList) {
        if (colorLensEraseEvent != null && colorLensEvent != null && floats != null && faceDetList != null && pointArray != null && leftEyeCenter != null &&
                rightEyeCenter != null) {
            colorlensView = new ColorlensView(this);
            colorlensView.setFaceFloats(floats);
            colorlensView.setFaceDetParentList(faceDetList);
            // The split line is the mean of pointArray[6] and pointArray[12], the x values of its
            // 4th and 7th pairs. With 0.4 and 0.6 there it sits at 0.5.
            colorlensView.setSplitLine((pointArray[6] + pointArray[12]) / 2);
            colorlensView.setColorlensCallback(new ColorlensView.ColorlensCallback() {
                public void onEyePointsChanged(boolean warpToCorners, float[] floats) {
                    if (warpToCorners) {
                        colorLensEvent.warpToCorners(flipFaceFloatsY(floats));
                    } else {
                        colorLensEraseEvent.warpToCorners(flipFaceFloatsY(floats));
                    }
                }
            });
            // The view gets its own copy of pointArray, so a later in-place change to the field's
            // array does not reach it. leftEyeCenter and rightEyeCenter are passed without a copy.
            colorlensView.setEyesFloats(pointArray.clone(), leftEyeCenter, rightEyeCenter);
            // When a beard frame is in focus, its eye point arrays carry over to the new view.
            if (beardFrame != null) {
                colorlensView.setLeftEyePointArray(beardFrame.getLeftEyePointArray());
                colorlensView.setRightEyePointArray(beardFrame.getRightEyePointArray());
            }

            ratioLayout.addView(colorlensView);
            // editMode is static, so this switches every StickerView, not just this one.
            StickerView.mode = StickerView.Mode.SIZE;
            alphaSeekBar.setVisibility(View.VISIBLE);
            // The listener is attached before setProgress below, so that call reaches it whenever
            // the value changes. Both alphas then become max/max = 1.0.
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The float cast avoids integer division, which would give 0 for every
                    // progress below max. With max 100, progress 50 gives alpha 0.5. Both events
                    // always get the same alpha.
                    float v = (float) progress / seekBar.getMax();
                    if (colorLensEvent != null && colorLensEraseEvent != null) {
                        colorLensEvent.setAlpha(v);
                        colorLensEraseEvent.setAlpha(v);
                        editor.refreshRender();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alphaSeekBar.setRange(0, 100);
            alphaSeekBar.setTrackStartF(0.0F);
            alphaSeekBar.setProgress(alphaSeekBar.getMax());
            // the colour lens overlay replaces the per-face beard frames
            for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                // Frames are made INVISIBLE rather than removed, so they stay children of
                // ratioLayout. The re-entry loop in applyFaceDetection still finds them and
                // re-applies their faces.
                if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                    ratioLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }





    @Override
    public void onHairClick() {
        resetEditState();
        getAnalytics().logEvent("edit_hair");
        showHairEditor();
    }

    private void showHairEditor() {
        // The fragment gets its arguments only when it is first built. Later visits reuse it and
        // call refresh.
        if (hairListFragment == null) {
            hairListFragment = new MaterialsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "hair");
            hairListFragment.setArguments(bundle);
        } else {
            hairListFragment.refreshAdapter();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        doubleListVisible = true;
        showMaterialCategory(getResources().getString(R.string.hair));
        currentMode = ACTION_HAIR;
        showMainFragment(hairListFragment);
        //Show Course
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_hair", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_hair", true);
            SingleVideoCourseActivity.start(this, "015");
        }
    }


    @Override
    public void onAccessoriesClick() {
        accessoriesMode = true;
        resetEditState();
        getAnalytics().logEvent("edit_accessories");
        progressMode = ProgressMode.ACCESSORIES;
        showAccessoriesEditor();
    }

    private void showAccessoriesEditor() {
        frameLayout.setVisibility(View.VISIBLE);
        if (accessoriesFragment == null) {
            accessoriesFragment = new com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "accessories");
            accessoriesFragment.setArguments(bundle);
        } else {
            accessoriesFragment.refreshMaterials();
        }
        currentMode = ACTION_ACCESSORIES;
        // currentFragment is set after the sticker fragment is shown.
        showStickerFragment(accessoriesFragment);
        currentFragment = accessoriesFragment;
    }


    @Override
    public void onSmoothClick() {
        // Smoothing opens only while canSaveNow is true. Otherwise the tap is ignored.
        if (canSaveNow) {
            resetEditState();
            getAnalytics().logEvent("edit_smooth");
            showSmoothEditor();
        }
    }

    private void showSmoothEditor()  {
        // The beauty fragment is created lazily and refreshed on every entry, including the first.
        if (beautyFragment == null) {
            beautyFragment = new BeautyFragment();
        }
        beautyType = BeautyFragment.TYPE.SMOOTH;
        ((BeautyFragment) beautyFragment).setType(BeautyFragment.TYPE.SMOOTH);
        showMainFragment(beautyFragment);
        showMaterialCategory(getResources().getString(R.string.beauty));
        applyBeautyFilter();
        //Show Course
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_smooth", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_smooth", true);
            SingleVideoCourseActivity.start(this, "011");
        }
    }



    public void onAutoSelected() {
        if (beautyType != BeautyFragment.TYPE.SMOOTH) {
            applyFaceBeauty();
            return;
        }
        // Here the beauty filter is re-applied without resetting the edit state or reopening the
        // fragment.
        getAnalytics().logEvent("edit_smooth_automatic");
        applyBeautyFilter();
    }

    private void applyBeautyFilter() {
        // Both sides are int hash codes, so != compares values. The whole block is skipped while
        // the beauty filter is already the current event, so reopening the tool keeps the existing
        // filter, progress and listener.
        if (!(editor.getGlEvent() instanceof FilterToken) || ((FilterToken) editor.getGlEvent()).getCurrentFilter() != "beauty".hashCode()) {
            if (editor.getPreviewImageView().getDrawable() != null) {
                editor.getPreviewImageView().invalidate();
            } else if (!TextUtils.isEmpty(faceImagePath)) {
                File image = new File(faceImagePath);
                editor.getPreviewImageView().setImageBitmap(RawBitmapFiles.loadBitmap(image));
                editor.getPreviewImageView().invalidate();
            }
            editor.clearEditing();

            editor.setGlEvent(editor.getGlRenderer().createFilter("beauty".hashCode(), beautyProgress));

            // The slider is reset to its midpoint only when it was hidden, so a value the user set
            // while it stayed visible survives re-entry.
            if (alphaSeekBar.getVisibility() != View.VISIBLE) {
                alphaSeekBar.setProgress(alphaSeekBar.getMax() / 2);
            }
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The progress is stored as a fraction from 0 to 1, so 50 of a max of 100
                    // gives 0.5. It is kept even when the filter isn't current, and the next
                    // beauty filter is created with it.
                    beautyProgress = (float) i / seekBar.getMax();
                    // The listener can stay attached after another tool takes over, so the
                    // progress is only pushed while the beauty filter is the current event.
                    if (editor.getGlEvent() instanceof FilterToken && ((FilterToken) editor.getGlEvent()).getCurrentFilter() == "beauty".hashCode()) {
                        editor.getGlRenderer().findEvent(FilterToken.class).setCurrentFilterProgress(beautyProgress);
                        editor.refreshRender();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

    }



    public void switchBrushMode(final boolean toBrush) {
        getAnalytics().logEvent("edit_smooth_manual");
        BrushEvent event;
        // An existing BrushEvent is reused, so switching between brush and eraser keeps the
        // painted mask. The mask is cleared only when a new brush event replaces some other event.
        if (!(editor.getGlEvent() instanceof BrushEvent)) {
            editor.clearEditing();
            editor.getGlRenderer().clearMask();
            event = editor.getGlRenderer().createBrushEvent();
            editor.setGlEvent(event);
        } else {
            event = (BrushEvent) editor.getGlEvent();
        }
        zoomLayout.setVisibility(View.VISIBLE);
        // 显示画笔相关UI
        if (toBrush) {
            // StickerView.mode is static, so this setting applies to every StickerView, not just
            // this editor.
            StickerView.mode = StickerView.Mode.ERASER;
            final BrushEvent brushEvent = event;
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                private PointF lastPoint = null;

                @Override
                public void onMove(float x, float y) {
                    if (editor.getGlEvent() != null) {
                        PointF point;
                        // An invalid coordinate breaks the stroke. Clearing lastPoint makes the
                        // next valid point start a new path instead of drawing a segment across
                        // the gap.
                        if (PathSmoother.isUnset(x) || PathSmoother.isUnset(y)) {
                            point = null;
                        } else {
                            point = new PointF(x, y);
                        }
                        if (point == null) { //跳点
                            lastPoint = null;
                        } else {
                            // A new path also starts when the event has no current path, even
                            // mid-drag.
                            if (lastPoint == null || brushEvent.getCurrentPath() == null) {
                                List<PointF> pointFList = new ArrayList<>();
                                pointFList.add(point);
                                // The second seed point sits 0.06 divided by the parent scale to
                                // the right, so the offset shrinks as the view zooms in. At scale
                                // 2 it is 0.03.
                                brushEvent.newPath(beautyType == BeautyFragment.TYPE.TEETH ? 8 : beautyType == BeautyFragment.TYPE.POUCH ? 9 : 5, 1.0F, new PointF(point.x + 0.06f / editor.getTouchView().getParentScale(), point.y), pointFList);
                            } else {
                                brushEvent.addPoint(lastPoint, point);
                            }
                            lastPoint = point;
                        }
                    }
                }

                public void onRelease(float x, float y) {
                }
            });
        } else {
            StickerView.mode = StickerView.Mode.REERASER;
            editor.getTouchView().setVisibility(View.VISIBLE);
            // The touch distance is a thirtieth of the surface width, so a 1080-pixel-wide surface
            // gives 36.
            editor.getTouchView().setDistance(editor.getGlTextureView().getWidth() * 0.1f / 3f);
            final BrushEvent brushEvent = event;
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                private PointF lastPoint = null;

                @Override
                public void onMove(float x, float y) {
                    if (editor.getGlEvent() != null) {
                        PointF point;
                        if (PathSmoother.isUnset(x) || PathSmoother.isUnset(y)) {
                            point = null;
                        } else {
                            point = new PointF(x, y);
                        }
                        if (point == null) { //跳点
                            lastPoint = null;
                        } else {
                            if (lastPoint == null || brushEvent.getCurrentPath() == null) {
                                List<PointF> pointFList = new ArrayList<>();
                                pointFList.add(point);
                                brushEvent.newPath(2, 1.0F, new PointF(point.x + 0.06f / editor.getTouchView().getParentScale(), point.y), pointFList);
                            } else {
                                brushEvent.addPoint(lastPoint, point);
                            }
                            lastPoint = point;
                        }
                    }
                }

                public void onRelease(float x, float y) {
                }
            });
        }
    }


    private void loadBeardFaces(final MaterialsInfoEntity material, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the UI thread with the bitmap capped by the 1000x1000
                // arguments. All view and editor work is posted back with runOnUiThread. If no
                // bitmap comes back, nothing changes and frameLayout stays as it was.
                final int slot = bitmapProvider.addUri(Uri.fromFile(file));
                final Bitmap faceBmp = bitmapProvider.getBitmap(slot);
                if (faceBmp != null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Detection runs only when there are no faces yet and an earlier
                            // attempt hasn't failed. Face data is prepared whenever it isn't ready
                            // or the list is still empty.
                            if ((faceEntities == null || faceEntities.isEmpty()) && !faceDetectionFailed) {
                                detectFaces();
                            }
                            if (!faceDataReady || faceEntities == null || faceEntities.isEmpty()) {
                                prepareFaceData();
                            }

                            imageWidth = faceBmp.getWidth();
                            imageHeight = faceBmp.getHeight();

                            final FaceDetEntity faceEntity;
                            if (faceEntities != null && !faceEntities.isEmpty()) {
                                // When a beard is already shown and the selected frame is bound to
                                // a face, that frame's current corners are used, so a box the user
                                // moved keeps its place for the new material.
                                if (editor.getGlEvent() instanceof BeardEvent && beardFrame != null && faceBoundToFrame) {
                                    float[] faceFloat = beardFrame.getFaceFloats();
                                    ArrayList<PointF> detParentList = beardFrame.getFaceDetParentList();
                                    faceEntity = new FaceDetEntity(null, faceFloat, null, detParentList);
                                } else {
                                    // Otherwise the first detected face is used and copied into
                                    // the selected frame, if there is one.
                                    faceBoundToFrame = true;
                                    faceEntity = faceEntities.get(0);
                                    if (beardFrame != null) {
                                        beardFrame.setFaceFloats(faceEntity.getFloats());
                                        beardFrame.setFaceDetParentList(faceEntity.getFaceDetParentList());
                                    }
                                }
                            } else {
                                // no face found: use a default face box in the middle of the image
                                faceBoundToFrame = false;
                                // With no detected face, a centred box is built: x spans 0.25 to
                                // 0.75 and y spans 0.5 minus to 0.5 plus 0.1366 times the layout
                                // ratio, so a ratio of 1 gives y from about 0.363 to 0.637. The
                                // corners go in the order left-top, left-bottom, right-top,
                                // right-bottom and are then passed through the renderer's
                                // coordinate mapper.
                                float halfRatioHeight = (float) (0.1366279125213623 * ratioLayout.getRatio());
                                float[] faceFloats = new float[]{0.25f, 0.5f - halfRatioHeight,
                                        0.25f, 0.5f + halfRatioHeight, 0.75f,
                                        0.5f - halfRatioHeight, 0.75f, 0.5f + halfRatioHeight};
                                faceFloats = editor.getGlRenderer().getLayoutHelper().transform(faceFloats);
                                faceEntity = new FaceDetEntity(null, faceFloats, null, null);
                            }
                            // With a beard already current, only its texture slot and size are
                            // replaced. Each existing BeardFrameView's face is re-applied and its
                            // frame is resized to the new bounds, and the chosen face is applied
                            // after the loop.
                            if (editor.getGlEvent() instanceof BeardEvent) {
                                final BeardEvent beardEvent = (BeardEvent) editor.getGlEvent();
                                beardEvent.replace(slot, imageWidth, imageHeight);
                                for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                                    if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                                        float[] faceFloats = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceFloats();
                                        ArrayList<PointF> detParentList = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceDetParentList();
                                        FaceDetEntity faceEnt = new FaceDetEntity(null, faceFloats, null, detParentList);
                                        applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight);
                                        ((BeardFrameView) ratioLayout.getChildAt(i)).setScaledPoints(ratioLayout.getWidth(), ratioLayout.getHeight(), beardEvent.getLTRBArray());
                                    }
                                }
                                applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight);
                                editor.refreshRender();
                                frameLayout.setVisibility(View.GONE);
                            } else {
                                final BeardEvent beardEvent = editor.getGlRenderer().createBeardEvent(
                                        slot,
                                        imageWidth,
                                        imageHeight,
                                        MyGl.flipYCoords(faceEntity.getFloats()));
                                // With several faces, one frame view is added per face and each
                                // face is applied to the shared event in turn. Only the first
                                // frame is focused and becomes beardFrame.
                                if (faceEntities != null && faceEntities.size() > 1) {
                                    for (int i = 0; i < faceEntities.size(); i++) {
                                        final FaceDetEntity faceEnt = faceEntities.get(i);
                                        applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        final BeardFrameView frameView = new BeardFrameView(MainActivity.this);
                                        frameView.setNeedAct(false);
                                        frameView.setScaledPoints(
                                                ratioLayout.getWidth(),
                                                ratioLayout.getHeight(),
                                                beardEvent.getLTRBArray());
                                        frameView.setFaceFloats(faceEnt.getFloats());
                                        frameView.setFaceDetList(faceEnt.getFaceDetList());
                                        frameView.setFaceDetParentList(faceEnt.getFaceDetParentList());
                                        frameView.setOnBeardClickListener(new BeardFrameView.OnBeardClickListener() {
                                            @Override
                                            public void onBeardClick(float[] points) {
                                                // Tapping a frame makes it the selected beardFrame,
                                                // which the next material load reuses.
                                                beardFrame = frameView;
                                                if (points != null) {
                                                    applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight);
                                                    editor.refreshRender();
                                                }
                                            }
                                        });
                                        frameView.setBeardCallback(new BeardFrameView.BeardCallback() {
                                            public void onPointsChanged(float[] points) {
                                                // Frames report view-pixel corners, which are
                                                // normalized with y flipped before sketching. A
                                                // wrong-length array is passed on as null.
                                                beardEvent.warpToCorners(normalizeFaceFloats(points));
                                            }
                                        });
                                        if (i == 0) {
                                            frameView.getStickerFocusHelper().requestFocus();
                                            beardFrame = frameView;
                                        }
                                        ratioLayout.addView(frameView, params);
                                    }
                                } else {
                                    // 单张脸
                                    applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.
                                            LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    final BeardFrameView frameView = new BeardFrameView(MainActivity.this);
                                    // Unlike the multi-face frames, the single frame has
                                    // setNeedAct(true) and draws no line.
                                    frameView.setNeedAct(true);
                                    frameView.setScaledPoints(
                                            ratioLayout.getWidth(),
                                            ratioLayout.getHeight(),
                                            beardEvent.getLTRBArray());
                                    frameView.setFaceFloats(faceEntity.getFloats());
                                    frameView.setFaceDetList(faceEntity.getFaceDetList());
                                    frameView.setFaceDetParentList(faceEntity.getFaceDetParentList());
                                    frameView.setCanDrawLine(false);
                                    frameView.getStickerFocusHelper().requestFocus();
                                    frameView.setBeardCallback(new BeardFrameView.BeardCallback() {
                                        public void onPointsChanged(float[] points) {
                                            beardEvent.warpToCorners(normalizeFaceFloats(points));
                                        }
                                    });
                                    beardFrame = frameView;
                                    ratioLayout.addView(frameView, params);
                                }

                                // The tag is added only when a new beard event is created, not
                                // when an existing one is reused.
                                addTag(material.type);
                                // The chosen face is applied once more before the event becomes
                                // current, so the rendered beard starts from that face.
                                applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight);
                                editor.setGlEvent(beardEvent);
                                editor.refreshRender();
                                frameLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    // Converts view pixel coordinates to normalized ones with the y axis flipped.
    private float[] normalizeFaceFloats(float[] ffs) {
        if (ffs == null || ffs.length != 8) {
            return null;
        }
        float width = ratioLayout.getWidth();
        float height = ratioLayout.getHeight();
        ffs[0] /= width;
        ffs[2] /= width;
        ffs[4] /= width;
        ffs[6] /= width;
        ffs[1] = 1 - ffs[1] / height;
        ffs[3] = 1 - ffs[3] / height;
        ffs[5] = 1 - ffs[5] / height;
        ffs[7] = 1 - ffs[7] / height;
        return ffs;
    }


    /**
     * Flips y in place for four points that are already normalized, so 0.3 becomes 0.7. It returns
     * null unless exactly 8 values are given.
     */
    private float[] flipFaceFloatsY(float[] ffs) {
        if (ffs == null || ffs.length != 8) {
            return null;
        }
        ffs[1] = 1 - ffs[1];
        ffs[3] = 1 - ffs[3];
        ffs[5] = 1 - ffs[5];
        ffs[7] = 1 - ffs[7];
        return ffs;
    }




    private void loadCleanerImage(final Bitmap bitmap, final CleanerEvent event) {
        editor.getTouchView().setVisibility(View.VISIBLE);
        zoomLayout.setVisibility(View.VISIBLE);
        StickerView.mode = StickerView.Mode.ERASER;
        // The touch distance scales with the GL view width: a view 1080 px wide gives 0.1 * 1080 /
        // 3 = 36.
        editor.getTouchView().setDistance(0.1f * editor.getGlTextureView().getWidth() / 3f);
        final float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        final View cleanerPointParent = findView(R.id.cleaner_point_parent);
        final CleanerPointView cleanerPoint = (CleanerPointView) findView(R.id.cleaner_point);
        int[] screenLocation = new int[2];
        cleanerPointParent.getLocationOnScreen(screenLocation);
        final int screenX = screenLocation[0];
        final int slideDistance = (int) (ScreenUtils.getScreenWidth() * 0.6f);
        Log.e("msc", "width = " + screenX);
        editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
            @Override
            public void onMove(float x, float y) {
                if (!editor.previewTexture.isShown()) {
                    editor.previewTexture.setVisibility(View.VISIBLE);
                    cleanerPointParent.setVisibility(View.VISIBLE);
                }
                // Touching the lower right (y above 0.6, x above 0.75) slides the point panel off
                // to the left, and touching the lower left slides it back. The flag keeps each
                // slide from starting again on every move event while the finger stays in that
                // zone.
                if (y > 0.6 && x > 0.75 && cleanerPanelShown) {
                    cleanerPanelShown = false;
                    Log.e("msc", "width = " + screenX);
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            // If the parent sits at screen x 0, there is no offset to slide by, so
                            // 60% of the screen width is used instead. On a screen 1080 px wide
                            // that is 648 px.
                            int distance = screenX == 0 ? slideDistance : screenX;
                            cleanerPointParent.setTranslationX(-distance * value);
                        }
                    });
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.start();
                }
                if (y > 0.6 && x < 0.25 && !cleanerPanelShown) {
                    cleanerPanelShown = true;
                    Log.e("msc", "width = " + x);
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            int distance = screenX == 0 ? slideDistance : screenX;
                            // This runs the hide animation in reverse and ends at translation 0.
                            cleanerPointParent.setTranslationX(-distance * (1 - value));
                        }
                    });
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.start();
                }
                float scale = editor.getTouchView().getParentScale();
                // The preview window is a quarter of the image wide at scale 1 and gets narrower
                // as the view zooms in. The vertical half-size is multiplied by the width/height
                // ratio. Example: scale 2 and ratio 1.5 give distance 0.0625 and distance2
                // 0.09375.
                float distance = (0.125f / scale), distance2 = distance * ratio;
                // minY lies below y and maxY above it, so the names for y run the other way to the
                // names for x. The edge checks below depend on that orientation.
                float minX = x - distance, maxX = x + distance, minY = y + distance2, maxY = y - distance2;
                cleanerPoint.setRadioX(0.5f);
                cleanerPoint.setRadioY(0.5f);
                if (minX > 1) {
                    minX = 1;
                } else if (minX <= 0) {
                    minX = 0;
                }
                if (maxX >= 1) {
                    maxX = 1;
                } else if (maxX < 0) {
                    maxX = 0;
                }
                if (minY >= 1) {
                    minY = 1;
                } else if (minY < 0) {
                    minY = 0;
                }
                if (maxY > 1) {
                    maxY = 1;
                } else if (maxY <= 0) {
                    maxY = 0;
                }
                // Within a quarter of an edge, the marker moves off centre in proportion. For x in
                // [0, 0.25) it maps to [0, 0.5), and for x in (0.75, 1] it maps to (0.5, 1].
                // Example: x = 0.1 gives 0.2, and x = 0.9 gives 0.8.
                if (x < 0.25f) {
                    cleanerPoint.setRadioX(x * 2);
                }
                if (x > 0.75) {
                    cleanerPoint.setRadioX(0.5f + (x - 0.75f) * 2);
                }
                if (y > 0.75f) {
                    cleanerPoint.setRadioY(0.5f + (y - 0.75f) * 2);
                }
                if (y < 0.25f) {
                    cleanerPoint.setRadioY(y * 2);
                }
                // keep the preview region inside the image at the edges
                if (minX <= 0) {
                    maxX = 0.25f;
                }
                if (maxX >= 1) {
                    minX = 0.75f;
                }
                if (minY >= 1) {
                    maxY = 1 - 0.25f * scale * ratio;
                }
                if (maxY <= 0) {
                    minY = 0.25f * scale * ratio;
                }
                // The four corners go in this order: (minX,minY), (minX,maxY), (maxX,minY),
                // (maxX,maxY). They are mapped through the renderer's matrix, so the crop follows
                // the current pan and zoom.
                float[] points = new float[]{minX, minY, minX, maxY, maxX, minY, maxX, maxY};
                points = editor.getGlRenderer().getLayoutHelper().mapPosition(points);
                editor.previewTexture.getPreviewRender().setCropPoints(points);
                editor.previewTexture.requestRender();
            }

            public void onRelease(float sx, float sy) {
                float[] f = new float[]{sx, sy};
                // The tap position is taken through the renderer's matrix into normalised image
                // coordinates. A NaN or otherwise invalid result means the tap was outside the
                // image, and it is ignored.
                f = editor.getGlRenderer().getLayoutHelper().mapPosition(f);
                sx = f[0];
                sy = f[1];
                Log.e("msc", "x = " + sx + "  y = " + sy);
                PointF point = PathSmoother.isUnset(sx) || PathSmoother.isUnset(sy) ? null : new PointF(sx, sy);
                if (point != null) {
                    ESInpaintNode esInpaintNode = new ESInpaintNode();
                    esInpaintNode.setPoint(new PointF(point.x * bitmap.getWidth(), point.y * bitmap.getHeight()));
                    esInpaintNode.setBitmapWidth(bitmap.getWidth());
                    esInpaintNode.setBitmapHeight(bitmap.getHeight());
                    float brushRadius = 30;
                    // The mapped length of a vector 30 units long gives the brush radius after the
                    // renderer's transform, a fraction of the photo's width, taken to the bitmap's
                    // pixels like the point. Dividing it by the touch view's parent scale removes
                    // the zoom, so a tap covers the same part of the image at any zoom level.
                    float[] pt1 = editor.getGlRenderer().getLayoutHelper().transform(new float[]{brushRadius, 0, 0, 0});
                    brushRadius = (float) Math.hypot(pt1[0] - pt1[2], pt1[1] - pt1[3]);
                    esInpaintNode.setRadio(brushRadius * bitmap.getWidth() / editor.getTouchView().getParentScale());
                    // Nodes build up across taps, and the whole list is passed each time. Every
                    // cleaner pass therefore replays all earlier taps on the same bitmap.
                    cleanerNodes.add(esInpaintNode);
                    Log.e("msc", "bitmap.id = " + bitmap.toString());
                    event.doCleaner(cleanerNodes, bitmap, new CleanerEvent.CleanCallback() {
                        public void onStart() {
                            // The view changes are posted to the UI thread, whichever thread the
                            // cleaner calls back on. The preview and touch view stay hidden while
                            // the cleaner is working, so no new taps can be added mid-run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading();
                                    editor.previewTexture.setVisibility(View.GONE);
                                    cleanerPointParent.setVisibility(View.GONE);
                                    editor.getTouchView().setVisibility(View.GONE);
                                }
                            });
                        }

                        public void onFinish() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    editor.getTouchView().setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }

        });
        // The undo and redo buttons show availability through their selected state. Changes are
        // posted to the UI thread because the announcer may fire from another thread.
        if (event.getRedoUndoAnnouncer() != null) {
            event.getRedoUndoAnnouncer().setListener(new UndoRedoBase.UndoRedoListener() {
                public void onRedoCountChanged(int i) {
                    Log.e("msc", "redo size = " + i);
                }

                public void onUndoCountChanged(int i) {
                    Log.e("msc", "undo size = " + i);
                }

                public void onCanRedoChanged(final boolean b) {
                    Log.e("msc", "canRedo = " + b);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b)
                                redoButton.setSelected(true);
                            else
                                redoButton.setSelected(false);
                        }
                    });
                }

                public void onCanUndoChanged(final boolean b) {
                    Log.e("msc", "canUndo = " + b);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b)
                                undoButton.setSelected(true);
                            else
                                undoButton.setSelected(false);
                        }
                    });
                }
            });
        }
    }


    @Override
    public void onCleanerClick() {
        resetEditState();
        getAnalytics().logEvent("edit_acne");
        showStringPicker(R.string.cleaner_description);
        currentMode = 9;
        showMaterialCategory(getResources().getString(R.string.cleaner));
        // This flag makes the tutorial video play only the first time the cleaner is chosen.
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_cleanser", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_cleanser", true);
            SingleVideoCourseActivity.start(this, "012");
        }
        final CleanerEvent cleanerEvent = editor.getGlRenderer().createCleanerEvent(tempSaveFile);

        editor.setGlEvent(cleanerEvent);
        // A cached copy of the screen file is decoded on a worker thread, and the cleaner is
        // started back on the main thread. The return stops Picasso from loading the same image a
        // second time.
        final File cachedFile = RawBitmapFiles.findDerFile(tempSaveFile);
        if (cachedFile != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap tmp = RawBitmapFiles.loadBitmap(cachedFile);
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadCleanerImage(tmp, cleanerEvent);
                        }
                    });
                }
            }).start();
            return;
        }
        // Picasso keeps only a weak reference to a Target. Storing it in cleanerImageTarget stops it
        // being collected before the bitmap arrives.
        Picasso.with(this).load(tempSaveFile).into(cleanerImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                loadCleanerImage(bitmap, cleanerEvent);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (!canSaveNow) {
                    showLoading();
                }

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }


    @Override
    public void onHairColorClick() {
        resetEditState();
        showHairFragment();
        setMaterialList(11);
        onSkinPaintClick();
        if (stringFragment != null) {
            stringFragment.setDescriptionId(R.string.set_hair_color);
        }
        if (!PrefsUtils.getBoolean2("VIDEO_TYPE_hairColor", false)) {
            PrefsUtils.putBoolean2("VIDEO_TYPE_hairColor", true);
            SingleVideoCourseActivity.start(this, "013");
        }
    }


    private void zoomToRegion(final float[] leftPoint, final float[] rightPoint) {
        // Zooming happens only from the unzoomed state, and only when both points are present. The
        // two arrays are overwritten in place with frame-based values, so callers should not reuse
        // them.
        if (leftPoint != null && rightPoint != null && zoomLayout.getCurrentScale() == 1f) {
            float w = zoomLayout.getWidth();
            float h = zoomLayout.getHeight();
            RectF rectValues = zoomLayout.getContentRatioFrame();
            leftPoint[0] = rectValues.left + leftPoint[0] * rectValues.width();
            leftPoint[1] = rectValues.top + leftPoint[1] * rectValues.height();
            rightPoint[0] = rectValues.left + rightPoint[0] * rectValues.width();
            rightPoint[1] = rectValues.top + rightPoint[1] * rectValues.height();


            final float[] centerPoint = new float[]{(leftPoint[0] + rightPoint[0]) / 2f, (leftPoint[1] + rightPoint[1]) / 2f};
            // This reduces to 1 / (2 * |dx|), where dx is the horizontal gap between the points in
            // frame units. A gap of 0.2 gives 2.5. The animation zooms to 1 + rate, so 3.5 here.
            // Because rate is clamped to at least 1, the final scale is always at least 2.
            float rate = w / (Math.abs(rightPoint[0] - leftPoint[0]) * w) / 2f;
            rate = rate < 1 ? 1 : rate;
            final float toScale = rate;
            final float transX = w * (0.5f - centerPoint[0]);
            // The midpoint is moved to the horizontal centre and to 35% of the height, not to the
            // vertical centre.
            final float transY = h * (0.35f - centerPoint[1]);
            final PointF focus = new PointF(w * centerPoint[0], h * centerPoint[1]);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    zoomLayout.setZoomTransX(transX * value);
                    zoomLayout.setZoomTransY(transY * value);
                    zoomLayout.zoomTo(1 + value * toScale, focus);
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.start();
        }
    }


    public void selectEyeColor() {
        eyeColorMode = true;
        progressMode = ProgressMode.COLORLENS_SELECT;
        showColorLensFragment();
        showMaterialCategoryWithState(getResources().getString(R.string.eye_color), false);

    }

    private void showColorLensFragment() {
        // The fragment is created once and its "ColorLens" arguments are set only then. Later
        // calls reuse it and refresh it instead.
        if (colorLensListFragment == null) {
            colorLensListFragment = new MaterialsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "ColorLens");
            colorLensListFragment.setArguments(bundle);
            currentFragment = colorLensListFragment;
        } else {
            currentFragment = colorLensListFragment;
            colorLensListFragment.refreshAdapter();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        currentMode = ACTION_COLORLENS;
        showMainFragment(colorLensListFragment);
    }


    @Override
    public void onEyeColorClick() {
        resetEditState();
        getAnalytics().logEvent("edit_eye_color");
        selectEyeColor();
    }


    public void onPaintBrushSelected(boolean simpleMode) {
        getAnalytics().logEvent("edit_brush_paint");
        setMaterialList(12);
        // The colour is read once, when the brush is chosen. Changing the selection later does not
        // affect this handler until the brush is chosen again.
        brushColor = ((ColorAdapter) recyclerView.getAdapter()).getSelectedColor();
        if (simpleMode) {
            setupBrushTouch();
        } else {
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                @Override
                public void onMove(float sx, float sy) {
                    if (editor.getGlEvent() != null) {
                        // This assumes the current GL event is a BrushEvent. Any other event type
                        // would throw a ClassCastException here.
                        BrushEvent event = (BrushEvent) editor.getGlEvent();
                        PointF point = PathSmoother.isUnset(sx) || PathSmoother.isUnset(sy) ? null : new PointF(sx, sy);
                        // An invalid point, for example one off the image, ends the stroke. The
                        // next valid point then starts a new path instead of joining across the
                        // gap.
                        if (point == null) {
                            lastPoint = null;
                        } else {
                            // A new path also starts when the event has no current path, such as
                            // after undo or a reset.
                            if (lastPoint != null && event.getCurrentPath() != null) {
                                event.addPoint(lastPoint, point);
                            } else {
                                List<PointF> points = new ArrayList<>();
                                points.add(point);
                                event.newColorPath(brushColor,
                                        new PointF(point.x +  brushOffset / editor.getTouchView().getParentScale(), point.y), points);
                            }
                            lastPoint = point;
                        }
                    }
                }

                public void onRelease(float sx, float sy) {

                }

                // Each handler keeps its own last point, so strokes from an earlier brush handler
                // are never continued.
                private PointF lastPoint = null;
            });
        }
    }


    public void onPixelBrushSelected(boolean simpleMode) {
        setMaterialList(-1);
        getAnalytics().logEvent("edit_brush_pixel");
        if (simpleMode) {
            setupBrushTouch();
        } else {
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                @Override
                public void onMove(float sx, float sy) {
                    if (editor.getGlEvent() != null) {
                        BrushEvent event = (BrushEvent) editor.getGlEvent();
                        PointF point = PathSmoother.isUnset(sx) || PathSmoother.isUnset(sy) ? null : new PointF(sx, sy);
                        if (point == null) {
                            lastPoint = null;
                        } else {
                            if (lastPoint != null && event.getCurrentPath() != null) {
                                event.addPoint(lastPoint, point);
                            } else {
                                List<PointF> points = new ArrayList<>();
                                points.add(point);
                                // The pixel brush uses path type 1, the blur brush uses 0, and the
                                // simple mode uses 2. The other arguments are the same for all
                                // three.
                                event.newPath(1, 1f,
                                        new PointF(point.x + brushOffset / editor.getTouchView().getParentScale(), point.y), points);
                            }
                            lastPoint = point;
                        }
                    }

                }

                public void onRelease(float sx, float sy) {

                }

                private PointF lastPoint = null;
            });
        }
    }


    public void onBlurBrushSelected(boolean simpleMode) {
        setMaterialList(-1);
        getAnalytics().logEvent("edit_brush_blur");
        if (simpleMode) {
            setupBrushTouch();
        } else {
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                @Override
                public void onMove(float sx, float sy) {
                    if (editor.getGlEvent() != null) {
                        BrushEvent event = (BrushEvent) editor.getGlEvent();
                        PointF point = PathSmoother.isUnset(sx) || PathSmoother.isUnset(sy) ? null : new PointF(sx, sy);
                        if (point == null) {
                            lastPoint = null;
                        } else {
                            if (lastPoint != null && event.getCurrentPath() != null) {
                                event.addPoint(lastPoint, point);
                            } else {
                                List<PointF> points = new ArrayList<>();
                                points.add(point);
                                event.newPath(0, 1f,
                                        new PointF(point.x + brushOffset / editor.getTouchView().getParentScale(), point.y), points);
                            }
                            lastPoint = point;
                        }
                    }

                }

                public void onRelease(float sx, float sy) {

                }

                private PointF lastPoint = null;
            });
        }
    }


    /**
     * This shared handler is used whenever simpleMode is true. It ignores the brush kind and
     * always uses path type 2.
     */
    public void setupBrushTouch() {
        editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
            @Override
            public void onMove(float x, float y) {
                if (editor.getGlEvent() != null) {
                    BrushEvent event = (BrushEvent) editor.getGlEvent();
                    PointF point = PathSmoother.isUnset(x) || PathSmoother.isUnset(y) ? null : new PointF(x, y);
                    if (point == null) {
                        lastPoint = null;
                    } else {
                        if (lastPoint != null && event.getCurrentPath() != null) {
                            event.addPoint(lastPoint, point);
                        } else {
                            List<PointF> points = new ArrayList<>();
                            points.add(point);
                            event.newPath(2, 1f,
                                    new PointF(point.x + brushOffset / editor.getTouchView().getParentScale(), point.y), points);
                        }
                        lastPoint = point;
                    }
                }

            }

            public void onRelease(float x, float y) {

            }

            private PointF lastPoint = null;
        });
    }

    // ---- panel callbacks ----

    /**
     * First panels of the editor: the bottom bar and the menu of its start tab (8855 opens the
     * face tab, anything else the body tab shown by showEditFragment).
     */
    private void showMainFragment() {
        showHomeMenu();
        if (getIntent().getIntExtra("start_type", 0) == 8855) {
            openSecondaryPanel();
        }
    }

    public void onBackPressed() {
        handleBack();
    }

    // bottom bar tabs: body, face, filter, editor
    public void onBodyTabClick() {
        onTabOneSelected();
    }

    public void onFaceTabClick() {
        onTabTwoSelected();
    }

    public void onFilterTabClick() {
        onEditFilter();
    }

    public void onEditorTabClick() {
        onEditDefault();
    }

    // EditorActions
    public void onUndo() {
        undoButton.performClick();
    }

    public void onRedo() {
        redoButton.performClick();
    }

    public void onSave() {
        trySave();
    }

    public void onReset() {
        resetEditor();
    }

    public void onStart2() {
    }

    public void onResume2() {
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void openShadow() {
        applyShadowFilter();
        showMaterialCategoryWithState(AppContext.getString2(R.string.shadow_color), false);
        showMainFragment(new ShadowFragment());
    }

    @Override
    public void onPaintChanged(boolean isAdd) {
        onPaintBrushSelected(!isAdd);
    }

    @Override
    public void onPixelChanged(boolean isAdd) {
        onPixelBrushSelected(!isAdd);
    }

    @Override
    public void onBlurChanged(boolean isAdd) {
        onBlurBrushSelected(!isAdd);
    }

    public void onEraserChanged(boolean active) {
        switchBrushMode(!active);
    }

    public void onCloseRequested() {
        handleBack();
    }

    public void onDataLoaded(boolean hasData) {
        listReady = hasData;
    }

    @Override
    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    @Override
    public void onItemSelected(FilterMaterialsInfoEntity filterMaterialEntity, File file, float intensity, boolean fromUser) {
        applyFilter(filterMaterialEntity, file, intensity, fromUser);
    }

    @Override
    public void onNoneSelected() {
        resetEditor();
    }

    @Override
    public void refreshPanel() {
        onPageRefresh();
    }

    @Override
    public void onBackPreview() {
        handleBack();
    }

    // BottomButtonFragment's cancel and confirm buttons
    public void onCancelClick() {
        handleBack();
    }

    public void onConfirmClick() {
        confirmCurrentTool();
    }


    // ---- helpers ----

    /**
     * Takes the focused sticker off the screen and its edit out of the picture.
     */
    private void deleteSelectedSticker() {
        if (ActiveViewHolder.activeView instanceof FullScreenStickerView) {
            FullScreenStickerView sticker = (FullScreenStickerView) ActiveViewHolder.activeView;
            ActiveViewHolder.clear();
            stickerContainer.removeView(sticker);
            if (sticker.getStickerCallback() != null && sticker.getStickerCallback().getGlEvent() != null) {
                editor.getGlRenderer().removeEvent(sticker.getStickerCallback().getGlEvent());
                editor.refreshRender();
            }
        }
    }

    private void detectFaces() {
        if (!TextUtils.isEmpty(faceImagePath)) {
            faceEntities = FaceDetUtils.detectFaces(faceImagePath, 1000f, 1000f);
        }
    }

    private void openChestPreview(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("preview", "chest"));
    }

    private void openAbsPreview(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("preview", "abs"));
    }

    private File getTempDir() {
        return new File(TempFileManager.getInstance().getImageCachePath(this));
    }

    @Override
    public void onImageLoaded(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // the first temp save: the picture the cleaner works on and face detection's file (onEnd)
        startTempSave();
    }

    @Override
    public void onColorSelected() {
        editor.hideTouchViews();
    }

    @Override
    public void onEraserSelected() {
        startEraser();
    }

    @Override
    public void onFaceliftClick() {
        resetEditState();
        getAnalytics().logEvent("edit_facelift");
        if (faceliftFragment == null) {
            faceliftFragment = new FeatureDetailFragment();
        }
        showMainFragment(faceliftFragment);
        showMaterialCategory(getResources().getString(R.string.facelift));
        startFacelift();
    }

    /**
     * A FaceLiteEvent over the detected faces: MeshController's filter shape is drawn as the
     * triangles its index list names (face list), its deformer grid by the grid's index lists
     * (smile list). Positions go in with y flipped, as the beard points do.
     */
    private void startFacelift() {
        editor.clearEditing();
        faceLiteEvent = new FaceLiteEvent(editor.getGlRenderer());
        meshController = null;
        if (faceEntities == null || faceEntities.isEmpty()) {
            showNoFaceNotice();
        } else {
            ArrayList<FaceInfo> faces = new ArrayList<>();
            for (FaceDetEntity face : faceEntities) {
                if (face.getFaceInfo() != null) faces.add(face.getFaceInfo());
            }
            faceLiteEvent.setFaceCount(faces.size());
            meshController = new MeshController();
            meshController.init(faces, new ImageSize(editor.getGlRenderer().getImageWidth(), editor.getGlRenderer().getImageHeight()));
            meshController.setListener(new FaceListener() {
                @Override
                public void onMeshUpdated(boolean reset, MeshTransform mesh, List<int[]> faceIndices) {
                    List<Integer> order = mesh.getPinnedIndices();
                    if (reset) {
                        faceLiteEvent.setIndexData(faceIndices);
                        order = new ArrayList<>();
                        for (int i = 0; i < mesh.getVertexCount(); i++) order.add(i);
                    }
                    float[] uv = new float[order.size() * 2];
                    float[] pv = new float[order.size() * 2];
                    for (int i = 0; i < order.size(); i++) {
                        MeshVertex vertex = mesh.getVertex(order.get(i));
                        uv[i * 2] = vertex.point.x;
                        uv[i * 2 + 1] = vertex.point.y;
                        pv[i * 2] = vertex.vertexPoint.x;
                        pv[i * 2 + 1] = 1f - vertex.vertexPoint.y;
                    }
                    if (reset) {
                        faceLiteEvent.setSmileTV(meshController.getIndex(), uv);
                        faceLiteEvent.setSmilePV(meshController.getIndex(), pv);
                    } else {
                        faceLiteEvent.setFaceTV(meshController.getIndex(), uv);
                        faceLiteEvent.setFacePV(meshController.getIndex(), pv);
                    }
                }
            });
        }
        editor.setGlEvent(faceLiteEvent);
        selectFacelift(FaceLiteLevel.MODE.FACE_SMILE);
    }

    /**
     * The slider (-50..50) sets the chosen feature from -1 to 1; each drag is one step on the
     * event's undo stack.
     */
    private void selectFacelift(final FaceLiteLevel.MODE mode) {
        faceliftMode = mode;
        alphaSeekBar.setRange(-50, 50);
        alphaSeekBar.setTrackStartF(0.5f);
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setFaceliftLevel(mode, progress * 2f / seekBar.getMax() - 1f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float level = seekBar.getProgress() * 2f / seekBar.getMax() - 1f;
                if (level != faceliftLevel(mode)) {
                    faceLiteEvent.save(new FaceLiteLevel(mode, level));
                }
            }
        });
        alphaSeekBar.setProgress(Math.round((faceliftLevel(mode) + 1f) / 2f * alphaSeekBar.getMax()));
    }

    /**
     * The level a feature was last set to: its latest step on the undo stack, else 0.
     */
    private float faceliftLevel(FaceLiteLevel.MODE mode) {
        List<FaceLiteLevel> steps = faceLiteEvent.getRedoUndoProxy().getUndoStack();
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (steps.get(i).getMode() == mode) return steps.get(i).getLevel();
        }
        return 0f;
    }

    private void setFaceliftLevel(FaceLiteLevel.MODE mode, float level) {
        if (meshController == null) return;
        switch (mode) {
            case FACE_SMILE:
                meshController.setNoseWidth(level);
                break;
            case FACE_JAW:
                meshController.setJawWidth(level);
                break;
            case FACE_WIDTH:
                meshController.setGlobalLevel(level);
                break;
            case EYE_SIZE:
                meshController.setEyeSize(level);
                break;
            case EYE_HEIGHT:
                meshController.setEyeHeight(level);
                break;
            case EYE_SPREAD:
                meshController.setEyeSpread(level);
                break;
            case EYE_TILT:
                meshController.setEyeTilt(level);
                break;
            case MOUTH_SIZE:
                meshController.setMouthPosition(level);
                break;
            case MOUTH_WIDTH:
                meshController.setMouthWidth(level);
                break;
            case MOUTH_HEIGHT:
                meshController.setMouthHeight(level);
                break;
            default:
                TurnFaceFilter.mode = mode;
                meshController.applyMode(level);
                break;
        }
    }

    // FeatureDetailFragment's tabs and labels (LayerActions)
    public void onFaceShapeTabClick() {
        selectFacelift(FaceLiteLevel.MODE.FACE_SMILE);
    }

    public void onEyeTabClick() {
        // the eye tab goes on to onEyeSizeClick, its size label
    }

    public void onNoseTabClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_BRIDGE);
    }

    public void onMouthTabClick() {
        selectFacelift(FaceLiteLevel.MODE.MOUTH_SIZE);
    }

    public void onSmileClick() {
        selectFacelift(FaceLiteLevel.MODE.FACE_SMILE);
    }

    public void onJawClick() {
        selectFacelift(FaceLiteLevel.MODE.FACE_JAW);
    }

    public void onFaceWidthClick() {
        selectFacelift(FaceLiteLevel.MODE.FACE_WIDTH);
    }

    public void onNoseBridgeClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_BRIDGE);
    }

    public void onNoseBottomClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_BOTTOM);
    }

    public void onNoseSizeClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_SIZE);
    }

    public void onNoseTipClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_TIP);
    }

    public void onNosePositionClick() {
        selectFacelift(FaceLiteLevel.MODE.NOSE_POSITION);
    }

    public void onEyeSizeClick() {
        selectFacelift(FaceLiteLevel.MODE.EYE_SIZE);
    }

    public void onEyeHeightClick() {
        selectFacelift(FaceLiteLevel.MODE.EYE_HEIGHT);
    }

    public void onEyeLocationClick() {
        selectFacelift(FaceLiteLevel.MODE.EYE_SPREAD);
    }

    public void onEyeRotateClick() {
        selectFacelift(FaceLiteLevel.MODE.EYE_TILT);
    }

    public void onMouthSizeClick() {
        selectFacelift(FaceLiteLevel.MODE.MOUTH_SIZE);
    }

    public void onMouthWidthClick() {
        selectFacelift(FaceLiteLevel.MODE.MOUTH_WIDTH);
    }

    public void onMouthHeightClick() {
        selectFacelift(FaceLiteLevel.MODE.MOUTH_HEIGHT);
    }

    @Override
    public void onTeethClick() {
        showFaceBeauty(BeautyFragment.TYPE.TEETH, R.string.teeth, "edit_teeth");
    }

    @Override
    public void onPouchClick() {
        showFaceBeauty(BeautyFragment.TYPE.POUCH, R.string.pouch, "edit_pouch");
    }

    /**
     * Teeth and pouch open the smooth panel in their mode; its eraser paints with their brush.
     */
    private void showFaceBeauty(BeautyFragment.TYPE type, int title, String event) {
        resetEditState();
        getAnalytics().logEvent(event);
        beautyType = type;
        if (beautyFragment == null) {
            beautyFragment = new BeautyFragment();
        }
        ((BeautyFragment) beautyFragment).setType(type);
        showMainFragment(beautyFragment);
        showMaterialCategory(getResources().getString(title));
        applyFaceBeauty();
    }

    /**
     * A TeethAutoEvent over each face's outer lip line (landmarks 48-59), or a PouchEvent under
     * each face's lower eyelids (36, 41, 40, 39 and 42, 47, 46, 45); its strength on the slider.
     */
    private void applyFaceBeauty() {
        final boolean teeth = beautyType == BeautyFragment.TYPE.TEETH;
        List<List<PointF>> contents = new ArrayList<>();
        if (faceEntities != null) {
            for (FaceDetEntity face : faceEntities) {
                List<PointF> points = new ArrayList<>();
                for (int index : teeth ? new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59}
                        : new int[]{36, 41, 40, 39, 42, 47, 46, 45}) {
                    PointF point = face.getFaceDetParentList().get(index);
                    points.add(new PointF(point.x, 1f - point.y));
                }
                contents.add(points);
            }
        }
        editor.clearEditing();
        if (teeth) {
            TeethAutoEvent event = new TeethAutoEvent(editor.getGlRenderer());
            event.setTeethContent(contents);
            editor.setGlEvent(event);
        } else {
            PouchEvent event = new PouchEvent(editor.getGlRenderer());
            event.setPouchContent(contents);
            editor.setGlEvent(event);
        }
        final GlQueneEvent event = editor.getGlEvent();
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (editor.getGlEvent() == event) {
                    if (event instanceof TeethAutoEvent) {
                        ((TeethAutoEvent) event).setCurrentFilterProgress((float) progress / seekBar.getMax());
                    } else {
                        ((PouchEvent) event).setCurrentFilterProgress((float) progress / seekBar.getMax());
                    }
                    editor.refreshRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alphaSeekBar.setProgress(alphaSeekBar.getMax());
    }

    public static void launch(Activity activity, String path, int startType) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("file", path);
        intent.putExtra("start_type", startType);
        activity.startActivity(intent);
    }

    public static void startWithImage(Activity activity, String path) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            intent.putExtras(activity.getIntent().getExtras());
        }
        intent.putExtra("file", path);
        activity.startActivity(intent);
    }
}
