package com.lorrelio.manly.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.PartAdjustToken;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.render.gl.view.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.R;
import com.lorrelio.manly.home.CourseIndex;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.BottomFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.CropFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.main.fragment.EditFragment2;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.SliderFragment;
import com.lorrelio.manly.main.fragment.SliderFragment2;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.FilterDetailFragment;
import com.lorrelio.manly.main.fragment.double_list.detail.DoubleListFragment;
import com.lorrelio.manly.main.fragment.tool.AdjustFragment;
import com.lorrelio.manly.main.fragment.tool.BrushFragment;
import com.lorrelio.manly.main.fragment.tool.FragmentResultListener;
import com.lorrelio.manly.main.fragment.tool.ModelFragment;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.setting.VideoCourseActivity;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.weight.ColorCircleViewPlus;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.RatioLayout;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.ColorlensView;
import com.lorrelio.manly.widget.cropview.CropView;
import java.io.IOException;

/**
 * This activity hosts the editor and receives the callbacks of every tool panel. Each tool opener
 * resets the state, shows its panel and pushes its own token onto the editor.
 */
public class MainActivity extends AnalyticActivity implements SlamTextureListener, WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener, FaceDetectListener, StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener, MaterialLoadListener, PanelStateListener, AdjustFragment.FragmentOptionListener, BrushFragment.FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, DoubleListFragment.ListItemListener, DoubleListFragment2.ListSelectListener, ProgressListener, CropFragment.ColorListener, ChestFragment.ChestListener, AbsFragment.AbsListener, AccessoriesFragment.OptionsListener, TattooFragment.TattooListener, ExportFragment {

    private       LinearLayout          toolLayout;
    private       ColorCircleViewPlus   colorCircleView;
    private       View                  maskView;
    private       ImageView             originalButton;
    private       RelativeLayout        imageLayout;
    private       BottomFragment        bottomPanel;
    private       RelativeLayout        topLayout;
    private       TextView              angleText;
    private       RelativeLayout        contentLayout;
    private       View                  compareButton;
    private       View                  undoButton;
    private       View                  favouriteButton;
    private       View                  redoButton;
    // 透明度调节SeekBar
    private       PopSeekBar            alphaSeekBar;
    // 绘画界面
    private       FullScreenStickerView stickerView;
    // 缩放布局
    private       ZoomRelativeLayout    layoutZoom;
    // 缩放布局父容器
    private       RatioLayout           ratioLayout;
    private       EditFragment2         mainFragment;
    private       EditFragment          editFragment;
    private       SliderFragment2       categoryFragment;
    private       FilterDetailFragment  filterDetailFragment;
    private       DoubleListFragment2   doubleListFragment;
    private       ModelFragment         maskFragment;
    // 显示画笔类型
    private       ColorlensView         colorlensView;
    private       int                   currentMode;
    protected     EditorController      editor;
    private       CropView              cropView;
    private       boolean               isInited;
    private final String                sourceId;
    private final int                   defaultWidth;
    private final int                   defaultHeight;
    private final int                   defaultPadding;
    private final int                   maxFaces;
    private final int                   menuWidth;
    private final int                   tipWidth;
    private       float                 beautyProgress;
    protected     boolean               userInteracted;
    private       boolean               doubleListVisible;
    private       ProgressMode          progressMode;
    public        Runnable              afterLoadTask;
    public        Runnable              afterRunnable;
    private final float                 baseScale;
    /**
     * Brush offset derived from the shared bar, from 0.02 to 0.08, with 0.05 when the bar is
     * centred.
     */
    private       float                 brushOffset;
    private       int                   absStatus;
    float[] pointArray;
    float[] defaultFaceFloats;
    private       boolean               accessoriesMode;

