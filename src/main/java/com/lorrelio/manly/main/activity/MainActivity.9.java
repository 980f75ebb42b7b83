package com.lorrelio.manly.main.activity;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import cn.beltevo.slamtexture.waaaaahhh.FloatUtils;
import cn.beltevo.slamtexture.waaaaahhh.ScreenFileUtils;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.RedoUndoAnnouncer;
import cn.beltevo.slamtexture.waaaaahhh.render.texture.callback.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavReceiver;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.debug.TouchView;
import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.manly.R;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.ColorPickerFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.ToolFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.item.ItemAdapter;
import com.lorrelio.manly.main.fragment.double_list.select.ListSelectListener;
import com.lorrelio.manly.main.fragment.panel.FragmentResultListener;
import com.lorrelio.manly.main.fragment.panel.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.panel.option.FragmentOptionListener;
import com.lorrelio.manly.setting.SingleVideoCourseActivity;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.ScreenUtils;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.widget.CleanerPointView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AnalyticActivity
        implements  SlamTextureListener, WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener, FaceDetectListener,
        StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener,
        MaterialLoadListener, PanelStateListener, FragmentOptionListener, FragmentItemListener, FragmentResultListener,
        FragmentCallback, DoubleListCallback, ItemAdapter.ListItemListener, ListSelectListener, ProgressListener,
        ColorFragment.ColorListener, ChestFragment.ChestListener, AbsFragment.AbsListener,
        AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    private FullScreenStickerView fullScreenStickerView;
    private ZoomRelativeLayout zoomLayout;
    private File imageFile;
    private View undoButton, redoButton, favouriteButton;
    private ToolFragment toolFragment;
    private RecyclerView recyclerView;
    private final String logTag;
    private final int requestCodePick;
    private final int requestCodeCamera;
    private final int requestCodeCrop;
    private final int requestCodeShare;
    private final int requestCodeSetting;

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
                // to the left, and touching the lower left slides it back. The two flags keep each
                // slide from starting again on every move event while the finger stays in that
                // zone.
                if (y > 0.6 && x > 0.75 && cleanerPanelShown) {
                    cleanerPanelShown = false;
                    cleanerPanelHidden = true;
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
                if (y > 0.6 && x < 0.25 && cleanerPanelHidden) {
                    cleanerPanelShown = true;
                    cleanerPanelHidden = false;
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
                points = editor.getGlRenderer().getMatrixHelper().mapPoints(points);
                editor.previewTexture.getPreviewRender().setCropPoints(points);
                editor.previewTexture.refreshPreview();
            }

            @Override
            public void onTap(float sx, float sy) {
                float[] f = new float[]{sx, sy};
                // The tap position is taken through the renderer's matrix into normalised image
                // coordinates. A NaN or otherwise invalid result means the tap was outside the
                // image, and it is ignored.
                f = editor.getGlRenderer().getMatrixHelper().mapPoints(f);
                sx = f[0];
                sy = f[1];
                Log.e("msc", "x = " + sx + "  y = " + sy);
                PointF point = FloatUtils.isInvalid(sx) || FloatUtils.isInvalid(sy) ? null : new PointF(sx, sy);
                if (point != null) {
                    ESInpaintNode esInpaintNode = new ESInpaintNode();
                    esInpaintNode.setPoint(new PointF(point.x * bitmap.getWidth(), point.y * bitmap.getHeight()));
                    esInpaintNode.setBitmapWidth(bitmap.getWidth());
                    esInpaintNode.setBitmapHeight(bitmap.getHeight());
                    float brushRadius = 30;
                    // The mapped length of a vector 30 units long gives the brush radius after the
                    // renderer's transform. Dividing it by the touch view's parent scale removes
                    // the zoom, so a tap covers the same part of the image at any zoom level.
                    float[] pt1 = editor.getGlRenderer().getMatrixHelper().mapPoints(new float[]{brushRadius, 0, 0, 0});
                    brushRadius = (float) Math.hypot(pt1[0] - pt1[2], pt1[1] - pt1[3]);
                    esInpaintNode.setRadio(brushRadius / editor.getTouchView().getParentScale());
                    // Nodes build up across taps, and the whole list is passed each time. Every
                    // cleaner pass therefore replays all earlier taps on the same bitmap.
                    cleanerNodes.add(esInpaintNode);
                    Log.e("msc", "bitmap.id = " + bitmap.toString());
                    event.doCleaner(cleanerNodes, bitmap, new CleanerEvent.Callback() {
                        @Override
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

                        @Override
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
            event.getRedoUndoAnnouncer().addListener(new RedoUndoAnnouncer.RedoUndoListener() {
                @Override
                public void onRedoSizeChanged(int i) {
                    Log.e("msc", "redo size = " + i);
                }

                @Override
                public void onUndoSizeChanged(int i) {
                    Log.e("msc", "undo size = " + i);
                }

                @Override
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

                @Override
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

    private boolean cleanerPanelShown;
    private boolean cleanerPanelHidden;
    private final List<ESInpaintNode> cleanerNodes;
    private final List<ESInpaintNode> cleanerNodesBackup;
    private MaterialsInfoEntity currentMaterial;
    private ColorPickerFragment stringFragment;
    private int currentMode;
    private boolean colorLensPending;
    private List<Fragment> fragmentHistory;
    private boolean accessoriesMode;
    private boolean canSaveNow;
    private Target imageLoader2;
    private File outputFile;
    private int brushColorIndex;

    @Override
    public void onCleanerSelected() {
        resetEditState();
        getAnalytics().logEvent("edit_acne");
        showStringPicker(R.string.cleaner_description);
        currentMode = 9;
        showMaterialCategory(getResources().getString(R.string.cleaner));
        // This flag makes the tutorial video play only the first time the cleaner is chosen.
        if (!ModelFlags.getBoolean("VIDEO_TYPE_cleanser", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_cleanser", true);
            SingleVideoCourseActivity.a(this, "012");
        }
        final CleanerEvent cleanerEvent = editor.getGlRenderer().getCleanerEvent();

        editor.setClearMaskEvent(cleanerEvent);
        // A cached copy of the screen file is decoded on a worker thread, and the cleaner is
        // started back on the main thread. The return stops Picasso from loading the same image a
        // second time.
        final File cachedFile = ScreenFileUtils.findCachedFile(editor.getGlRenderer().getScreenSource().getScreenFile());
        if (cachedFile != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap tmp = ScreenFileUtils.decodeBitmap(cachedFile);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadCleanerImage(tmp, cleanerEvent);
                        }
                    });
                }
            }).start();
            return;
        }
        // Picasso keeps only a weak reference to a Target. Storing it in imageLoader2 stops it
        // being collected before the bitmap arrives.
        Picasso.with(this).load(editor.getGlRenderer().getScreenSource().getScreenFile()).into(imageLoader2 = new Target() {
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

    /**
     * This is static, so it is shared by every instance of the activity.
     */
    public static boolean eyeColorMode;

    @Override
    public void onHairColorSelected() {
        resetEditState();
        showHairFragment();
        setMaterialList(11);
        onColorMaskEraseClicked();
        if (stringFragment != null) {
            stringFragment.setDescription(R.string.set_hair_color);
        }
        if (!ModelFlags.getBoolean("VIDEO_TYPE_hairColor", false)) {
            ModelFlags.putBoolean("VIDEO_TYPE_hairColor", true);
            SingleVideoCourseActivity.a(this, "013");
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

    private DoubleListFragment accessoryListFragment;
    private void showColorLensFragment() {
        // The fragment is created once and its "ColorLens" arguments are set only then. Later
        // calls reuse it and refresh it instead.
        if (accessoryListFragment == null) {
            accessoryListFragment = new DoubleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "ColorLens");
            accessoryListFragment.setArguments(bundle);
            currentFragment = accessoryListFragment;
        } else {
            currentFragment = accessoryListFragment;
            accessoryListFragment.refresh();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        currentMode = 8;
        showMainFragment(accessoryListFragment);
    }

    @Override
    public void onEyeColorSelected() {
        resetEditState();
        getAnalytics().logEvent("edit_eye_color");
        selectEyeColor();
    }

    @Override
    public void onPaintBrushSelected(boolean simpleMode) {
        getAnalytics().logEvent("edit_brush_paint");
        setMaterialList(12);
        // The colour is read once, when the brush is chosen. Changing the selection later does not
        // affect this handler until the brush is chosen again.
        brushColorIndex = ((EditorController) recyclerView.getAdapter()).getSelectedColor();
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
                        PointF point = FloatUtils.isInvalid(sx) || FloatUtils.isInvalid(sy) ? null : new PointF(sx, sy);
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
                                event.newColorPath(brushColorIndex,
                                        new PointF(point.x +  brushOffset / editor.getTouchView().getParentScale(), point.y), points);
                            }
                            lastPoint = point;
                        }
                    }
                }

                @Override
                public void onTap(float sx, float sy) {

                }

                // Each handler keeps its own last point, so strokes from an earlier brush handler
                // are never continued.
                private PointF lastPoint = null;
            });
        }
    }

    @Override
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
                        PointF point = FloatUtils.isInvalid(sx) || FloatUtils.isInvalid(sy) ? null : new PointF(sx, sy);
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

                @Override
                public void onTap(float sx, float sy) {

                }

                private PointF lastPoint = null;
            });
        }
    }

    @Override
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
                        PointF point = FloatUtils.isInvalid(sx) || FloatUtils.isInvalid(sy) ? null : new PointF(sx, sy);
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

                @Override
                public void onTap(float sx, float sy) {

                }

                private PointF lastPoint = null;
            });
        }
    }

    private float brushOffset;
    float[] pointArray;
    float[] defaultFaceFloats;
    private PreviewController editor;
    private StretchEvent stretchEvent;
    public Runnable afterRunnable;
    public Runnable afterLoadTask;
    private WaaaaSavReceiver saveReceiver;
    private Fragment currentFragment;
    private ProgressMode progressMode;

    private enum ProgressMode {
        NONE, TATTOO, BEARD_SELECT, BEARD_EDIT, COLORLENS_SELECT, COLORLENS_EDIT, ACCESSORIES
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
                    PointF point = FloatUtils.isInvalid(x) || FloatUtils.isInvalid(y) ? null : new PointF(x, y);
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

            @Override
            public void onTap(float x, float y) {

            }

            private PointF lastPoint = null;
        });
    }


}
