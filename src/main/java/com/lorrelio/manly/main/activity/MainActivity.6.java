package com.lorrelio.manly.main.activity;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import cn.beltevo.slamtexture.waaaaahhh.FloatUtils;
import cn.beltevo.slamtexture.waaaaahhh.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.render.engine.SlamTexture;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.debug.TouchView;
import com.lorrelio.manly.R;
import com.lorrelio.manly.entity.FaceDetEntity;
import com.lorrelio.manly.main.callback.AdjustListener;
import com.lorrelio.manly.main.callback.BrushModeListener;
import com.lorrelio.manly.main.callback.ColorPickListener;
import com.lorrelio.manly.main.callback.FaceDetectListener;
import com.lorrelio.manly.main.callback.LayoutListener;
import com.lorrelio.manly.main.callback.PreviewListener;
import com.lorrelio.manly.main.callback.StickerListener;
import com.lorrelio.manly.main.callback.ToolSelectListener;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.main.fragment.ExportListener;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.MuscleFragment;
import com.lorrelio.manly.main.fragment.OptionsFragment;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.SliderFragment;
import com.lorrelio.manly.main.fragment.StickerFragment;
import com.lorrelio.manly.main.fragment.StretchFragment;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.child.ChildListFragment;
import com.lorrelio.manly.main.fragment.panel.FragmentResultListener;
import com.lorrelio.manly.main.fragment.panel.ItemFragment;
import com.lorrelio.manly.main.fragment.panel.OptionFragment;
import com.lorrelio.manly.save.SaverReceiver;
import com.lorrelio.manly.setting.SingleVideoCourseActivity;
import com.lorrelio.manly.utils.FacePointUtils;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapCache;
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
import com.lorrelio.manly.widget.cropview.CropView;
import com.lorrelio.manly.widget.cropview.FocusView2;
import com.squareup.picasso.x;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends AnalyticActivity implements
        SlamTexture.SlamTextureListener,
        WaaaaSavService.SaveCallback,
        ToolSelectListener,
        ColorPickListener,
        FaceDetectListener,
        StickerListener,
        LayoutListener,
        BrushModeListener,
        AdjustListener, PreviewListener,
        MaterialLoadListener,
        PanelStateListener,
        OptionFragment.FragmentOptionListener,
        ItemFragment.FragmentItemListener,
        FragmentResultListener,
        FragmentCallback,
        DoubleListCallback,
        ChildListFragment.ListItemListener, DoubleListFragment2.ListSelectListener,
        ProgressListener,
        ColorFragment.ColorListener,
        ChestFragment.ChestListener, AbsFragment.AbsListener, OptionsFragment.OptionsListener,
        TattooFragment.TattooListener, ExportListener {

    private RelativeLayout contentLayout;
    private ZoomRelativeLayout zoomLayout;//可缩放的图片容器
    private PopSeekBar alphaSeekBar;//画笔透明度
    private StretchView stretchView;//拉伸修脸控件
    private ExpandView expandView;
    private FullScreenStickerView fullScreenSticker;

    private BeardFrameView beardFrame;
    private CropView cropView;

    private String currentItemName;


    private LinearLayout bottomLayout;
    private View dismissView;
    private View animLayout;

    private RatioLayout ratioLayout;
    private View favouriteButton;

    private boolean hairEditActive;
    private boolean accessoriesEditActive;
    private Set<String> selectedTags;

    private final String logTag;
    private RecyclerView recyclerView;
    private PreviewController editor;
    private EditFragment editFragment;
    private Fragment currentFragment;
    private LocalMaterialInfoEntity localMaterialInfo;
    private RelativeLayout stickerContainer;
    private BitmapProvider bitmapProvider;
    private x imageLoader2;
    private BitmapCache bitmapCache;
    private SaverReceiver saverReceiver;


    private DoubleListFragment absListFragment;
    private DoubleListFragment2 doubleListFragment;
    private ChildListFragment doubleListHolder;


    private boolean accessoriesMode;

    /**
     * Panel code used by resetEditor2; -1 means no panel.
     */
    private int currentMode;
    private float brushOffset;
    private float brushRadius;
    private boolean beardEditing;


    private final int defaultWidth;
    private final int defaultHeight;
    private final int maxFaces;

    private final int defaultPadding;
    private ProgressMode progressMode;
    private List<Fragment> fragmentHistory;
    private boolean faceDetectionFailed;
    private List<Fragment> adjustmentFragments;
    private boolean faceDetectPending;

    private List<FaceDetEntity> faceEntities;
    private boolean faceDataReady;

    public Runnable afterLoadTask;
    public Runnable afterRunnable;

    float[] pointArray;
    float[] leftEyeCenter;
    float[] defaultFaceFloats;
    private boolean cleanerPanelShown;
    private boolean cleanerPanelHidden;
    private float beardAlpha;
    private boolean beardSelected;
    private FocusView2 focusView;
    private boolean colorLensPending;

    private enum ProgressMode {
        NONE, TATTOO, BEARD_SELECT, BEARD_EDIT, COLORLENS_SELECT, COLORLENS_EDIT, ACCESSORIES
    }

    public static boolean beardMode = false;


    /**
     * 隐藏底部菜单，人脸边界线（编辑状态下）
     */
    private void resetEditor2() {
        // Inside the muscle panel nothing is reset unless the ShowMe manager is enabled.
        if (currentFragment instanceof MuscleFragment &&
                !ShowMeManager.getInstance().isEnabled()) {
            return;
        }
        expandView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        editor.hideTouchViews();
        stretchView.setVisibility(View.GONE);

        if (doubleListFragment != null) {
            doubleListFragment.reset();
        }
        if (cropView != null && cropView.isShown()) {
            contentLayout.setVisibility(View.VISIBLE);
            removeFocusViews();
            restoreToolPanel();
            RCToken rcToken = editor.getGlRenderer().getEvent(RCToken.class);
            // The flip is copied to the crop view before reading the cropped rect with flip, so
            // the stored after-rect matches it.
            cropView.setFlip(rcToken.getXYHelper(getGlEngine().getScreenWidth(), getGlEngine().getScreenHeight())
                    .getFlip());
            rcToken.setAfterRect(MyGl.toRect(cropView.getCroppedRatioRectWithFlip()));
            cropView.setVisibility(View.GONE);
            zoomLayout.setBackgroundColor(Color.TRANSPARENT);
            stickerContainer.removeView(fullScreenSticker);
            // The content ratio is set from the XY helper's rotate value once cropping ends.
            setContentRatio((double) rcToken.getXYHelper(getGlEngine().getScreenWidth(), getGlEngine().getScreenHeight())
                    .getRotate());
            editor.clearEditing();
            setMaterialList(-1);
            currentMode = -1;
        } else if (currentFragment instanceof StickerFragment ||
                currentFragment instanceof SliderFragment) {
            // currentMode holds the panel code: 1 chest, 2 abs, 3 accessories, 4 hair, 5 beard and
            // 8 color lens reopen their panel. Cases 7 and default clear the edit but keep
            // currentMode; case 9 also sets it to -1.
            switch (currentMode) {
                case 1:
                    showChestEditor();
                    fullScreenSticker.refresh();
                    break;
                case 2:
                    showAbsEditor();
                    fullScreenSticker.refresh();
                    break;
                case 3:
                    showAccessoriesEditor();
                    break;
                case 4:
                    showHairEditor();
                    fullScreenSticker.refresh();
                    break;
                case 5:
                    showBeardFragment();
                    fullScreenSticker.refresh();
                    break;
                case 7:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(fullScreenSticker);
                    setMaterialList(-1);
                    expandView.setVisibility(View.GONE);
                    break;
                case 8:
                    showColorLensFragment();
                    break;
                case 9:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(fullScreenSticker);
                    setMaterialList(-1);
                    currentMode = -1;
                    break;
                default:
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(fullScreenSticker);
                    setMaterialList(-1);
                    break;
            }
        } else if (currentFragment instanceof DoubleListFragment2) {
            removeFocusViews();
            restoreToolPanel();
            editor.clearEditing();
            favouriteButton.setVisibility(View.INVISIBLE);
            setMaterialList(-1);
        } else if (currentFragment instanceof DoubleListFragment) {


            favouriteButton.setVisibility(View.INVISIBLE);
            if (editor.getGlEvent() instanceof StickerEvent) {

                // A guide sticker leaves the editor untouched and skips resetEditorState.
                if (((StickerEvent) editor.getGlEvent()).isGuide()) {
                    return;
                } else {
                    removeFocusViews();
                    restoreToolPanel();
                    editor.clearEditing();
                    stickerContainer.removeView(fullScreenSticker);
                    // The sticker view is dropped here, so showBeardSticker builds a new one with
                    // a new callback the next time.
                    fullScreenSticker = null;
                    setMaterialList(-1);
                    currentMode = -1;
                }
            } else {
                removeFocusViews();
                restoreToolPanel();
                editor.clearEditing();
                stickerContainer.removeView(fullScreenSticker);
                fullScreenSticker = null;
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
                    editor.faceEvent = null;
                    editor.clearMaskEvent = null;
                }
            } else {
                editor.clearEditing();
            }
            removeFocusViews();
            restoreToolPanel();
            stickerContainer.setVisibility(View.GONE);
            stickerContainer.removeAllViews();
            fullScreenSticker = null;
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
            int selectedColor = ((EditorController) recyclerView.getAdapter()).getSelectedColor();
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
                    if (!FloatUtils.isInvalid(x) && !FloatUtils.isInvalid(y)) {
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


    @Override
    public void onColorMaskEraseClicked() {
        startColorMaskEdit(false);
    }

    @Override
    public void onColorMaskPaintClicked() {
        startColorMaskEdit(true);
    }




    /**
     * An existing mask event only changes color; otherwise all engine events are cleared before a
     * new mask event is installed.
     */
    public void setColorMaskColor(int color) {
        if (editor.getGlEvent() instanceof ColorMaskEvent) {
            ((ColorMaskEvent) editor.getGlEvent()).setColor(color);
        } else {
            getGlEngine().clearEvents();
            ColorMaskEvent colorMaskEvent = getGlEngine().createColorMaskEvent(color);
            editor.setGlEvent(colorMaskEvent);
        }
        editor.refreshRender();
    }


    private SlamTexture getGlEngine() {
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
            // both pass FloatUtils.isInvalid.
            private final PointF lastPoint = new PointF(-700000f, -700000f);
            private final PointF currentPoint = new PointF(-700000f, -700000f);

            @Override
            public void onMove(float x, float y) {
                currentPoint.set(x, y);
                // This reuses the current ReshapeEvent or creates and installs a new one, so a
                // stroke keeps drawing into the same event.
                ReshapeEvent reshapeEvent = getReshapeEvent();
                editor.starView.setPair(reshapeEvent.getOffscreenArrayPair());
                if (reshapeEvent != null && !FloatUtils.isInvalid(lastPoint.x) && !FloatUtils.isInvalid(lastPoint.y) && !FloatUtils.isInvalid(x) && !FloatUtils.isInvalid(y)) {
                    reshapeEvent.mash(lastPoint, currentPoint,
                            0.2f, strength);
                    getGlEngine().refresh();
                }
                // lastPoint is updated even for an invalid point, so the next move after a break
                // compares against that value.
                lastPoint.set(x, y);
                // an invalid point ends the stroke
                if (FloatUtils.isInvalid(x) || FloatUtils.isInvalid(y)) {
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

    @Override
    public void onSlimReshapeClicked() {
        analyticsTracker().track("edit_slim_reshape");
        startReshape();

    }

    @Override
    public void onSlimRefineClicked() {
        analyticsTracker().track("edit_slim_refine");
        startReshapeWithStrength(0.5f);

    }

    @Override
    public void onSlimRestoreClicked() {
        analyticsTracker().track("edit_slim_restore");
        startReshapeWithStrength(-1.0f);

    }


    @Override
    public void onMuscleProgress(float progress) {

        if (editor.getGlEvent() instanceof MuscleEvent) {
            MuscleEvent event = (MuscleEvent) editor.getGlEvent();

            float circleRadius = expandView.getCircleRadius();
            PointF circleCenter = expandView.getCircleCenter();
            // The circle is pinned once when the expand view is active, then deactivated, so later
            // progress values only call bibibi.
            if (expandView.isActive()) {
                if (currentFragment instanceof MuscleFragment) {
                    ((MuscleFragment) currentFragment).refresh();
                }
                event.pin(circleCenter, circleRadius);
                expandView.deactivate();
            }
            event.bibibi(progress);
        }

    }


    @Override
    public void setStretchProgress(float progress) {
        stretchView.setStretchProgress(progress);

    }

    @Override
    public void onStretchConfirmed() {
        // The edit state is reset before the stretch panel is shown again.
        resetEditState();
        showStretchPanel();

    }

    private void showStretchPanel() {
        showMainFragment(new StretchFragment());
    }

    /**
     * 进入胡须主面板
     */
    public void startBeardSelect() {
        beardMode = true;
        progressMode = ProgressMode.BEARD_SELECT;
        showBeardFragment();
        showMaterialCategory(getResources().getString(R.string.beard));


        String type = "010";
        // The tutorial video opens only the first time; the flag is set before it starts.
        if (!ModelFlags.getBoolean("VIDEO_TYPE_beard", false)) {
            ModelFlags.setBoolean("VIDEO_TYPE_beard", true);

            SingleVideoCourseActivity.start(this, type);
        }
    }

    @Override
    public void onBeardClicked() {
        resetEditState();
        analyticsTracker().track("edit_beard");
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
        if (absListFragment == null) {
            absListFragment = new DoubleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "beard");
            absListFragment.setArguments(bundle);
            currentFragment = absListFragment;
        } else {
            currentFragment = absListFragment;
            absListFragment.refresh();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        currentMode = 5;
        showMainFragment(absListFragment);
    }

    private void applyBeardFace(BeardEvent beardEvent, FaceDetEntity faceDetEntity, float offsetX, float offsetY) {
        if (beardEvent == null) return;
        if (faceDetEntity == null) return;

        beardEvent.updateBeardArrayPair(offsetX, offsetY,
                MyGl.toGlFloats(faceDetEntity.getFloats()));
        List<PointF> pointList = FacePointUtils.toPointList(faceDetEntity.getFaceDetParentList());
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
                MyGl.toGlFloats(faceDetEntity.getFloats()));
        stickerEvent.updateBeardArrayPair(offsetX, offsetY,
                MyGl.toGlFloats(faceDetEntity.getFloats()));
        List<PointF> pointList = FacePointUtils.toPointList(faceDetEntity.getFaceDetParentList());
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
            stickerContainer.removeView(fullScreenSticker);

            // The view and its callback are created once and reused, but the point array is set
            // again on every call.
            if (fullScreenSticker == null) {
                fullScreenSticker = new FullScreenStickerView(this);
                fullScreenSticker.setContentFrameRatio((float) ratioLayout.getRatio());
                fullScreenSticker.setStickerPoint(beardFrame.getPointArray());
                fullScreenSticker.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                    @Override
                    public GlQueneEvent getEvent() {
                        return editor.getGlEvent();
                    }

                    @Override
                    public void onStickerMoved(float[] pointArray) {
                        if (editor.getGlEvent() instanceof BeardEvent) {

                            if (beardFrame != null) {
                                // The frame gets the pixel coordinates before the array is
                                // normalized in place below.
                                beardFrame.setBeardFramePoint(pointArray);
                            }

                            BeardEvent beardEvent = (BeardEvent) editor.getGlEvent();
                            float contentWidth = fullScreenSticker.getContentFrame().width();
                            float contentHeight = fullScreenSticker.getContentFrame().height();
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

                            beardEvent.sketch(pointArray);
                            fullScreenSticker.invalidate();
                        }
                    }
                });
            }
            fullScreenSticker.reset();
            fullScreenSticker.setStickerPoint(beardFrame.getPointArray());
            fullScreenSticker.refresh();
            fullScreenSticker.setVisibility(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            stickerContainer.setVisibility(View.VISIBLE);

            stickerContainer.addView(fullScreenSticker, params);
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
                    if (fullScreenSticker != null && fullScreenSticker.getVisibility() == View.VISIBLE) {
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


    private void showProgressView() {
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
        // for defaultFaceFloats.
        leftEyeCenter = new float[]{
                (pointList.get(37).x + pointList.get(40).x) / 2f,
                (pointList.get(37).y + pointList.get(40).y) / 2f,
        };
        defaultFaceFloats = new float[]{
                (pointList.get(43).x + pointList.get(46).x) / 2f,
                (pointList.get(43).y + pointList.get(46).y) / 2f,
        };
    }


}
