package com.lorrelio.manly.main.activity;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import cn.beltevo.slamtexture.waaaaahhh.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.RedoUndoAnnouncer;
import cn.beltevo.slamtexture.waaaaahhh.gl.texture.slam.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.manly.entity.FaceDetEntity;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.OptionsFragment;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.color.ColorListener;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.item.adapter.ListItemListener;
import com.lorrelio.manly.main.fragment.double_list.select.ListSelectListener;
import com.lorrelio.manly.main.fragment.panel.FragmentResultListener;
import com.lorrelio.manly.main.fragment.panel.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.panel.option.FragmentOptionListener;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.save.SaverReceiver;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.BeardFrameView;
import com.lorrelio.manly.widget.ColorlensView;
import com.lorrelio.manly.widget.sticker.StickerFocus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AnalyticActivity implements SlamTextureListener,
        WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener,
        FaceDetectListener, StickerListener,
        LayoutListener, BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener, FragmentOptionListener,
        FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, ListItemListener, ListSelectListener, ProgressListener,
        ColorListener, ChestFragment.ChestListener, AbsFragment.AbsListener, OptionsFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    /**
     * Owns the current event. Events are made through its edit helper and shown with setEvent and
     * refresh.
     */
    private EditorController editor;

    private BeardFrameView beardFrame;

    private SaverReceiver saverReceiver;

    private final String LOG_TAG;
    private final int defaultWidth, defaultHeight;
    private final int maxFaces2;
    private PopSeekBar alphaSeekBar;
    private FrameLayout frameLayout;
    private ColorlensView colorlensView;
    private RatioLayout ratioLayout;
    private ColorLensEvent colorLensEvent;
    private ColorLensEvent colorLensEraseEvent;
    private DoubleListFragment accessoryListFragment;
    /**
     * Twelve x,y pairs read by setEyePoints and addColorlensView. They are shared across faces, so
     * their contents hold only until the next face is processed.
     */
    float pointArray[];
    float leftEyeCenter[], rightEyeCenter[];

    private List<FaceDetEntity> faceEntities;
    /**
     * Set once detection results have been pushed into the frame views. While true and a
     * ColorLensEvent is current, later loads reuse the faces from those views.
     */
    private boolean faceBoundToFrame;
    private boolean faceDataReady;

    private View undoButton;
    private View redoButton;
    private int imageWidth;
    private int imageHeight;
    private BitmapProvider bitmapProvider;
    public Runnable afterLoadTask;
    public Runnable afterRunnable;
    private boolean autoRefresh;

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
                final int id = bitmapProvider.loadBitmap(file, 1000, 1000);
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
                                    if (editor.getCurrentEvent() instanceof ColorLensEvent && (beardFrame != null || colorlensView != null) && faceBoundToFrame) {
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
                                    floats = editor.getEditHelper().getMatrixHelper().mapPoints(floats);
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
                                if (editor.getCurrentEvent() instanceof ColorLensEvent && colorLensEvent != null && colorLensEraseEvent != null) {
                                    colorLensEvent.replace(id, imageWidth, imageHeight);
                                    colorLensEraseEvent.replace(id, imageWidth, imageHeight);
                                    for (int i = 0; i < ratioLayout.getChildCount(); i++) {
                                        if (ratioLayout.getChildAt(i) instanceof BeardFrameView) {
                                            float[] floats = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceFloats();
                                            ArrayList<PointF> faceDetParentList = ((BeardFrameView) ratioLayout.getChildAt(i)).getFaceDetParentList();
                                            FaceDetEntity entity1 = new FaceDetEntity(null, floats, null, faceDetParentList);
                                            applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity1, imageWidth, imageHeight);
                                            ((BeardFrameView) ratioLayout.getChildAt(i)).setDisplayBounds(ratioLayout.getWidth(), ratioLayout.getHeight(), colorLensEvent.getLTRBArray());

                                        }
                                    }

                                    applyColorLensFace(colorLensEvent, colorLensEraseEvent, entity, imageWidth, imageHeight);
                                    editor.refresh();
                                    frameLayout.setVisibility(View.GONE);
                                    if (colorlensView != null) {
                                        colorlensView.refreshFace();
                                    } else {
                                        if (StickerFocus.activeView instanceof BeardFrameView) {
                                            ((BeardFrameView) StickerFocus.activeView).refreshFace();
                                        }
                                    }
                                } else {
                                    updateEyePoints(entity.getFaceDetParentList());
                                    float[] floats = entity.getFloats();
                                    // Each event gets its own list from collectEyePoints and its
                                    // own buffer made from the same floats.
                                    final ColorLensEvent colorLensEvent = editor.getEditHelper().createEvent(collectEyePoints(), id, imageWidth, imageHeight, MyGl.toBuffer(floats));
                                    final ColorLensEvent colorLensEraseEvent = editor.getEditHelper().createEraseEvent(collectEyePoints(), id, imageWidth, imageHeight, MyGl.toBuffer(floats));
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
                                        colorLensEvent.getRedoUndoAnnouncer().addListener(new RedoUndoAnnouncer.RedoUndoListener() {
                                            @Override
                                            public void onRedoSize(int size) {
                                                Log.e("msc", "redo size = " + size);
                                            }

                                            @Override
                                            public void onUndoSize(int size) {
                                                Log.e("msc", "undo size = " + size);
                                            }

                                            @Override
                                            public void onCanRedo(final boolean can) {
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

                                            @Override
                                            public void onCanUndo(final boolean can) {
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
                                        colorLensEraseEvent.getRedoUndoAnnouncer().addListener(new RedoUndoAnnouncer.RedoUndoListener() {
                                            @Override
                                            public void onRedoSize(int size) {
                                                Log.e("msc", "redo size = " + size);
                                            }

                                            @Override
                                            public void onUndoSize(int size) {
                                                Log.e("msc", "undo size = " + size);
                                            }

                                            @Override
                                            public void onCanRedo(final boolean can) {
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

                                            @Override
                                            public void onCanUndo(final boolean can) {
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
                                                @Override
                                                public void onColorlensChanged(boolean sketch, float[] floats) {
                                                    // only the focused face receives strokes
                                                    if (StickerFocus.activeView == view) {
                                                        if (sketch) {
                                                            colorLensEvent.sketch(flipFaceFloatsY(floats));
                                                        } else {
                                                            colorLensEraseEvent.sketch(flipFaceFloatsY(floats));
                                                        }
                                                    }
                                                }
                                            });
                                            view.setNeedAct(false);
                                            // pointArray, leftEyeCenter and rightEyeCenter are
                                            // shared fields that setEyePoints reads on the next
                                            // line. updateEyePoints is called for this face right
                                            // before, so each view gets whatever those fields hold
                                            // at this point.
                                            updateEyePoints(detEntity.getFaceDetParentList());
                                            view.setEyePoints(pointArray, leftEyeCenter, rightEyeCenter);
                                            view.setDisplayBounds(ratioLayout.getWidth(), ratioLayout.getHeight(), colorLensEvent.getLTRBArray());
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
                                    editor.setEvent(colorLensEvent);
                                    editor.refresh();
                                    frameLayout.setVisibility(View.GONE);
                                }
                            } else if (!faceDataReady) {
                                prepareFaceData();
                                showLoading();
                            } else {
                                showProgressView();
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
                @Override
                public void onColorlensChanged(boolean sketch, float[] floats) {
                    if (sketch) {
                        colorLensEvent.sketch(flipFaceFloatsY(floats));
                    } else {
                        colorLensEraseEvent.sketch(flipFaceFloatsY(floats));
                    }
                }
            });
            // The view gets its own copy of pointArray, so a later in-place change to the field's
            // array does not reach it. leftEyeCenter and rightEyeCenter are passed without a copy.
            colorlensView.setEyePoints(pointArray.clone(), leftEyeCenter, rightEyeCenter);
            // When a beard frame is in focus, its eye point arrays carry over to the new view.
            if (beardFrame != null) {
                colorlensView.setLeftEyePointArray(beardFrame.getLeftEyePointArray());
                colorlensView.setRightEyePointArray(beardFrame.getRightEyePointArray());
            }

            ratioLayout.addView(colorlensView);
            // editMode is static, so this switches every StickerView, not just this one.
            StickerView.editMode = StickerView.Mode.SIZE;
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
                        editor.refresh();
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

}
