package com.lorrelio.manly.main.activity;

import android.animation.Animator;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.beltevo.slamtexture.waaaaahhh.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.ScreenFileUtils;
import cn.beltevo.slamtexture.waaaaahhh.render.texture.callback.SlamTextureListener;
import cn.beltevo.slamtexture.waaaaahhh.event.CenterFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.LineFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;
import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.R;
import com.lorrelio.manly.main.listener.AdjustListener;
import com.lorrelio.manly.main.listener.BrushModeListener;
import com.lorrelio.manly.main.listener.PreviewListener;
import com.lorrelio.manly.main.listener.ToolSelectListener;
import com.lorrelio.manly.main.listener.ColorPickListener;
import com.lorrelio.manly.main.listener.FaceDetectListener;
import com.lorrelio.manly.main.listener.StickerListener;
import com.lorrelio.manly.main.listener.LayoutListener;
import com.lorrelio.manly.main.fragment.AbsFragment;
import com.lorrelio.manly.main.fragment.AccessoriesFragment;
import com.lorrelio.manly.main.fragment.ChestFragment;
import com.lorrelio.manly.main.fragment.EditFragment;
import com.lorrelio.manly.main.fragment.EditFragment2;
import com.lorrelio.manly.main.fragment.ExportFragment;
import com.lorrelio.manly.main.fragment.FragmentCallback;
import com.lorrelio.manly.main.fragment.ProgressListener;
import com.lorrelio.manly.main.fragment.TattooFragment;
import com.lorrelio.manly.main.fragment.color.ColorListener;
import com.lorrelio.manly.main.fragment.panel.FragmentResultListener;
import com.lorrelio.manly.main.fragment.panel.option.FragmentOptionListener;
import com.lorrelio.manly.main.fragment.panel.item.FragmentItemListener;
import com.lorrelio.manly.main.fragment.double_list.DoubleListCallback;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment;
import com.lorrelio.manly.main.fragment.double_list.DoubleListFragment2;
import com.lorrelio.manly.main.fragment.double_list.list.item.ListItemListener;
import com.lorrelio.manly.main.fragment.double_list.select.ListSelectListener;
import com.lorrelio.manly.pro.ProActivity;
import com.lorrelio.manly.save.MediaSaver;
import com.lorrelio.manly.save.SaveActivity;
import com.lorrelio.manly.save.SaverReceiver;
import com.lorrelio.manly.save.SaverService;
import com.lorrelio.manly.utils.DensityUtil;
import com.lorrelio.manly.utils.ExifHelper;
import com.lorrelio.manly.utils.FileUtil;
import com.lorrelio.manly.utils.MediaScanner;
import com.lorrelio.manly.utils.ScreenUtils;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.bmpprovider.BitmapCache;
import com.lorrelio.manly.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.utils.showme.ShowMeManager;
import com.lorrelio.manly.weight.ExpandView;
import com.lorrelio.manly.weight.FullScreenStickerView;
import com.lorrelio.manly.weight.StretchView;
import com.lorrelio.manly.weight.ZoomRelativeLayout;
import com.lorrelio.manly.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly.widget.cropview.FocusView2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.x;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Editor screen for one photo. It implements the listener interfaces of its panels and fragments,
 * loads the input image in onCreate, and runs the save flow through SaverService and a broadcast
 * receiver.
 */
