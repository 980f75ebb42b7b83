package com.lorrelio.manly.main.activity;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.beltevo.slamtexture.waaaaahhh.FloatUtils;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.RedoUndoAnnouncer;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import cn.beltevo.slamtexture.waaaaahhh.texture.view.SlamTextureView;
import com.lorrelio.debug.TouchView;
import com.lorrelio.manly.R;
import com.lorrelio.manly.entity.FaceDetEntity;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.FilterListFragment;
import com.lorrelio.manly.main.fragment.double_list.preview.PreviewListFragment;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.CategoryFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.ColorPickerFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.main.fragment.EraserFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.HomeMenuFragment;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.model.FragmentResultListener;
import com.lorrelio.manly.main.fragment.model.ModelFragment;
import com.lorrelio.manly.main.fragment.model.ModelItemFragment;
import com.lorrelio.manly.main.fragment.model.ModelOptionFragment;
import com.lorrelio.manly.utils.FacePointUtils;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.ColorlensView;
import com.lorrelio.manly.widget.sticker.ActiveViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AnalyticActivity implements ToolSelectListener, ColorPickListener, FaceDetectListener, StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener, ModelOptionFragment.FragmentOptionListener, ModelItemFragment.FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, PreviewListFragment.ListItemListener, FilterListFragment.ListSelectListener, ProgressListener, ColorFragment.ColorListener, ChestFragment.ChestListener, AbsFragment.AbsListener, AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment, SlamTextureView.SlamTextureListener, WaaaaSavService.SaveCallback {
    private final String logTag;
    private final int defaultEditMode;
    private final int maxValue;
    private final int maxFaces;
    private ColorLensEvent colorLensEvent;
    private ColorLensEvent colorLensEraseEvent;
    float[] pointArray;

    private PreviewController editor;

    private View undoButton;
    private View redoButton;
    private View favouriteButton;
    private PopSeekBar alphaSeekBar;
    private TextView angleText;

    private RelativeLayout stickerContainer;
    private FullScreenStickerView fullScreenSticker;
    private RatioLayout ratioLayout;
    private ImageView imageView;
    private final float baseScale;
    private final int defaultPadding;
    private final int defaultWidth;
    private final int defaultHeight;
    private boolean doubleListVisible;
    private Fragment currentFragment;
    private HomeMenuFragment homeMenuFragment;
    private AccessoriesFragment optionFragment;
    private EditFragment editFragment;
    private ColorPickerFragment stringFragment;
    private CategoryFragment categoryFragment;
    private DoubleListFragment chestFragment;
    private DoubleListFragment absFragment;
    private DoubleListFragment absListFragment;
    private DoubleListFragment accessoryListFragment;
    private DoubleListFragment filterDetailFragment;
    private FilterListFragment filterListFragment;
    private EraserFragment eraserFragment;
    private ModelFragment accessoriesFragment;
    private ModelFragment maskFragment;

    public Runnable afterLoadTask;
    public Runnable afterRunnable;

    private LocalMaterialInfoEntity localMaterialInfo;
    private PreviewListFragment doubleListHolder;
    private ColorlensView colorlensView;
    private int currentMode;

    private MaterialsInfoEntity pendingMaterial;
    private File pendingMaterialFile;
    private List<FaceDetEntity> faceEntities;
    private boolean faceDataReady;
    private String faceImagePath;
    private boolean autoRefresh;

    private MaterialsInfoEntity currentMaterial;
    private File imageFile;

    private boolean faceDetectPending;

    private boolean accessoriesEditActive;

    @Override
    public void setEraserMode(boolean eraser) {
        // Each mode is tracked under its own event name. Mode 8 also interrupts the colour lens
        // view.
        if (currentMode == 1) {
            getAnalyticsTracker().track("edit_chest_eraser");
        } else if (currentMode == 2) {
            getAnalyticsTracker().track("edit_abs_eraser");
        } else if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_eraser");
        } else if (currentMode == 8) {
            getAnalyticsTracker().track("edit_eye_color");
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
        if (fullScreenSticker != null) {
            fullScreenSticker.invalidate();
        }

        if (editor.getClearMaskEvent() == null) {
            Log.e("msc", "clearMask null");
        } else {
            // The undo/redo buttons follow the colour lens event when there is one, and the
            // clear-mask event otherwise.
            RedoUndoAnnouncer redoUndoAnnouncer = colorLensEvent != null ?
                    colorLensEvent.getRedoUndoAnnouncer() :
                    editor.getClearMaskEvent().getRedoUndoAnnouncer();
            redoUndoAnnouncer.addListener(new RedoUndoAnnouncer.RedoUndoListener() {
                @Override
                public void onRedoSize(int i) {
                    Log.e("msc", "bodySticker redoSize = " + i);
                }

                @Override
                public void onUndoSize(int i) {
                    Log.e("msc", "bodySticker undoSize = " + i);
                }

                @Override
                public void onCanRedo(final boolean b) {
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

                @Override
                public void onCanUndo(final boolean b) {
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

    @Override
    public void showSizeControls() {
        // This acts only on a visible active sticker. activeView is cast to FullScreenStickerView.
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_size");
        } else if (currentMode == 3) {
            getAnalyticsTracker().track("edit_acc_size");
        }
        editor.getTouchView().setVisibility(View.INVISIBLE);
        // Size mode applies to all sticker views. The active one is redrawn to show its controls.
        if (StickerView.mode != StickerView.Mode.SIZE) {
            StickerView.mode = StickerView.Mode.SIZE;
        }
        ((FullScreenStickerView) ActiveViewHolder.activeView).invalidate();
    }

    @Override
    public void showShapeControls() {
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_reshape");
        } else if (currentMode == 3) {
            getAnalyticsTracker().track("edit_acc_reshape");
        }
        editor.getTouchView().setVisibility(View.INVISIBLE);
        if (StickerView.mode != StickerView.Mode.SHAPE) {
            StickerView.mode = StickerView.Mode.SHAPE;
        }
        ((FullScreenStickerView) ActiveViewHolder.activeView).invalidate();
    }

    @Override
    public void setEraserState(boolean b) {

        // Nothing happens unless a visible sticker is active. Eraser toggles from the panel go to
        // setEraserMode instead.
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_eraser");
        } else if (currentMode == 3) {
            getAnalyticsTracker().track("edit_acc_eraser");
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
            editor.getClearMaskEvent().getRedoUndoAnnouncer().addListener(new RedoUndoAnnouncer.RedoUndoListener() {
                @Override
                public void onRedoSize(int i) {
                    Log.e("msc", "bodySticker redoSize = " + i);
                }

                @Override
                public void onUndoSize(int i) {
                    Log.e("msc", "bodySticker undoSize = " + i);
                }

                @Override
                public void onCanRedo(final boolean b) {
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

                @Override
                public void onCanUndo(final boolean b) {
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

    @Override
    public void flipSticker() {
        if (ActiveViewHolder.activeView == null || ((FullScreenStickerView) ActiveViewHolder.activeView).getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_flip");
        } else if (currentMode == 3) {
            getAnalyticsTracker().track("edit_acc_flip");
        }
        // Flips the GL event behind the active sticker's callback. refreshRender makes the change
        // show.
        StickerEvent event = (StickerEvent) ((FullScreenStickerView) ActiveViewHolder.activeView).getStickerCallback().getEvent();
        event.flip();
        editor.refreshRender();
    }

    @Override
    public void handleBackPress() {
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
            eraserFragment.setToolVisible(false);

        } else {
            eraserFragment.setToolVisible(true);
        }
    }

    @Override
    public void onCategorySelected(String category) {
        // Any category other than "accessories" opens the tattoo editor.
        if (category.equals("accessories")) {
            showAccessoriesEditor();
        } else {
            showTattooFragment();
        }
        if (currentMode == 7) {
            getAnalyticsTracker().track("edit_tatto_add");
        } else if (currentMode == 3) {
            getAnalyticsTracker().track("edit_acc_add");
        }
    }

    private void prepareFaceData() {

        // faceDetectPending is cleared only once ModelFlags reports ready. Before that, every call
        // starts another detection thread.
        if (faceDetectPending) {
            if (ModelFlags.isReady()) {
                faceDetectPending = false;
            }
            // Set before the thread starts, so readers see the data as not ready until the worker
            // thread stores the new entities.
            faceDataReady = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    faceEntities = FacePointUtils.getFaceEntities(faceImagePath);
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
        rotationView.post(afterLoadTask);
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
                    if (!FloatUtils.isInvalid(x) && !FloatUtils.isInvalid(y)) {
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

            @Override
            public void onMoveEnd(float x, float y) {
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

            fullScreenSticker = new FullScreenStickerView(MainActivity.this);
            // Sticker type 4 uses size ratio 1. All other types use 2.
            if (targetStickerType == 4) {
                fullScreenSticker.setSizeRatio(1f);
            } else {
                fullScreenSticker.setSizeRatio(2f);
            }
            // The frame ratio must be set before prepare.
            fullScreenSticker.setContentFrameRatio((float) ratioLayout.getRatio());
            fullScreenSticker.prepare();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The container is made visible before the sticker is added, so the first sticker is
            // shown.
            stickerContainer.setVisibility(View.VISIBLE);
            stickerContainer.addView(fullScreenSticker, lp);

            if (pointArray != null) {
                // points that span a real distance place the sticker, others are taken as they are
                if (Math.abs(Math.hypot((pointArray[0] - pointArray[6]), pointArray[1] - pointArray[7])) > 5) {
                    fullScreenSticker.setStickerPoint(pointArray);
                } else {
                    fullScreenSticker.setPointArray(pointArray);
                }
            } else {
                fullScreenSticker.setContentSize(bitmap.getWidth(), bitmap.getHeight());
            }

            // The GL event is built from the view's point array after placement, so it starts
            // where the view draws the sticker.
            final StickerEvent sticker = editor.getGlRenderer().createStickerEvent(fullScreenSticker.getPointArray(), targetStickerType, assetIndex);
            // This becomes the editor's current event, the one that the update callback and the
            // alpha bar act on.
            editor.setGlEvent(sticker);
            sticker.setGuideId(assetIndex);
            sticker.setGuide(true);

            fullScreenSticker.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                                                     @Override
                                                     public void update(float[] xy) {
                                                         // Positions reach the renderer only while the
                                                         // current event is a StickerEvent. They are scaled
                                                         // by the content frame size.
                                                         if (editor.getGlEvent() != null && editor.getGlEvent() instanceof StickerEvent) {
                                                             ((StickerEvent) editor.getGlEvent()).update(xy, fullScreenSticker.getContentFrame().width(), fullScreenSticker.getContentFrame().height());
                                                         }
                                                     }

                                                     @Override
                                                     public GlQueneEvent getEvent() {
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
        // The home menu is never shown in preview mode. Showing it turns autoRefresh off.
        if (!isPreviewMode()) {
            if (homeMenuFragment == null) {
                homeMenuFragment = new HomeMenuFragment();
            }
            showBottomBarFragment(homeMenuFragment);
            autoRefresh = false;
            showBottomPanels();
        }
    }

    private void showPanelFragment() {
        if (optionFragment == null) {
            optionFragment = new AccessoriesFragment();
        }
        showBottomBarFragment(optionFragment);
    }

    private void showMaterialCategory(String category) {
        if (categoryFragment == null) {
            categoryFragment = new CategoryFragment();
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
        categoryFragment.setBackVisible(true);
        showBottomBarFragment(categoryFragment);
    }

    /**
     * Same as showMaterialCategory, but the caller decides whether back is visible.
     */
    private void showMaterialCategoryWithState(String category, boolean isBackVisible) {
        if (categoryFragment == null) {
            categoryFragment = new CategoryFragment();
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
        categoryFragment.setBackVisible(isBackVisible);
        showBottomBarFragment(categoryFragment);
    }

    private void showEditFragment() {
        if (editFragment == null) {
            editFragment = new EditFragment();
        }
        showMainFragment(editFragment);
    }

    @Override
    public void onLocalMaterialSelected(LocalMaterialInfoEntity entity, String category) {
        // Stored before loading, so getLocalMaterial returns this entity while the load runs.
        localMaterialInfo = entity;
        loadLocalMaterial(category, entity);
    }

    @Override
    public LocalMaterialInfoEntity getLocalMaterial() {
        return localMaterialInfo;
    }

    @Override
    public void refreshMaterials() {
        // Refreshing materials reopens the editor.
        openEditor();
    }


    private void showChestEditor() {
        // Preview mode sets currentMode and builds a new list fragment on every call.
        if (isPreviewMode()) {
            currentMode = 1;
            doubleListHolder = PreviewListFragment.newInstance("chest");
            showMainFragment(doubleListHolder);
            showPanelFragment();
        } else {
            // Outside preview mode, the chest list is created once and shows loading only then.
            // Later visits call refresh.
            if (chestFragment == null) {
                showLoading();
                chestFragment = new DoubleListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "chest");
                chestFragment.setArguments(bundle);
            } else {
                chestFragment.refresh();
            }
            favouriteButton.setVisibility(View.VISIBLE);
            doubleListVisible = true;
            alphaSeekBar.setVisibility(View.VISIBLE);
            showMainFragment(chestFragment);
        }
    }

    private void showAbsEditor() {
        if (isPreviewMode()) {
            currentMode = 2;
            doubleListHolder = PreviewListFragment.newInstance("abs");
            showMainFragment(doubleListHolder);
            showPanelFragment();
        } else {
            // Unlike chest, abs shows loading on every visit, including refreshes.
            showLoading();
            if (absFragment == null) {
                absFragment = new DoubleListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "abs");
                absFragment.setArguments(bundle);
            } else {
                absFragment.refresh();
            }
            favouriteButton.setVisibility(View.VISIBLE);
            doubleListVisible = true;
            alphaSeekBar.setVisibility(View.VISIBLE);
            showMainFragment(absFragment);
        }
    }


    private void showFilterList() {
        if (filterListFragment == null) {
            filterListFragment = new FilterListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "filter");
            filterListFragment.setArguments(bundle);
        }
        showMainFragment(filterListFragment);
    }


    private void showStringPicker(int stringId) {
        // Leaving a double list for the picker clears doubleListVisible.
        if (currentFragment instanceof DoubleListFragment) {
            doubleListVisible = false;
        }
        // Arguments are set only when the fragment is created. Later ids go through setStringId.
        if (stringFragment == null) {
            stringFragment = new ColorPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("stringId", stringId);
            stringFragment.setArguments(bundle);
        } else {
            stringFragment.setStringId(stringId);
        }
        showMainFragment(stringFragment);
    }


}
