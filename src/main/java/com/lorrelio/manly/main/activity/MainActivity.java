package com.lorrelio.manly.main.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import cn.beltevo.slamtexture.waaaaahhh.StickerLogger;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorLensEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.render.surface.callback.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.base.utils.ViewInflater;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.main.MaterialCategories;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.ColorFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.main.fragment.EraserFragment;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.SliderFragment2;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.ToolFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.MaterialListFragment;
import com.lorrelio.manly.main.fragment.double_list.holder.DoubleListFragment;
import com.lorrelio.manly.main.fragment.tool.FragmentResultListener;
import com.lorrelio.manly.main.fragment.tool.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.tool.option.FragmentOptionListener;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapProvider;
import com.lorrelio.manly.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.weight.ColorCircleViewPlus;
import com.lorrelio.manly.weight.ExpandView;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.StickerView;
import com.lorrelio.manly.weight.StretchView;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.BeardFrameView;
import com.lorrelio.manly.widget.ColorlensView;
import com.lorrelio.manly.widget.holder.ActiveViewHolder;

import java.io.File;
import java.util.Arrays;

/**
 * Hosts the photo editor and acts as the callback target for its renderer, save service, tool
 * fragments and material lists. Most callbacks here touch views, so the ones that come from worker
 * threads hop onto the UI thread before doing so.
 */