public class MainActivity extends AnalyticActivity
        implements SlamTextureListener, WaaaaSavService.SaveCallback, ToolSelectListener, ColorPickListener, FaceDetectListener, StickerListener, LayoutListener, BrushModeListener, AdjustListener, PreviewListener, EditorController, MaterialLoadListener, FragmentOptionListener, FragmentItemListener, FragmentResultListener, FragmentCallback, DoubleListCallback, ListItemListener, ListSelectListener, ProgressListener,ColorListener
        ,ChestFragment.ChestListener,AbsFragment.AbsListener,AccessoriesFragment.OptionsListener,TattooFragment.TattooListener,ExportFragment{

    private final String LOG_TAG;
    private final int defaultWidth;
    private final int defaultHeight;
    private final int defaultPadding;


    private MaterialsInfoEntity pendingMaterial;
    private File pendingMaterialFile;
    private boolean isPaused;
    private StretchView stretchView;
    private SurfaceController editor;
    private RelativeLayout stickerContainer;
    private LinearLayout bottomLayout;
    private PopSeekBar alphaSeekBar;
    private ExpandView expandView;
    private View backButton, confirmButton;
    private ImageView imageView;
    private View loadingView;
    private boolean beardSelected;
    private ZoomRelativeLayout zoomLayout;
    private boolean canSaveNow;
    private Bitmap baseBitmap;
    public Runnable afterRunnable;
    public Runnable pendingRunnable;
    private MaterialsInfoEntity beardEntity;
    private SaverReceiver saverReceiver;
    private boolean beardEditing;
    private boolean colorLensPending;
    private FocusView2 focusView;
    private boolean autoRefresh;
    private View animLayout;
    private boolean hairEditActive;
    private boolean accessoriesEditActive;
    private boolean filterEditActive;
    private int currentIndex;
    private boolean pendingApply;
    private float stretchValue;
    float[] touchPoints;
    float[] lastPoints;


    private x imageLoader;
    private List<Fragment> bottomBarFragments;


    private DoubleListFragment accessoryListFragment;
    private DoubleListFragment2 doubleListFragment;
    private EditFragment editFragment;
    private EditFragment2 mainFragment;
    private Fragment currentFragment;


    private BitmapCache bitmapCache;
    private StretchEvent stretchEvent;
    private FullScreenStickerView stickerView;
    private AccessoriesFragment optionFragment;


    private Set<String> selectedTags;
    private View favouriteButton;
    private String faceImagePath;


    @Override
    public void showCenterFocusMode() {
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar position to the 0 to 1 range; with the range set to 0 to 100,
                // position 30 gives 0.3. Changes are dropped until a CenterFocusProxy exists.
                final float f = (float) progress / seekBar.getMax();
                CenterFocusProxy proxy = editor.getEngine().findEffect(CenterFocusProxy.class);
                if (proxy != null) {
                    proxy.setProgress(f);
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
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0.0f);
        // Starts at half of getMax(), which matches the 0.5 progress given to the proxy below.
        alphaSeekBar.setProgress(Math.round(alphaSeekBar.getMax() * 0.5f));
        CenterFocusProxy proxy = editor.getEngine().findEffect(CenterFocusProxy.class);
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
            editor.clearEffects();
            proxy = editor.getEngine().createCenterFocus(0.5f,
                    positions.get(0),
                    positions.get(1)
            );
            editor.applyEffect(proxy);
        }
        editor.getEngine().refresh();
    }

    @Override
    public void showLineFocusMode() {
        alphaSeekBar.setVisibility(View.VISIBLE);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final float f = (float) progress / seekBar.getMax();
                LineFocusProxy proxy = editor.getEngine().findEffect(LineFocusProxy.class);
                if (proxy != null) {
                    proxy.setProgress(f);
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
        alphaSeekBar.setRange(0, 100);
        alphaSeekBar.setTrackStartF(0.0f);
        alphaSeekBar.setProgress(Math.round(alphaSeekBar.getMax() * 0.5f));
        LineFocusProxy proxy = editor.getEngine().findEffect(LineFocusProxy.class);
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
            editor.clearEffects();
            proxy = editor.getEngine().createLineFocus(0.5f,
                    positions.get(0),
                    positions.get(1),
                    positions.get(2));
            editor.applyEffect(proxy);
        }
        editor.getEngine().refresh();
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
                @Override
                public void onFocusMoved(int type, float maxR, float[]... points) {
                    synchronized (MainActivity.this) {
                        // Focus moves change effects only while an AbsFragment is the current
                        // panel.
                        if (currentFragment != null && currentFragment instanceof AbsFragment) {
                            // Falls back to half strength when there is no seek bar. Otherwise it
                            // uses the bar's position, so 30 of 100 gives 0.3.
                            float f = 0.5f;
                            if (alphaSeekBar != null) {
                                f = (float) alphaSeekBar.getProgress() / alphaSeekBar.getMax();
                            }
                            if (points.length == 2) {
                                CenterFocusProxy proxy = editor.getEngine().findEffect(CenterFocusProxy.class);
                                if (proxy != null) {
                                    proxy.setProgress(f);
                                    proxy.setCenterPoint(points[0]);
                                    proxy.setRadiusPoint(points[1]);
                                } else {
                                    // Unlike showCenterFocusMode, this path adds the effect
                                    // without clearing the others first.
                                    proxy = editor.getEngine().createCenterFocus(f,
                                            points[0],
                                            points[1]);
                                    editor.applyEffect(proxy);
                                }
                                editor.requestRender();
                            } else if (points.length == 3) {
                                LineFocusProxy proxy = editor.getEngine().findEffect(LineFocusProxy.class);
                                if (proxy != null) {
                                    proxy.setProgress(f);
                                    proxy.setFirstPoint(points[0]);
                                    proxy.setSecondPoint(points[1]);
                                    proxy.setRadiusPoint(points[2]);
                                } else {
                                    proxy = editor.getEngine().createLineFocus(f,
                                            points[0],
                                            points[1],
                                            points[2]);
                                    editor.applyEffect(proxy);
                                }
                                editor.getEngine().refresh();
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
    public BitmapCache getBitmapProvider() {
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
     * The receiver is registered before the service starts, so a "manly.saved" broadcast sent
     * right away still has a listener. Each outcome, success or error, hides the loading view,
     * clears beardEditing and unregisters the receiver.
     */
    private void startSaving() {
        this.saverReceiver = new SaverReceiver() {
            @Override
            public void onSaved(String s) {
                // Only a non-empty path is handed to the media scanner.
                if (!TextUtils.isEmpty(s))
                    MediaScanner.scanFile(MainActivity.this, new File(s));
                hideLoading();
                beardEditing = false;

                Bundle b = new Bundle();
                // The save args are rebuilt from the engine's state when the broadcast arrives.
                // The path from the broadcast also goes in, under "savefile".
                MediaSaver.putSaveArgs(b, editor.getEngine().getSaveTarget().getSavedFile(),
                        editor.getEngine().getExportConfig().getFormat(), editor.getEngine().getExportConfig().getOption(MyGl.exportKey),
                        editor.getEngine().getEditRecord(),
                        ShowMeManager.getInstance().getSaveOption());
                b.putSerializable("savefile", s);
                // The joined tags and the original "file" extra go to SaveActivity together with
                // the bundle.
                SaveActivity.launch(activity, b, joinTags(), getIntent().getStringExtra("file"));
                unregisterReceiver(this);

            }

            @Override
            public void onError(String s) {
                hideLoading();
                beardEditing = false;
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

        // beardEditing stays true from here until onSaved or onError clears it.
        beardEditing = true;
        Bundle b = new Bundle();
        MediaSaver.putSaveArgs(b, editor.getEngine().getSaveTarget().getSavedFile(),
                editor.getEngine().getExportConfig().getFormat(), editor.getEngine().getExportConfig().getOption(MyGl.exportKey), editor.getEngine().getEditRecord(),
                ShowMeManager.getInstance().getSaveOption());
        SaverService.startSaving(this, b);
        showLoading();
    }

    /**
     * Saving never runs in preview mode, and it is refused while the engine is still editing. It
     * starts only when canSaveNow is set and a saved or display file exists. Otherwise the request
     * is marked in beardSelected and the loading view stays up, so beardSelected is true exactly
     * when the latest request was deferred.
     */
    private synchronized void trySave() {

        if (isPreviewMode())
            return;

        if (this.editor.getEngine().isEditing()) {// 处于编辑状态
            Toast.makeText(this, "editing please save the result", Toast.LENGTH_LONG).show();
            return;
        }
        final File savedFile = editor.getEngine().getSaveTarget().getSavedFile();
        final File displayFile = ScreenFileUtils.getDisplayFile(savedFile);
        // Either file is enough, and a null file counts as absent.
        boolean hasFile = (savedFile != null && savedFile.exists()) || (displayFile != null && displayFile.exists());
        if (this.canSaveNow && hasFile) {// 可以save
            beardSelected = false;
            getAnalytics().logEvent("do_saved");
            startSaving();
        } else {// 等待save
            beardSelected = true;
            showLoading();
        }
    }

    @Override
    public MaterialsInfoEntity getPendingMaterial() {
        if (this.beardEntity != null) {
        }
        return this.beardEntity;
    }

    /**
     * Leaves edit mode first, then hides every overlay, drops stickers and focus views, and clears
     * all effects.
     */
    @Override
    public void resetEditor() {
        this.editor.exitEdit();
        this.expandView.setVisibility(View.GONE);
        this.bottomLayout.setVisibility(View.INVISIBLE);
        this.stickerContainer.setVisibility(View.GONE);
        this.stickerContainer.removeAllViews();
        this.stretchView.setVisibility(View.GONE);
        removeFocusViews();
        this.editor.clearEffects();
    }

    /**
     * Does nothing unless userTrigger is true. In debug builds the filter is kept as beardEntity,
     * which getPendingMaterial returns; in other builds it is cleared.
     */
    @Override
    public void applyFilter(FilterMaterialsInfoEntity filter, File file, float value, boolean userTrigger) {

        if (userTrigger) {
            if (ManlyApplication.isDebug()) {
                this.beardEntity = filter;
            }

            if (!ManlyApplication.isDebug()) {
                this.beardEntity = null;
            }

            if (userTrigger) {
                getAnalytics().logEvent("edit_adjust");
            }
            // If the bar is hidden and the base bitmap is not loaded yet, the method returns
            // before applying the filter or adding its tag. beardEntity has already been updated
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

            // autoRefresh makes the filter category header show only once per activity.
            if (!autoRefresh) {
                showMaterialCategoryWithState(ViewInflater.getString(R.string.filter), false);
                autoRefresh = true;
            }
            editor.applyEffect(editor.getEngine().createFilter(filter.uniqueID, value));
            addTag(filter.type);
            // Only drags by the user reach the fragment and the engine. The setProgress call below
            // passes fromUser as false, so it pushes nothing back; the engine already has the
            // value from createFilter.
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float value = (float) progress / seekBar.getMax();
                    if (doubleListFragment != null && fromUser) {
                        doubleListFragment.updateProgress(value);
                        // This expects the FilterToken effect applied above to be present.
                        editor.getEngine().findEffect(FilterToken.class).setCurrentFilterProgress(value);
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
     * In preview mode back closes the screen. Otherwise handleBack2 decides.
     */
    @Override
    public void handleBack() {
        if(isPreviewMode()){
            finish();
        }else{
            handleBack2();
        }

    }

    @Override
    public void handlePreview() {
        if(isPreviewMode()){
            String previewIntent = getIntent().getStringExtra("preview");
            if("chest".equals(previewIntent)){
                getAnalytics().logEvent("try_chest_free");
                ProActivity.launchWithType(this, "chest");
            }else if ("abs".equals(previewIntent)){
                getAnalytics().logEvent("try_abs_free");
                ProActivity.launchWithType(this, "abs");
            }
        }else{
            // Outside preview mode the pro page always opens with "muscle".
            ProActivity.launchWithType(this, "muscle");
        }
    }

    // only used for chest and abs
    private boolean isPreviewMode(){
        String previewType = getIntent().getStringExtra("preview");
        return !TextUtils.isEmpty(previewType);
    }


    @Override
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

    @Override
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All three edit panels start enabled.
        this.hairEditActive = true;
        this.accessoriesEditActive = true;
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
                        input = new File(FileUtil.getInstance().getAssetDir(activity),"manchest.jpg");
                    }else if("abs".equals(previewIntent)){
                        input = new File(FileUtil.getInstance().getAssetDir(activity),"manabs.jpg");
                    }else{
                        finish();
                        return;
                    }

                    // A missing asset throws in debug builds and closes the screen in other
                    // builds.
                    if(!input.exists()){
                        if(ManlyApplication.isDebug()){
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
                        if (ManlyApplication.isDebug()) {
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
                    int rot = ExifHelper.getRotation(input.getAbsolutePath());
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
                        editor.getEngine().loadImage(input, MainActivity.this,
                                ScreenUtils.getScreenWidth(),
                                Math.round((float) ScreenUtils.getScreenHeight() * 4.f / 5.f)
                        );
                        openPendingEntity();// 素材

                        editor.requestRender();
                        if(isPreviewMode()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Slides animLayout to y 0 over 300 ms. colorLensPending is
                                    // true while the animation runs and is cleared when it ends or
                                    // is cancelled.
                                    animLayout.animate().setDuration(300).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            colorLensPending = true;
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            colorLensPending = false;
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            colorLensPending = false;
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
                    Picasso.with(MainActivity.this).load(input).a(DensityUtil.dp2px(51.0F), DensityUtil.dp2px(51.0F)).c().a(imageLoader);
                }


                // Loaded into imageView at screen size. When the callback below runs, it takes the
                // content ratio from the decoded bitmap, which replaces the estimate made above.
                Picasso.with(MainActivity.this).load(input).a(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()).e().d().a(imageView, new com.squareup.picasso.e() {
                    @Override
                    public void a() {
                        // This cast expects imageView to hold a BitmapDrawable by the time the
                        // callback runs.
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                        if(isPreviewMode()){
                            editor.getEngine().showPreview();
                        }

                        float newRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                        setContentRatio(newRatio);
                    }

                    @Override
                    public void b() {

                    }
                });
            }

        });
    }


}
