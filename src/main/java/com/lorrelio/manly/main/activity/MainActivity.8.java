package com.lorrelio.manly.main.activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import cn.beltevo.slamtexture.waaaaahhh.FloatUtils;
import cn.beltevo.slamtexture.waaaaahhh.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.ScreenFileUtils;
import cn.beltevo.slamtexture.waaaaahhh.base.view.texture.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.debug.TouchView;
import com.lorrelio.manly.R;
import com.lorrelio.manly.entity.FaceDetEntity;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.adapter.item.ListItemListener;
import com.lorrelio.manly.main.fragment.double_list.select.ListSelectListener;
import com.lorrelio.manly.main.fragment.material.FragmentResultListener;
import com.lorrelio.manly.main.fragment.material.ModelFragment;
import com.lorrelio.manly.main.fragment.material.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.material.option.FragmentOptionListener;
import com.lorrelio.manly.main.fragment.color.ColorListener;
import com.lorrelio.manly.main.fragment.BeautyFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.save.SaverReceiver;
import com.lorrelio.manly.setting.SingleVideoCourseActivity;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.BeardFrameView;
import com.squareup.picasso.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AnalyticActivity
        implements SlamTextureListener, WaaaaSavService.SaveCallback,
        ToolSelectListener, ColorPickListener, FaceDetectListener,
        StickerListener, LayoutListener, BrushModeListener,
        AdjustListener, PreviewListener, MaterialLoadListener,
        PanelStateListener,
        FragmentOptionListener, FragmentItemListener, FragmentResultListener,
        FragmentCallback, DoubleListCallback, ListItemListener, ListSelectListener,
        ProgressListener, ColorListener, ChestFragment.ChestListener,
        AbsFragment.AbsListener, AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    private final String LOG_TAG;
    private final int defaultWidth, defaultHeight;
    private final int maxFaces;
    private final int defaultQuality;
    public Runnable afterLoadTask;
    private x imageLoader;
    private String faceImagePath;

    private String lastFilterTag;
    private ProgressMode progressMode;

    private enum ProgressMode {
        NONE, TATTOO, BEARD_SELECT, BEARD_EDIT, COLORLENS_SELECT, COLORLENS_EDIT, ACCESSORIES
    }

    private boolean doubleListVisible;


    private float imageWidth, imageHeight2, beautyProgress;
    private BitmapProvider bitmapProvider;

    private Bitmap baseBitmap;


    @Override
    public void onHairClicked() {
        resetEditState();
        getAnalytics().logEvent("edit_hair");
        showHairEditor();
    }
    private void showHairEditor() {
        // The fragment gets its arguments only when it is first built. Later visits reuse it and
        // call refresh.
        if (chestListFragment == null) {
            chestListFragment = new DoubleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "hair");
            chestListFragment.setArguments(bundle);
        } else {
            chestListFragment.refresh();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        doubleListVisible = true;
        showMaterialCategory(getResources().getString(R.string.hair));
        currentMode = 4;
        showMainFragment(chestListFragment);
        //Show Course
        if (!ModelFlags.getBoolean("VIDEO_TYPE_hair", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_hair", true);
            SingleVideoCourseActivity.start(this, "015");
        }
    }

    @Override
    public void onAccessoriesClicked() {
        accessoriesMode = true;
        resetEditState();
        getAnalytics().logEvent("edit_accessories");
        progressMode = ProgressMode.ACCESSORIES;
        showAccessoriesEditor();
    }
    private void showAccessoriesEditor() {
        frameLayout.setVisibility(View.VISIBLE);
        if (accessoriesFragment == null) {
            accessoriesFragment = new ModelFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "accessories");
            accessoriesFragment.setArguments(bundle);
        } else {
            accessoriesFragment.refresh();
        }
        currentMode = 3;
        // currentFragment is set after the sticker fragment is shown.
        showStickerFragment(accessoriesFragment);
        currentFragment = accessoriesFragment;
    }

    @Override
    public void onSmoothClicked() {
        // Smoothing opens only while canSaveNow is true. Otherwise the tap is ignored.
        if (canSaveNow) {
            resetEditState();
            getAnalytics().logEvent("edit_smooth");
            showSmoothEditor();
        }
    }
    private void showSmoothEditor()  {
        // The beauty fragment is created lazily and refreshed on every entry, including the first.
        if (pendingFragment == null) {
            pendingFragment = new BeautyFragment();
        }
        ((BeautyFragment) pendingFragment).refresh();
        showMainFragment(pendingFragment);
        showMaterialCategory(getResources().getString(R.string.beauty));
        applyBeautyFilter();
        //Show Course
        if (!ModelFlags.getBoolean("VIDEO_TYPE_smooth", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_smooth", true);
            SingleVideoCourseActivity.start(this, "011");
        }
    }


    @Override
    public void onSmoothAutomaticClicked() {
        // Here the beauty filter is re-applied without resetting the edit state or reopening the
        // fragment.
        getAnalytics().logEvent("edit_smooth_automatic");
        applyBeautyFilter();
    }
    private void applyBeautyFilter() {
        // Both sides are int hash codes, so != compares values. The whole block is skipped while
        // the beauty filter is already the current event, so reopening the tool keeps the existing
        // filter, progress and listener.
        if (!(editor.getCurrentEvent() instanceof FilterToken) || ((FilterToken) editor.getCurrentEvent()).getCurrentFilter() != "beauty".hashCode()) {
            if (editor.getImageView().getDrawable() != null) {
                editor.getImageView().refreshImage();
            } else if (!TextUtils.isEmpty(faceImagePath)) {
                File image = new File(faceImagePath);
                editor.getImageView().setImageBitmap(ScreenFileUtils.decodeBitmap(image));
                editor.getImageView().refreshImage();
            }
            editor.removeCurrentEvent();

            editor.setCurrentEvent(editor.getRenderer().createFilter("beauty".hashCode(), beautyProgress));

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
                    if (editor.getCurrentEvent() instanceof FilterToken && ((FilterToken) editor.getCurrentEvent()).getCurrentFilter() == "beauty".hashCode()) {
                        editor.getRenderer().findEvent(FilterToken.class).setCurrentFilterProgress(beautyProgress);
                        editor.requestRender();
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


    @Override
    public void switchBrushMode(final boolean toBrush) {
        getAnalytics().logEvent("edit_smooth_manual");
        BrushEvent event;
        // An existing BrushEvent is reused, so switching between brush and eraser keeps the
        // painted mask. The mask is cleared only when a new brush event replaces some other event.
        if (!(editor.getCurrentEvent() instanceof BrushEvent)) {
            editor.removeCurrentEvent();
            editor.clearMask();
            event = editor.getRenderer().createBrushEvent();
            editor.setCurrentEvent(event);
        } else {
            event = (BrushEvent) editor.getCurrentEvent();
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
                    if (editor.getCurrentEvent() != null) {
                        PointF point;
                        // An invalid coordinate breaks the stroke. Clearing lastPoint makes the
                        // next valid point start a new path instead of drawing a segment across
                        // the gap.
                        if (FloatUtils.isInvalid(x) || FloatUtils.isInvalid(y)) {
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
                                brushEvent.newPath(5, 1.0F, new PointF(point.x + 0.06f / editor.getTouchView().getParentScale(), point.y), pointFList);
                            } else {
                                brushEvent.addPoint(lastPoint, point);
                            }
                            lastPoint = point;
                        }
                    }
                }

                @Override
                public void onMoveEnd(float x, float y) {
                }
            });
        } else {
            StickerView.mode = StickerView.Mode.REERASER;
            editor.getTouchView().setVisibility(View.VISIBLE);
            // The touch distance is a thirtieth of the surface width, so a 1080-pixel-wide surface
            // gives 36.
            editor.getTouchView().setDistance(editor.getSurfaceView().getWidth() * 0.1f / 3f);
            final BrushEvent brushEvent = event;
            editor.getTouchView().setMoveCallback(new TouchView.MoveCallback() {
                private PointF lastPoint = null;

                @Override
                public void onMove(float x, float y) {
                    if (editor.getCurrentEvent() != null) {
                        PointF point;
                        if (FloatUtils.isInvalid(x) || FloatUtils.isInvalid(y)) {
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

                @Override
                public void onMoveEnd(float x, float y) {
                }
            });
        }
    }



    private com.lorrelio.manly.main.fragment.EditFragment analyticsTracker;


    private FrameLayout frameLayout;



    private DoubleListFragment chestListFragment;

    private boolean faceBoundToFrame;


    private View favouriteButton;

    private boolean accessoriesMode;
    private DoubleListFragment accessoryListFragment;
    private ModelFragment accessoriesFragment;


    private Fragment pendingFragment;


    private PreviewController editor;
    private RatioLayout ratioLayout;
    private ZoomRelativeLayout zoomLayout;
    private PopSeekBar alphaSeekBar;
    private SaverReceiver saverReceiver;
    private BeardFrameView beardFrame;
    private boolean faceDetectionFailed;

    private boolean hairEditActive, accessoriesEditActive;


    private int currentMode;
    private Fragment currentFragment;

    private boolean stickerEditProcessing;


    private List<FaceDetEntity> faceEntities;
    public Runnable afterRunnable;



    private boolean canSaveNow;
    float[] absFaceFloats;
    float[] defaultFaceFloats;

    private boolean faceDataReady;

    private void loadBeardFaces(final MaterialsInfoEntity material, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the UI thread with the bitmap capped by the 1000x1000
                // arguments. All view and editor work is posted back with runOnUiThread. If no
                // bitmap comes back, nothing changes and frameLayout stays as it was.
                final int slot = bitmapProvider.loadBitmap(file, 1000, 1000);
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
                            imageHeight2 = faceBmp.getHeight();

                            final FaceDetEntity faceEntity;
                            if (faceEntities != null && !faceEntities.isEmpty()) {
                                // When a beard is already shown and the selected frame is bound to
                                // a face, that frame's current corners are used, so a box the user
                                // moved keeps its place for the new material.
                                if (editor.getCurrentEvent() instanceof BeardEvent && beardFrame != null && faceBoundToFrame) {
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
                                faceFloats = editor.getRenderer().getCoordinateMapper().mapPoints(faceFloats);
                                faceEntity = new FaceDetEntity(null, faceFloats, null, null);
                            }
                            // With a beard already current, only its texture slot and size are
                            // replaced. Each existing BeardFrameView's face is re-applied and its
                            // frame is resized to the new bounds, and the chosen face is applied
                            // after the loop.
                            if (editor.getCurrentEvent() instanceof BeardEvent) {
                                final BeardEvent beardEvent = (BeardEvent) editor.getCurrentEvent();
                                beardEvent.replace(slot, (int) imageWidth, (int) imageHeight2);
                                for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                                    if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                                        float[] faceFloats = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceFloats();
                                        ArrayList<PointF> detParentList = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceDetParentList();
                                        FaceDetEntity faceEnt = new FaceDetEntity(null, faceFloats, null, detParentList);
                                        applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight2);
                                        ((BeardFrameView) ratioLayout.getChildAt(i)).updateFrame(ratioLayout.getWidth(), ratioLayout.getHeight(), beardEvent.getLTRBArray());
                                    }
                                }
                                applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight2);
                                editor.requestRender();
                                frameLayout.setVisibility(View.GONE);
                            } else {
                                final BeardEvent beardEvent = editor.getRenderer().createBeardEvent(
                                        MyGl.toGlFloats(faceEntity.getFloats()),
                                        slot,
                                        (int) imageWidth,
                                        (int) imageHeight2);
                                // With several faces, one frame view is added per face and each
                                // face is applied to the shared event in turn. Only the first
                                // frame is focused and becomes beardFrame.
                                if (faceEntities != null && faceEntities.size() > 1) {
                                    for (int i = 0; i < faceEntities.size(); i++) {
                                        final FaceDetEntity faceEnt = faceEntities.get(i);
                                        applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight2);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                                        final BeardFrameView frameView = new BeardFrameView(MainActivity.this);
                                        frameView.setNeedAct(false);
                                        frameView.updateFrame(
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
                                                    applyBeardFace(beardEvent, faceEnt, imageWidth, imageHeight2);
                                                    editor.requestRender();
                                                }
                                            }
                                        });
                                        frameView.setBeardCallback(new BeardFrameView.BeardCallback() {
                                            @Override
                                            public void onBeardPoints(float[] points) {
                                                // Frames report view-pixel corners, which are
                                                // normalized with y flipped before sketching. A
                                                // wrong-length array is passed on as null.
                                                beardEvent.sketch(normalizeFaceFloats(points));
                                            }
                                        });
                                        if (i == 0) {
                                            frameView.getStickerFocusHelper().focus();
                                            beardFrame = frameView;
                                        }
                                        ratioLayout.addView(frameView, params);
                                    }
                                } else {
                                    // 单张脸
                                    applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight2);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.
                                            LayoutParams(-1, -1);
                                    final BeardFrameView frameView = new BeardFrameView(MainActivity.this);
                                    // Unlike the multi-face frames, the single frame has
                                    // setNeedAct(true) and draws no line.
                                    frameView.setNeedAct(true);
                                    frameView.updateFrame(
                                            ratioLayout.getWidth(),
                                            ratioLayout.getHeight(),
                                            beardEvent.getLTRBArray());
                                    frameView.setFaceFloats(faceEntity.getFloats());
                                    frameView.setFaceDetList(faceEntity.getFaceDetList());
                                    frameView.setFaceDetParentList(faceEntity.getFaceDetParentList());
                                    frameView.setCanDrawLine(false);
                                    frameView.getStickerFocusHelper().focus();
                                    frameView.setBeardCallback(new BeardFrameView.BeardCallback() {
                                        @Override
                                        public void onBeardPoints(float[] points) {
                                            beardEvent.sketch(normalizeFaceFloats(points));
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
                                applyBeardFace(beardEvent, faceEntity, imageWidth, imageHeight2);
                                editor.setCurrentEvent(beardEvent);
                                editor.requestRender();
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

}
