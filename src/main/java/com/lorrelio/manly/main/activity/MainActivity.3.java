package com.lorrelio.manly.main.activity;

import android.animation.ValueAnimator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.SaveEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.RedoUndoAnnouncer;
import cn.beltevo.slamtexture.waaaaahhh.render.engine.SlamTextureEngine;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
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
import com.lorrelio.manly.main.fragment.adjust.FragmentResultListener;
import com.lorrelio.manly.main.fragment.adjust.ItemFragment;
import com.lorrelio.manly.main.fragment.adjust.OptionFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.item.ItemList;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.SliderFragment;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.BeardFragment;
import com.lorrelio.manly.main.fragment.MuscleFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.EraserFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.DensityUtil;
import com.lorrelio.manly.utils.ScreenUtils;
import com.lorrelio.manly.widget.popup.ActiveViewHolder;
import com.lorrelio.manly.weight.ExpandView;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.StretchView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import java.util.List;

public class MainActivity extends AnalyticActivity implements SlamTextureEngine.SlamTextureListener, WaaaaSavService.SaveCallback, ToolSelectListener,
        ColorPickListener, FaceDetectListener, StickerListener,
        LayoutListener, BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener, OptionFragment.FragmentOptionListener,
        ItemFragment.FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, ItemList.ListItemListener, DoubleListFragment2.ListSelectListener, ProgressListener, ColorFragment.ColorListener, ChestFragment.ChestListener,
        AbsFragment.AbsListener, AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    // global
    private static int instanceCount = 0;
    private int currentMode;
    private final String LOG_TAG;
    private final int defaultWidth;
    private final int defaultHeight;
    private final int padding;
    private final int margin;
    // top panel
    private View backButton, confirmButton, undoButton, redoButton, favouriteButton, originalButton;
    private View dismissView;
    private PopSeekBar alphaSeekBar;
    // fragments
    private Fragment currentFragment;
    /**
     * Fragments added to the main container, each at most once, oldest first.
     */
    private List<Fragment> fragmentHistory;

    private RelativeLayout stickerContainer;
    // 编辑处理
    private PreviewController editor;
    private boolean faceDetectionFailed;
    private FullScreenStickerView stickerView;
    // zoom
    private ZoomRelativeLayout zoomLayout;
    private StretchView stretchView;
    private StretchEvent stretchEvent;
    private LinearLayout bottomLayout;
    private RelativeLayout imageLayout;
    private boolean hairEditActive;
    private boolean accessoriesEditActive;

    /**
     * Fragments added to the bottom bar container, kept the same way.
     */
    private List<Fragment> bottomBarFragments;
    public Runnable afterLoadTask;
    public Runnable afterRunnable;
    private ColorLensEvent colorLensEvent;
    private ColorLensEvent colorLensEraseEvent;
    private final float baseScale;
    private final float targetScale;
    private float currentScale;
    float[] pointArray;
    float[] defaultFaceFloats;

    private ExpandView expandView;

    private EraserFragment bottomPanel;

    /**
     * Undo stack of cleaner nodes; redo moves nodes back here from the backup.
     */
    private final List<ESInpaintNode> cleanerNodes;

    /**
     * Redo stack for cleaner nodes, filled by undo.
     */
    private final List<ESInpaintNode> cleanerNodesBackup;

    private boolean cleanerPanelHidden = false;

    /**
     * Fragments added to the sticker container, kept the same way.
     */
    private List<Fragment> adjustmentFragments;

    private void showMainFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Only these panel types show the back and confirm buttons; every other panel hides them
        // but keeps their layout space.
        if (fragment instanceof EditFragment || fragment instanceof SliderFragment ||
                fragment instanceof ChestFragment || fragment instanceof DoubleListFragment2) {
            backButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
        }
        currentFragment = fragment;
        // onShow runs before the transaction commits, so the fragment may not yet be attached or
        // visible.
        if (currentFragment instanceof DoubleListFragment) {
            ((DoubleListFragment) currentFragment).onShow();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // hairEditActive makes the next newly added fragment replace everything in the
            // container instead of stacking. The flag is cleared at once, so only one add
            // replaces.
            if (hairEditActive) {
                hairEditActive = false;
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
     * adjustmentFragments. It shares the hairEditActive flag with showMainFragment, so whichever
     * adds first consumes it.
     */
    public void showStickerFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            if (hairEditActive) {
                hairEditActive = false;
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
        slideInView((View) findView(R.id.sticker_fragment_container), (float) ScreenUtils.getScreenHeight());
    }

    private void showBottomBarFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            // accessoriesEditActive plays the same one-shot replace role for the bottom bar.
            if (accessoriesEditActive) {
                accessoriesEditActive = false;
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
        slideInView((View) findView(R.id.fragment_container_bottom_bar), (float) DensityUtil.dpToPx(56.0F));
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
            @Override
            public void onVerticalClick() {
                // A vertical tap in the eraser panel clears the active popup view and shows the
                // bottom panel again. It does nothing when no view is active.
                if (currentFragment instanceof EraserFragment) {
                    if (ActiveViewHolder.activeView != null) {
                        ActiveViewHolder.clear();
                        if (bottomPanel != null) {
                            bottomPanel.setPanelShown(true);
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

        stretchView.setOnStatusResetListener(new StretchView.OnStatusResetListener() {
            @Override
            public void onStatusReset() {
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
                editor.setCurrentEvent(stretchEvent);
            }

            @Override
            public void onTextureVertexChanged(float[] f) {
                // Vertex changes are forwarded only while a stretch event is current; otherwise
                // they are dropped.
                if (editor.getCurrentEvent() instanceof StretchEvent) {
                    ((StretchEvent) editor.getCurrentEvent()).setTextureVertex(f);
                }
            }

            @Override
            public void onPosVertexChanged(float[] f) {
                if (editor.getCurrentEvent() instanceof StretchEvent) {
                    ((StretchEvent) editor.getCurrentEvent()).setPosVertex(f);
                }
            }

            @Override
            public void onStretchFinished() {
                if (editor.getCurrentEvent() instanceof StretchEvent) {
                    final StretchEvent b = (StretchEvent) editor.getCurrentEvent();
                    // The arrays are read on the UI thread now but used later in the GL runnable,
                    // so they hold the vertex state as of the end of the stretch.
                    final float[] a = b.getPosVertexInContent();
                    final float[] c = b.getTextureVertex();
                    final float[] d = b.getPosVertex();
                    // Texture updates must run on the GL thread, not the UI thread.
                    editor.getEngine().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            // Aspect ratio of the stretched content. The width span is taken from
                            // x of the first and eighth vertex pairs (a[0], a[14]) and the height
                            // span from their y (a[1], a[15]), then scaled by the view's
                            // width/height. For example, spans of 1.0 by 2.0 in a 1080x1920 view
                            // give 0.5 * 0.5625 ≈ 0.28.
                            float x = Math.abs(((float) (a[14] - a[0])) / ((float) (a[15] - a[1])) * ((float) b.getViewWidth() / (float) b.getViewHeight()));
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
                            b.saveUndoRedoStatus(width, height, a, c, d);
                            b.glUpdateTextureFrame(width, height, a, c);
                            b.restoreVertex();
                        }
                    });

                }
                // The beard panel is refreshed even when no stretch event is current.
                if (currentFragment instanceof BeardFragment) {
                    ((BeardFragment) currentFragment).refreshState();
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
                    if (editor.getCurrentEvent() instanceof ReshapeEvent) {
                        ReshapeEvent ev = (ReshapeEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof MuscleEvent) {
                        MuscleEvent ev = (MuscleEvent) editor.getCurrentEvent();
                        // A muscle undo counts only when undo() returns non-null. The expand view
                        // is then reset, which also refreshes a muscle panel.
                        if (ev.getRedoUndoAnnouncer().canUndo() && ev.undo() != null) {
                            resetExpandState();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof BrushEvent) {
                        BrushEvent ev = (BrushEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof StretchEvent) {
                        StretchEvent ev = (StretchEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo()) {
                            ev.undo();
                            // After undo the top of the undo stack is the state now shown. Its
                            // position vertices are converted back to view coordinates so the
                            // handles match. The clone keeps the view from sharing the stored
                            // array.
                            StretchEvent.Stretch undoStretch = (StretchEvent.Stretch) ev.getRedoUndoProxy().getUndoStack().peek();
                            stretchView.setViewPosVertex(StretchEvent.transPvToView((float[]) undoStretch.getPosVertex().clone()));
                            if (currentFragment instanceof BeardFragment) {
                                ((BeardFragment) currentFragment).refreshState();
                            }
                            stretchView.setIsStretched(false);
                        }
                    } else if (editor.getCurrentEvent() instanceof ColorMaskEvent) {
                        ColorMaskEvent ev = (ColorMaskEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canUndo() && ev.undo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof CleanerEvent) {
                        CleanerEvent ev = (CleanerEvent) editor.getCurrentEvent();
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
                        getGlEngine().undo(new SaveEvent.RatioCallback() {
                            @Override
                            public void onRatioChanged(final float i) {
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
                    if (editor.getCurrentEvent() instanceof ReshapeEvent) {
                        ReshapeEvent ev = (ReshapeEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof MuscleEvent) {
                        MuscleEvent ev = (MuscleEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo() && ev.redo() != null) {
                            resetExpandState();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof StretchEvent) {
                        StretchEvent ev = (StretchEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            // After redo the top of the undo stack is the state just reapplied, so
                            // the handles are moved to it.
                            StretchEvent.Stretch redoStretch = (StretchEvent.Stretch) ev.getRedoUndoProxy().getUndoStack().peek();
                            stretchView.setViewPosVertex(StretchEvent.transPvToView((float[]) redoStretch.getPosVertex().clone()));
                            if (currentFragment instanceof BeardFragment) {
                                ((BeardFragment) currentFragment).refreshState();
                            }
                            stretchView.setIsStretched(false);
                        }
                    } else if (editor.getCurrentEvent() instanceof BrushEvent) {
                        BrushEvent ev = (BrushEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo()) {
                            ev.redo();
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof ColorMaskEvent) {
                        ColorMaskEvent ev = (ColorMaskEvent) editor.getCurrentEvent();
                        if (ev.getRedoUndoAnnouncer().canRedo() && ev.redo() != null) {
                            getGlEngine().requestRender();
                        }
                    } else if (editor.getCurrentEvent() instanceof CleanerEvent) {
                        CleanerEvent ev = (CleanerEvent) editor.getCurrentEvent();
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
                        getGlEngine().redo(new SaveEvent.RatioCallback() {
                            @Override
                            public void onRatioChanged(final float i) {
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
                ((DoubleListFragment) currentFragment).toggleFavourite();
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


        expandView.setNeedPinCallback(new ExpandView.OnNeedPinCallback() {
            @Override
            public void onNeedPin() {
                if (currentFragment instanceof MuscleFragment) {
                    ((MuscleFragment) currentFragment).refreshState();
                }
            }
        });

        // Listener for the engine's global undo and redo history.
        getGlEngine().getRedoUndoAnnouncer().setListener(new RedoUndoAnnouncer.RedoUndoListener() {
            @Override
            public void onRedoSizeChanged(int i) {
                Log.e("msc", "redoSize = " + i);
            }

            @Override
            public void onUndoSizeChanged(int i) {
                Log.e("msc", "undoSize = " + i);
            }

            @Override
            public void onCanRedoChanged(final boolean canRedo) {
                Log.e("msc", "canRedo = " + canRedo);
                // The undo and redo buttons reflect only the global history. While a tool is
                // editing, these callbacks leave the buttons as they are. Callbacks may come off
                // the UI thread, hence the post.
                if (!editor.getEngine().isEditing()) {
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
                if (!editor.getEngine().isEditing()) {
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
        expandView.reset();
        if (currentFragment instanceof MuscleFragment) {
            ((MuscleFragment) currentFragment).refreshState();
        }
    }

    /**
     * -1 means no tool mode is active. Events are reset, overlays hidden and sticker views removed
     * before the preview refresh, so the preview is redrawn without them.
     */
    public void resetEditor4() {
        currentMode = -1;
        editor.resetEvents();
        expandView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        stickerContainer.setVisibility(View.GONE);
        stickerContainer.removeAllViews();
        stretchView.setVisibility(View.GONE);
        restoreToolPanel();
        removeFocusViews();
        editor.refreshPreview();
    }

}