    /**
     * The listener is cleared before the bar is hidden, so a stale adjustment or brush listener
     * cannot keep writing values.
     */
    private void restoreToolPanel() {
        alphaSeekBar.setOnSeekBarChangeListener(null);
        alphaSeekBar.setVisibility(View.INVISIBLE);
        // Pages 1 to 4 rebuild their panel. A null mainFragment counts as page 1, and any other
        // page rebuilds nothing. restoreMainPanel runs in every case.
        switch (mainFragment != null ? mainFragment.getCurrentPage() : 1) {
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
                showMainFragment(new ChestFragment());
                break;
            default:
                break;
        }
        restoreMainPanel();
    }

    @Override
    public void refreshPanels() {
        // Progress mode is left before the editor is reset.
        exitProgressMode(true);
        resetEditor();
    }

    // 引导视频
    @Override
    public void openCourseForItem() {
        // The selected title is compared with localized strings, so a title that matches none of
        // them, or a missing category fragment, opens no course.
        String courseNumber = null;
        if (categoryFragment != null) {
            String selectTxt = categoryFragment.getSelectedTitle();
            if (ViewInflater.getString(R.string.set_chest).equals(selectTxt)) {
                courseNumber = "001";
            } else if (ViewInflater.getString(R.string.set_abs).equals(selectTxt)) {
                courseNumber = "002";
            } else if (ViewInflater.getString(R.string.muscles).equals(selectTxt)) {
                courseNumber = "006";
            } else if (ViewInflater.getString(R.string.slim).equals(selectTxt)) {
                courseNumber = "005";
            } else if (ViewInflater.getString(R.string.skin_color).equals(selectTxt)) {
                courseNumber = "008";
            } else if (ViewInflater.getString(R.string.height).equals(selectTxt)) {
                courseNumber = "007";
            } else if (ViewInflater.getString(R.string.beard).equals(selectTxt)) {
                courseNumber = "010";
            } else if (ViewInflater.getString(R.string.hair).equals(selectTxt)) {
                courseNumber = "015";
            } else if (ViewInflater.getString(R.string.cleaner).equals(selectTxt)) {
                courseNumber = "012";
            } else if (ViewInflater.getString(R.string.beauty).equals(selectTxt)) {
                courseNumber = "011";
            } else if (ViewInflater.getString(R.string.hair_color).equals(selectTxt)) {
                courseNumber = "013";
            } else if (ViewInflater.getString(R.string.tattoo).equals(selectTxt)) {
                courseNumber = "009";
            } else if (ViewInflater.getString(R.string.accessories).equals(selectTxt)) {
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
    public void adjustExposure() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            getAnalytics().logEvent("edit_adjust_exposure");
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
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

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustContrast() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_contrast");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[1] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustSaturation() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_saturation");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[2] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustSharpness() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_sharpness");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[3] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustHue() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_hue");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[4] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustHighlights() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_high");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[5] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustShadows() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_shadows");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[6] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    @Override
    public void adjustVignette() {
        if (editor.getCurrentToken() instanceof PartAdjustToken) {
            final PartAdjustToken adjustToken = (PartAdjustToken) editor.getCurrentToken();
            getAnalytics().logEvent("edit_adjust_vignette");
            alphaSeekBar.setRange(-50, 50);
            alphaSeekBar.setTrackStartF(0.5f);
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float fPro = (float) progress / seekBar.getMax();
                    adjustToken.getCurrentParams()[7] = fPro;

                    editor.refresh();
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
            if (ManlyApplication.isDebug()) throw new RuntimeException("adjust logic error");
        }
    }

    // 调整子面板
    public void showAdjustPanel() {
        showMainFragment(new AdjustFragment());
    }

    @Override
    public void openAdjustTab() {
        // Each tab opener first clears the previous edit state, so only one tool's token and panel
        // are active at a time.
        resetEditState();
        getAnalytics().logEvent("edit_adjust");
        showAdjustPanel();
        // The adjust panel and its category header are shown before the adjust token is pushed.
        showMaterialCategoryWithState(ViewInflater.getString(R.string.tab_adjust), false);
        editor.pushToken(editor.getPipeline().createAdjustToken());
    }