public class MainActivity extends AnalyticActivity implements SlamTextureListener, WaaaaSavService.SaveCallback,
        ToolSelectListener, ColorPickListener, FaceDetectListener, StickerListener, LayoutListener,
        BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener,
        FragmentOptionListener, FragmentItemListener, FragmentResultListener, FragmentCallback,
        DoubleListCallback,
        DoubleListFragment.ListItemListener,
        DoubleListFragment2.ListSelectListener,
        ProgressListener, ColorFragment.ColorListener,
        ChestFragment.ChestListener,
        AbsFragment.AbsListener,
        AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    private static int instanceCount = 0;
    /**
     * Static, so every instance of this activity shares one logger and its "sticker_#" prefix.
     */
    public static StickerLogger sStickerIdGenerator = new StickerLogger("sticker_#");
    private LinearLayout bottomLayout;
    private ColorCircleViewPlus colorCircleView;
    private EraserFragment bottomPanel;
    private View undoButton;
    private View redoButton;
    private View favouriteButton;
    private PopSeekBar alphaSeekBar;
    private FullScreenStickerView fullScreenSticker;
    private RatioLayout ratioLayout;
    private View bottomPanelLeft;
    private View bottomPanelRight;
    private StretchView stretchView;
    private ExpandView expandView;
    private BeardFrameView beardFrame;
    private File pendingSecondFile;
    private MaterialsInfoEntity pendingThirdMaterial;
    private File pendingThirdFile;
    private Fragment currentFragment;
    private ToolFragment toolFragment;
    private SliderFragment2 categoryFragment;
    private MaterialListFragment mainListFragment;
    private MaterialListFragment secondListFragment;
    private MaterialListFragment thirdListFragment;
    private DoubleListFragment doubleListHolder;
    private ColorlensView colorlensView;
    private RecyclerView recyclerView;
    private FrameLayout frameLayout;
    private RelativeLayout stickerContainer;
    private int currentMode;
    private Editor editor;
    private MaterialsInfoEntity pendingSecondMaterial;
    private MaterialsInfoEntity lastSelectedMaterial;
    private ColorLensEvent colorLensEvent;
    private ColorLensEvent colorLensEraseEvent;
    EditFragment editFragment;
    private final String logTag;
    private final int photoRequestCode;
    private final int cameraRequestCode;
    private final int cropRequestCode;
    private final int shareRequestCode;
    private boolean applyAfterDownload;
    private ProgressMode progressMode;
    private BitmapProvider bitmapProvider;
    private boolean listReady;
    private int brushColorIndex;
    public Runnable delayedTask;
    public Runnable restoreTask;
    float[] pointArray;
    float[] defaultFaceFloats;
    private boolean beardEditing;

    /**
     * Tracks which editing flow the progress and sticker callbacks belong to. For example,
     * showMaterial picks the sticker display mode from TATTOO and ACCESSORIES.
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
     * Decodes the material off the UI thread, then attaches a new full-screen sticker and its GL
     * event on the UI thread. The category header and type fragment below are shown right away,
     * before the sticker exists.
     */
    public void showMaterial(final MaterialsInfoEntity materialsInfoEntity, final File file, final int stickerType, final String category) {
        frameLayout.setVisibility(View.GONE);
        stickerContainer.setVisibility(View.VISIBLE);
        if (bottomPanel != null) {
            bottomPanel.setActive(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Width and height bounds for the decode, so one material is loaded at no more
                // than 1000x1000 regardless of file size.
                int wid = 1000;
                final int index = bitmapProvider.loadBitmap(file, wid, wid);
                bitmapProvider.getBitmap(index);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // StickerView.displayMode is static, so this choice applies to every
                        // sticker view, not just the one created below.
                        if (progressMode == ProgressMode.TATTOO ||
                                progressMode == ProgressMode.ACCESSORIES) {
                            StickerView.displayMode = StickerView.Mode.SIZE;
                        } else {
                            StickerView.displayMode = StickerView.Mode.PREVIEW;
                        }

                        // This local shadows the fullScreenSticker field. Only
                        // ActiveViewHolder.activeSticker is pointed at the new view; the field
                        // keeps whatever it held before.
                        final FullScreenStickerView fullScreenSticker = new FullScreenStickerView(MainActivity.this);
                        fullScreenSticker.setContentFrameRatio((float)MainActivity.this.ratioLayout.getRatio());
                        fullScreenSticker.initialize();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        stickerContainer.setVisibility(View.VISIBLE);
                        stickerContainer.addView(fullScreenSticker, params);
                        ActiveViewHolder.activeSticker = fullScreenSticker;
                        fullScreenSticker.setStickerSize(bitmapProvider.getBitmap(index).getWidth(), bitmapProvider.getBitmap(index).getHeight());

                        addTag(materialsInfoEntity.type);

                        final StickerEvent event;
                        // Tattoos take their sticker type from the entity itself, and the
                        // stickerType argument is used only for the other types.
                        if ("tattoo".equals(materialsInfoEntity.type)) {
                            event = editor.getGlRenderer().createStickerEvent(fullScreenSticker.getPointArray(),
                                    MaterialsInfoEntity.getStickerType(materialsInfoEntity), index);
                        } else {
                            event = editor.getGlRenderer().createStickerEvent(fullScreenSticker.getPointArray(), stickerType, index);
                        }

                        undoButton.setSelected(false);
                        redoButton.setSelected(false);

                        // Binds the bitmap loaded above to the event by its provider index.
                        event.replace(index);

                        // Every drag or reshape sends the new corner points and the current
                        // content frame size to the GL event, so the rendered sticker follows the
                        // on-screen one.
                        fullScreenSticker.setStickerCallback(new FullScreenStickerView.StickerCallback() {
                            @Override
                            public void onStickerChanged(float[] points) {
                                sStickerIdGenerator.log("call" + Arrays.toString(points));
                                event.update(points, fullScreenSticker.getContentFrame().width(),
                                        fullScreenSticker.getContentFrame().height());
                            }

                            @Override
                            public GlQueneEvent getStickerEvent() {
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
     * A fresh EraserFragment is made on every call, with the category passed as its "type"
     * argument.
     */
    private void showTypeFragment(String category) {
        hideBottomPanels();
        this.bottomPanel = new EraserFragment();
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

                    if (ActiveViewHolder.activeSticker != null) {
                        // A hidden sticker ignores opacity changes.
                        if(((FullScreenStickerView) ActiveViewHolder.activeSticker).getVisibility()!=View.VISIBLE){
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
        if (ManlyApplication.shouldKeepLastMaterial()) {
            this.lastSelectedMaterial = entity;
        }
        if (!ManlyApplication.shouldKeepLastMaterial()) {
            this.lastSelectedMaterial = null;
        }
        showMaterial(entity, file, stickerType, category);
    }

    @Override
    public void onMaterialSelected(MaterialsInfoEntity materialsInfoEntity, final File file, int stickerTargetType, String category) {
        editMaterial(materialsInfoEntity, file, stickerTargetType, category);
    }

    @Override
    public void onMaterialDownloaded(final MaterialsInfoEntity materialsInfoEntity, final File file,
                                     boolean downloaded, int[] positions) {
        // positions must hold at least one element whenever a non-Overlay material has been
        // downloaded.
        if (downloaded && !materialsInfoEntity.type.equals("Overlay")) {
            selectMaterialPosition(positions[0]);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMaterialReady();
            }
        });
        if (ManlyApplication.shouldKeepLastMaterial()) {
            lastSelectedMaterial = materialsInfoEntity;
        }
        if (!ManlyApplication.shouldKeepLastMaterial()) {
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
                            applySecondListMaterial(materialsInfoEntity, file);
                        } else {
                            // Keep the material until the editor is ready for it
                            pendingSecondMaterial = materialsInfoEntity;
                            pendingSecondFile = file;
                            requestEditorReady();
                        }
                    }
                });
            } else if (currentFragment == thirdListFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listReady) {
                            favouriteButton.setSelected(materialsInfoEntity.isFavourite == 1);
                            applyThirdListMaterial(materialsInfoEntity, file);
                        } else {
                            pendingThirdMaterial = materialsInfoEntity;
                            pendingThirdFile = file;
                            requestEditorReady();
                        }
                    }
                });
            } else if (materialsInfoEntity.type.equals("hair")) {
                loadMaterialPreview(file, materialsInfoEntity, true);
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
                    i = bitmapProvider.loadBitmap(Uri.parse(LocalMaterialInfoEntity.getPicassoPath(path, info.originFile)));
                }

                Bitmap bitmap = bitmapProvider.getBitmap(i);

                if (bitmap != null) {
                    bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
                }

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
                            if (doubleListHolder!=null && "chest".equals(doubleListHolder.e())) {
                                floats = FullScreenStickerView.CHEST_POINTS;
                            } else if (doubleListHolder!=null && "abs".equals(doubleListHolder.e())) {
                                floats = FullScreenStickerView.ABS_POINTS;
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
                        if(fullScreenSticker!=null && StickerView.displayMode == StickerView.Mode.PREVIEW) {
                            StickerView.displayMode = StickerView.Mode.NONE;
                            fullScreenSticker.clearSelection();
                            fullScreenSticker.invalidate();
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
                int i = bitmapProvider.loadBitmap(file, wid, wid);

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

                            if(fullScreenSticker!=null && StickerView.displayMode == StickerView.Mode.PREVIEW) {
                                StickerView.displayMode = StickerView.Mode.NONE;
                                fullScreenSticker.clearSelection();
                                fullScreenSticker.invalidate();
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
    @Override
    public void resetEditor3(){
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
        stickerContainer.removeView(fullScreenSticker);
        editor.snapshotAndReset();
    }

    @Override
    public void openEditor() {

        // currentMode selects the analytics event: 1 chest, 2 abs, 3 accessories, 4 hair, 5 beard,
        // 7 tattoo, 8 eye color.
        if (currentMode == 1) {
            getAnalyticsTracker().logEvent("edit_chest");
        } else if (currentMode == 2) {
            getAnalyticsTracker().logEvent("edit_abs");
        } else if (currentMode == 4) {
            getAnalyticsTracker().logEvent("edit_hair");
        } else if (currentMode == 5) {
            getAnalyticsTracker().logEvent("edit_beard");
        } else if (currentMode == 3) {
            getAnalyticsTracker().logEvent("edit_accessories");
        } else if (currentMode == 7) {
            getAnalyticsTracker().logEvent("edit_tatto");
        }else if(currentMode == 8){
            getAnalyticsTracker().logEvent("edit_eye_color");
        }
        this.alphaSeekBar.setVisibility(View.GONE);
        this.favouriteButton.setVisibility(View.INVISIBLE);
        hideBottomPanels();
        editFragment = new EditFragment();

        if(currentMode == 8) {
            this.progressMode = ProgressMode.COLORLENS_EDIT;
            editFragment.setColorMode(true);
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
        showMainFragment(this.editFragment);
        if (fullScreenSticker != null) {
            fullScreenSticker.refreshPreview();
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
                if ("chest".equals(doubleListHolder.e())) {
                    title = ViewInflater.getString(com.lorrelio.manly.R.string.set_chest);
                } else if ("abs".equals(doubleListHolder.e())) {
                    title = ViewInflater.getString(com.lorrelio.manly.R.string.set_abs);
                }
            }
            showMaterialCategory(title);
        }

    }

    @Override
    public void onSliderToggle(boolean open) {

        if (this.categoryFragment != null) {
            this.categoryFragment.setSliderOpen(open);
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
     * color mask. The adapter must be an EditorController, which only setMaterialList styles 10–12
     * install.
     */
    @Override
    public void scrollToItem(int type, int position) {
        if (editor.getGlEvent() instanceof BrushEvent) {
            brushColorIndex = type;
            colorCircleView.setColor(type, type);
        } else {
            setColorMaskColor(type);
            colorCircleView.setColor(type, type);
        }
        this.recyclerView.getLayoutManager()
                .startSmoothScroll(((EditorController) this.recyclerView.getAdapter()).createSmoothScroller(position));

    }

    /**
     * Styles 10, 11 and 12 each get their own category list. Any other style clears the adapter
     * and hides the bottom bar. The bar is shown only outside preview mode.
     */
    public void setMaterialList(int style) {
        if (10 == style) {
            this.recyclerView.setAdapter(new EditorController(this, MaterialCategories.CATEGORY_10, this));
        } else if (11 == style) {
            this.recyclerView.setAdapter(new EditorController(this, MaterialCategories.CATEGORY_11, this));
        } else if (12 == style) {
            this.recyclerView.setAdapter(new EditorController(this, MaterialCategories.CATEGORY_12, this));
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
        if (currentMode == 1) {
            getAnalyticsTracker().logEvent("edit_chest_size");
        } else if (currentMode == 2) {
            getAnalyticsTracker().logEvent("edit_abs_size");
        } else if (currentMode == 7) {
            getAnalyticsTracker().logEvent("edit_tatto_size");
        } else if(currentMode ==8){
            getAnalyticsTracker().logEvent("edit_eye_color");
            if(colorlensView!=null){
                colorlensView.setInterrupt(false);
                colorlensView.bringToFront();
            }
        }
        this.editor.getTouchView().setVisibility(View.INVISIBLE);
        if (StickerView.displayMode != StickerView.Mode.SIZE) {
            StickerView.displayMode = StickerView.Mode.SIZE;
        }
        // Redraws only a visible sticker so the size handles appear.
        if (fullScreenSticker != null && fullScreenSticker.getVisibility() == View.VISIBLE) {
            fullScreenSticker.invalidate();
        }
    }

    @Override
    public void onSizeAction() {
        prepareSizeEdit(true);
    }

    /**
     * Reshape does nothing unless a full-screen sticker is visible.
     */
    @Override
    public void startReshapeEdit() {
        if (fullScreenSticker != null && fullScreenSticker.getVisibility() == View.VISIBLE) {
            if (currentMode == 1) {
                getAnalyticsTracker().logEvent("edit_chest_reshape");
            } else if (currentMode == 2) {
                getAnalyticsTracker().logEvent("edit_abs_reshape");
            } else if (currentMode == 7) {
                getAnalyticsTracker().logEvent("edit_tatto_reshape");
            }
            this.editor.getTouchView().setVisibility(View.INVISIBLE);
            if (StickerView.displayMode != StickerView.Mode.SHAPE) {
                StickerView.displayMode = StickerView.Mode.SHAPE;
            }

            fullScreenSticker.invalidate();
        }

    }
}