    @Override
    public void applyShadowFilter() {
        Bitmap lut = null;
        try {
            lut = BitmapFactory.decodeStream(getAssets().open("shadow_enhance_lut.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A new shadow filter is pushed only when the current token is not already one. Repeated
        // calls keep the existing token, and the filter is identified by the hash of "shadow" on
        // both sides of this check.
        if (!(editor.getCurrentToken() instanceof FilterToken) || ((FilterToken) editor.getCurrentToken()).getCurrentFilter() != "shadow".hashCode()) {
            // The current token is finished before the new one is pushed, so its edits are kept
            // below the filter.
            editor.finishCurrentToken();
            editor.pushToken(editor.getPipeline().createFilterToken("shadow".hashCode(), 0.5f, lut));
        }
    }

    // 笔刷子面板
    @Override
    public void openBrushTab() {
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
        showMaterialCategoryWithState(ViewInflater.getString(R.string.tab_brush), false);
        // The selection is cleared before the brush token is pushed.
        editor.clearSelection();
        showMainFragment(new BrushFragment());
        editor.pushToken(editor.getPipeline().createBrushToken());
    }

    // 焦点子面板
    @Override
    public void openFocusTab() {
        resetEditState();
        getAnalytics().logEvent("edit_focus");
        // Zooming is turned off while the focus view is shown.
        layoutZoom.setCanZoom(false);
        addFocusView();
        showMainFragment(new AbsFragment());
        showMaterialCategoryWithState(ViewInflater.getString(R.string.tab_focus), false);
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
    public void openCropTab() {
        resetEditState();
        getAnalytics().logEvent("edit_crop");
        // The main content is hidden and geometry editing is switched on before the crop view is
        // shown over the image.
        contentLayout.setVisibility(View.INVISIBLE);
        editor.getPipeline().setGeometryEditing(true);

        // The crop view is created once and shared by the crop and rotate tabs. Later openings
        // only show it again.
        if (cropView == null) {
            cropView = new CropView(this);
            ratioLayout.addView(cropView);
        }

        // The content ratio comes from the pipeline's current geometry. It is set before the
        // rotate/crop token is pushed, which starts at the current degree with the full rect
        // {0,0,1,1}.
        this.setContentRatio(editor.getPipeline().getXYHelper().getRatio());
        editor.pushToken(editor.getPipeline().createRotateCropToken(editor.getPipeline().getXYHelper().getDegree(), new float[]{0f, 0f, 1f, 1f}));

        cropView.setVisibility(View.VISIBLE);
        cropView.setLastCropRect(editor.getPipeline().getXYHelper().getCropRect());
        // Cropping is enabled only in this tab. The rotate tab shows the same view with cropping
        // turned off.
        cropView.setCropEnabled(true);
        // The background is black with alpha 0x90, so the zoom layout is dimmed around the crop
        // view.
        layoutZoom.setBackgroundColor(0x90000000);
        showMaterialCategoryWithState(ViewInflater.getString(R.string.tab_crop), false);
        showMainFragment(new CropFragment());
    }

    @Override
    public void setRotateDegree(float degree) {
        showRotationDegrees(degree);
        RCToken token = editor.getPipeline().findToken(RCToken.class);
        if (token != null) {
            float preDegree = token.getAfterDegree();
            // Adding 405 moves the quadrant boundaries to 45° past each right angle, so 0° gives
            // 4, 44° gives 4, 45° gives 5 and -45° gives 4. Odd and even quadrants differ in
            // orientation, so a change in parity means the image swapped between wide and tall.
            int preQ = (int) Math.floor((preDegree + 405) / 90);
            int curQ = (int) Math.floor((405 + degree) / 90);
            boolean dirty = preQ % 2 != curQ % 2;   // 切换了横向或竖向
            // The previous degree was read before this update, because both the quadrant test and
            // the jump test need it.
            token.setAfterDegree(degree);
            if (dirty) {
                this.setContentRatio(token.getXYHelper(editor.getPipeline().getImageWidth(), editor.getPipeline().getImageHeight()).getRatio());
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
            editor.refresh();

        }
    }

    /**
     * Rotates the pipeline's normalized crop rect by qs quarter turns about the centre (0.5, 0.5).
     * For quarter turns, mapRect's bounding box is exact: (0, 0, 0.5, 1) turned once becomes (0,
     * 0, 1, 0.5), and qs = 4 returns it unchanged.
     */
    protected RectF computeCropRect(int qs) {
        Matrix matrix = new Matrix();
        matrix.setRotate(qs * 90, 0.5f, 0.5f);
        RectF cropRect = new RectF(editor.getPipeline().getXYHelper().getCropRect());
        matrix.mapRect(cropRect);
        return cropRect;
    }

    @Override
    public void flipCropRect() {
        RCToken token = editor.getPipeline().findToken(RCToken.class);
        boolean vFlip = !token.getXYHelper(editor.getPipeline().getImageWidth(), editor.getPipeline().getImageHeight()).isMirrored();
        // The swapped x edges {1,0,0,1} mark the mirrored state and {0,0,1,1} the plain one. Each
        // call switches to whichever state the helper does not currently report.
        token.setAfterRect(vFlip ? new float[]{1f, 0f, 0f, 1f} : new float[]{0f, 0f, 1f, 1f});
        editor.refresh();
    }

    @Override
    public float getRotateDegree() {
        RCToken token = editor.getPipeline().findToken(RCToken.class);
        // Returns 0 when the pipeline has no rotate/crop token.
        return token == null ? 0 : token.getAfterDegree();
    }

    // 旋转子面板
    @Override
    public void openRotateTab() {
        resetEditState();
        getAnalytics().logEvent("edit_rotate");
        contentLayout.setVisibility(View.INVISIBLE);
        editor.getPipeline().setGeometryEditing(true);

        if (cropView == null) {
            cropView = new CropView(this);
            ratioLayout.addView(cropView);
        }

        this.setContentRatio(editor.getPipeline().getXYHelper().getRatio());
        editor.pushToken(editor.getPipeline().createRotateCropToken(editor.getPipeline().getXYHelper().getDegree(), new float[]{0f, 0f, 1f, 1f}));

        cropView.setVisibility(View.VISIBLE);
        cropView.setLastCropRect(editor.getPipeline().getXYHelper().getCropRect());
        cropView.setCropEnabled(false);
        layoutZoom.setBackgroundColor(0x90000000);
        showMaterialCategoryWithState(ViewInflater.getString(R.string.tab_rotate), false);
        showMainFragment(new TattooFragment());
    }

    // 覆层列表
    @Override
    public void onOverlayTabSelected() {
        openOverlayFragment();
    }

    private void openOverlayFragment() {
        // The overlay fragment is created once with type "Overlay" in its arguments. Later
        // openings reuse it and only reload its contents.
        if (filterDetailFragment == null) {
            filterDetailFragment = new FilterDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "Overlay");
            filterDetailFragment.setArguments(bundle);
        } else {
            filterDetailFragment.reload();
        }
        favouriteButton.setVisibility(View.VISIBLE);
        doubleListVisible = true;
        showMaterialCategory(getResources().getString(R.string.tab_overlay));
        // currentMode is set before the fragment is shown.
        currentMode = 7;
        showMainFragment(filterDetailFragment);
    }

    @Override
    public void onTabOneSelected() {
        // Tab selection counts as user interaction and resets the edit state before the panel
        // changes.
        userInteracted = true;
        resetEditState();
        showEditFragment();
    }

    @Override
    public void onTabTwoSelected() {
        // 打开子面板
        userInteracted = true;
        resetEditState();
        openSecondaryPanel();
    }

    private void openSecondaryPanel() {
        showMainFragment(new SliderFragment());
    }
}
