package com.lorrelio.manly_pro.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.main.activity.ShadowFragment;
import com.lorrelio.manly_pro.main.fragment.CropFragment;
import com.lorrelio.manly_pro.main.fragment.EditorMenuFragment;
import com.lorrelio.manly_pro.main.fragment.FocusFragment;
import com.lorrelio.manly_pro.main.fragment.RotateFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.FilterFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsListFragment;
import com.lorrelio.manly_pro.main.fragment.sticker.AdjustFragment;
import com.lorrelio.manly_pro.main.fragment.sticker.BrushFragment;
import com.lorrelio.manly_pro.main.service.TempSaverService;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.save.SaverService;
import com.lorrelio.manly_pro.setting.VideoCourseActivity;
import com.lorrelio.manly_pro.testing.Editors;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.weight.RatioLayout;
import com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar;
import com.lorrelio.manly_pro.widget.RotateWheelView;
import com.lorrelio.manly_pro.widget.cropview.CropView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.beltevo.gpuimageplus.beauty.LutFilter;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CenterFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.LineFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.PartAdjustToken;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import contentserver.ContentServer;

import static com.lorrelio.manly_pro.testing.Editors.click;
import static com.lorrelio.manly_pro.testing.Editors.engine;
import static com.lorrelio.manly_pro.testing.Editors.field;
import static com.lorrelio.manly_pro.testing.Editors.idle;
import static com.lorrelio.manly_pro.testing.Editors.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's filter tab and the editor menu's tools, each opened through its button on a photo
 * opened as the picker opens it (MainActivity.launch).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
    private ContentServer server;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3c5e7a9b1d2f4068");
        // A phone has OpenGL ES 2 (gpuimage checks it before drawing the filter previews).
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        RealmManager.getInstance().close();
    }

    @Test
    public void theFilterTabListsTheServersFiltersAndAppliesATappedOneAtTheDefaultIntensity() throws Exception {
        server = StandIn.start();
        final MainActivity editor = open();
        // the list opens once the thumbnail of the photo (its preview source) is loaded
        StandIn.await("the filter list", new Callable<Boolean>() {
            public Boolean call() {
                click(editor, R.id.bottom_bar_filter);
                return shown(editor) instanceof FilterFragment;
            }
        });
        final RecyclerView list = (RecyclerView) editor.findViewById(R.id.recycler_detail);
        StandIn.await("the filters", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 5;
            }
        });
        // the first tap fetches the LUT, the next one applies it
        StandIn.await("the filter applied", new Callable<Boolean>() {
            public Boolean call() {
                row(list, 1).itemView.performClick();
                return engine(editor).findEvent(FilterToken.class) != null;
            }
        });
        // the cells of the fetched LUT (Warm and Sunset share its file) show their rendered previews
        StandIn.await("the previews", new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) field(row(list, 1), "bitmapLoaded") && (Boolean) field(row(list, 2), "bitmapLoaded");
            }
        });
        FilterToken token = engine(editor).findEvent(FilterToken.class);
        assertEquals(129, token.getCurrentFilter());
        assertEquals(0.6666667f, token.getCurrentFilterProgress(), 1e-6f);
        // the engine draws it with a LUT filter made from the list's material (GL thread, off the main one)
        final Object[] filter = new Object[1];
        final FreedomRender engine = engine(editor);
        Thread gl = new Thread(new Runnable() {
            public void run() {
                filter[0] = engine.getRenderConfig().getFilter(129);
            }
        });
        gl.start();
        gl.join();
        assertTrue(filter[0] instanceof LutFilter);
        PopSeekBar bar = (PopSeekBar) editor.findViewById(R.id.seek_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(67, bar.getProgress());
        // a drag on the bar sets the filter's intensity
        android.widget.SeekBar seekBar = (android.widget.SeekBar) bar.findViewById(R.id.bc_temp_seekbar);
        touch(seekBar, 0.25f);
        assertTrue(seekBar.getProgress() < 50);
        assertEquals((float) seekBar.getProgress() / seekBar.getMax(), token.getCurrentFilterProgress(), 1e-6f);

        // "none" takes it off
        row(list, 0).itemView.performClick();
        idle();
        assertNull(engine(editor).findEvent(FilterToken.class));

        // a pro filter, unpaid, opens the pro screen instead
        row(list, 2).itemView.performClick();
        idle();
        assertEquals(ProActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertNull(engine(editor).findEvent(FilterToken.class));
    }

    @Test
    public void theOverlayTabPutsTheTappedOverlayOnThePhotoAsASticker() throws Exception {
        server = StandIn.start();
        final MainActivity editor = openMenu();
        click(editor, R.id.tab_overlay);
        assertTrue(shown(editor) instanceof MaterialsListFragment);
        final RecyclerView list = (RecyclerView) editor.findViewById(R.id.recycler_detail);
        StandIn.await("the overlay on the photo", new Callable<Boolean>() {
            public Boolean call() {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() > 1 && row(list, 1) != null) {
                    row(list, 1).itemView.performClick();
                }
                return engine(editor).findEvent(StickerEvent.class) != null;
            }
        });
        assertEquals(StickerEvent.TATTOO_3, field(engine(editor).findEvent(StickerEvent.class), "mType"));
    }

    @Test
    public void adjustWritesEachSlidersValueIntoItsSlotAndCancelLeavesTheTool() throws IOException {
        MainActivity editor = openMenu();
        click(editor, R.id.tab_adjust);
        assertTrue(shown(editor) instanceof AdjustFragment);
        PartAdjustToken token = (PartAdjustToken) engine(editor).getEditingEvent();
        PopSeekBar bar = (PopSeekBar) editor.findViewById(R.id.seek_bar);

        // exposure is open first; the bar runs -50..50 over progress 0..max
        slide(bar, 75);
        assertEquals(0.75f, token.getCurrentParams()[0], 1e-6f);
        click(editor, R.id.tab_vignette);
        slide(bar, 20);
        assertEquals(0.2f, token.getCurrentParams()[7], 1e-6f);
        assertEquals(0.75f, token.getCurrentParams()[0], 1e-6f);
        // back on exposure the bar shows its value again
        click(editor, R.id.tab_exposure);
        assertEquals(75, bar.getProgress());

        click(editor, R.id.cancel);
        assertTrue(shown(editor) instanceof EditorMenuFragment);
        assertNull(engine(editor).findEvent(PartAdjustToken.class));
    }

    @Test
    public void shadowPutsTheShadowFilterOnAndConfirmKeepsItsEraserStrokeOverIt() throws IOException {
        MainActivity editor = openMenu();
        click(editor, R.id.tab_shadow);
        assertTrue(shown(editor) instanceof ShadowFragment);
        FilterToken token = (FilterToken) engine(editor).getEditingEvent();
        assertEquals("shadow".hashCode(), token.getCurrentFilter());
        assertEquals(editor.getString(R.string.shadow_color),
                ((TextView) editor.findViewById(R.id.bottom_button_title)).getText().toString());

        // its eraser's stroke takes the shadow off where it passes and stays over it on confirm
        click(editor, R.id.polishing_eraser);
        drag(editor.findViewById(R.id.touchview));
        ClearMaskEvent eraser = (ClearMaskEvent) field(field(editor, "editor"), "clearMaskEvent");
        assertEquals(1f, eraser.getCurrentPath().getThickness(), 0f);
        click(editor, R.id.confirm);
        assertEquals(Arrays.asList(token, eraser), engine(editor).getEvents());
    }

    @Test
    public void theBrushErasesWithItsEraserAndPaintsInTheStripsColour() throws IOException {
        MainActivity editor = openMenu();
        click(editor, R.id.tab_brush);
        assertTrue(shown(editor) instanceof BrushFragment);
        BrushEvent event = (BrushEvent) engine(editor).getEditingEvent();
        View touch = editor.findViewById(R.id.touchview);
        assertEquals(View.VISIBLE, touch.getVisibility());

        // the panel opens on the paint brush's eraser: a stroke brings the photo back (path type 2)
        drag(touch);
        assertEquals(2, event.getCurrentPath().getType());

        // the paint brush draws (type 4) in the colour picked on the strip of bright tones
        ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.eraser_paint)).getChildAt(0)).getChildAt(0).performClick();
        idle();
        row((RecyclerView) editor.findViewById(R.id.color_choose_recycler), 2).itemView.performClick();
        idle();
        drag(touch);
        assertEquals(4, event.getCurrentPath().getType());
        assertEquals(0xFF009EFF, event.getCurrentPath().getColor());

        // undo takes the stroke off, redo puts it back
        click(editor, R.id.undo);
        assertEquals(2, event.getCurrentPath().getType());
        click(editor, R.id.redo);
        assertEquals(4, event.getCurrentPath().getType());
    }

    @Test
    public void focusStartsWithACircleAtHalfStrengthAndTheSquareTabSwitchesToALine() throws IOException {
        MainActivity editor = openMenu();
        click(editor, R.id.tab_focus);
        assertTrue(shown(editor) instanceof FocusFragment);
        idle(100);
        // the circle handles' view pixels, in [0,1] of the engine's view with y up
        View handles = find(editor, com.lorrelio.manly_pro.widget.cropview.FocusView2.class);
        float w = engine(editor).getLayoutHelper().getWidth(), h = engine(editor).getLayoutHelper().getHeight();
        CenterFocusProxy circle = engine(editor).findEvent(CenterFocusProxy.class);
        assertArrayEquals(new float[]{handles.getWidth() * .5f / w, 1 - handles.getHeight() * .5f / h}, circle.getCenterPoint(), 1e-5f);
        assertArrayEquals(new float[]{handles.getWidth() * .75f / w, 1 - handles.getHeight() * .5f / h}, circle.getRadiusPoint(), 1e-5f);
        assertEquals(50, ((PopSeekBar) editor.findViewById(R.id.seek_bar)).getProgress());

        click(editor, R.id.tab_square);
        assertNotNull(engine(editor).findEvent(LineFocusProxy.class));
        assertNull(engine(editor).findEvent(CenterFocusProxy.class));
    }

    @Test
    public void cropTakesTheChosenRatioAndConfirmCommitsTheRect() throws IOException {
        MainActivity editor = openMenu();
        click(editor, R.id.tab_crop);
        assertTrue(shown(editor) instanceof CropFragment);
        CropView crop = find(editor, CropView.class);
        assertEquals(View.VISIBLE, crop.getVisibility());
        RCToken token = (RCToken) engine(editor).getEditingEvent();
        assertArrayEquals(new float[]{0f, 0f, 1f, 1f}, token.getAfterRect(), 0f);

        RecyclerView ratios = (RecyclerView) editor.findViewById(R.id.crop_recycler);
        row(ratios, 1).itemView.performClick();
        idle();
        assertEquals(CropView.CropMode.SQUARE, crop.getCropMode());

        click(editor, R.id.confirm);
        assertEquals(View.GONE, crop.getVisibility());
        assertTrue(shown(editor) instanceof EditorMenuFragment);
        assertTrue(engine(editor).getEvents().contains(token));
        android.graphics.RectF rect = crop.getCroppedRatioRectWithFlip();
        assertArrayEquals(new float[]{rect.left, rect.top, rect.right, rect.bottom}, token.getAfterRect(), 1e-6f);
    }

    @Test
    public void rotateTurnsTheTokenShowsTheAngleAndFlipMirrors() throws Exception {
        MainActivity editor = openMenu();
        FreedomRender engine = engine(editor);
        drawn(editor);
        click(editor, R.id.tab_rotate);
        assertTrue(shown(editor) instanceof RotateFragment);
        RCToken token = (RCToken) engine.getEditingEvent();
        RatioLayout frame = (RatioLayout) editor.findViewById(R.id.ratioLayout);
        assertEquals(40 / 30.0, frame.getRatio(), 1e-3);

        // a quarter turn turns the 40 x 30 photo's frame upright
        click(editor, R.id.img_rotate);
        assertEquals(90f, token.getAfterDegree(), 0f);
        assertEquals(30 / 40.0, frame.getRatio(), 1e-3);
        assertEquals("90.0°", ((TextView) editor.findViewById(R.id.rotate_toast)).getText().toString());
        ((RotateWheelView) editor.findViewById(R.id.rotateWheelView)).setRotate(12.34f);
        assertEquals(12.34f, token.getAfterDegree(), 1e-4f);
        assertEquals("12.3°", ((TextView) editor.findViewById(R.id.rotate_toast)).getText().toString());

        click(editor, R.id.img_flip);
        assertArrayEquals(new float[]{1f, 0f, 0f, 1f}, token.getAfterRect(), 0f);

        // confirmed at 0°: the layout mirrored, the view's left edge on the photo's right edge, and saved so
        ((RotateWheelView) editor.findViewById(R.id.rotateWheelView)).setRotate(0f);
        click(editor, R.id.confirm);
        awaitLayout(engine, 0f, new float[]{1f, 0f, 0f, 1f});
        assertEquals(1f, engine.getLayoutHelper().mapPosition(new float[]{0f, 0.5f})[0], 1e-4f);
        assertArrayEquals(new float[]{1f, 0f, 0f, 1f}, saved(editor).getFloatArrayExtra("cliprect"), 0f);
        // a 2:1 crop keeps the mirror
        click(editor, R.id.tab_crop);
        row((RecyclerView) editor.findViewById(R.id.crop_recycler), 4).itemView.performClick();
        click(editor, R.id.confirm);
        float[] strip = {1f, 1 / 6f, 0f, 5 / 6f};
        assertArrayEquals(strip, engine.findEvent(RCToken.class).getAfterRect(), 1e-3f);
        awaitLayout(engine, 0f, engine.findEvent(RCToken.class).getAfterRect());
        assertEquals(2.0, frame.getRatio(), 1e-2);
        assertArrayEquals(strip, saved(editor).getFloatArrayExtra("cliprect"), 1e-3f);
        // and so does a quarter turn of it
        click(editor, R.id.tab_rotate);
        awaitMirroredPreview(engine, true);
        click(editor, R.id.img_rotate);
        click(editor, R.id.confirm);
        assertArrayEquals(new float[]{5 / 6f, 0f, 1 / 6f, 1f}, engine.findEvent(RCToken.class).getAfterRect(), 1e-3f);
        assertEquals(0.5, frame.getRatio(), 1e-2);
        click(editor, R.id.undo);
        awaitLayout(engine, 0f, engine.findEvent(RCToken.class).getAfterRect());
        // the rotate tab shows the photo mirrored as it stands; a second flip takes the mirror back, the crop kept
        click(editor, R.id.tab_rotate);
        awaitMirroredPreview(engine, true);
        click(editor, R.id.img_flip);
        awaitMirroredPreview(engine, false);
        click(editor, R.id.confirm);
        float[] plain = engine.findEvent(RCToken.class).getAfterRect();
        assertArrayEquals(new float[]{0f, 1 / 6f, 1f, 5 / 6f}, plain, 1e-3f);
        awaitLayout(engine, 0f, plain);
        assertEquals(2.0, frame.getRatio(), 1e-2);
        assertArrayEquals(plain, saved(editor).getFloatArrayExtra("cliprect"), 0f);
        click(editor, R.id.undo);
        awaitLayout(engine, 0f, engine.findEvent(RCToken.class).getAfterRect());
        assertTrue(engine.getLayoutHelper().isMirrored());
        click(editor, R.id.redo);
        awaitLayout(engine, 0f, plain);
    }

    @Test
    public void aConfirmedCropOrQuarterTurnIsTheLayoutTheFrameUndoRedoAndTheSavedPhoto() throws Exception {
        MainActivity editor = openMenu();
        FreedomRender engine = engine(editor);
        TextureView preview = (TextureView) editor.findViewById(R.id.gltextureview);
        SurfaceTexture surface = drawn(editor);
        RatioLayout frame = (RatioLayout) editor.findViewById(R.id.ratioLayout);

        // a square crop of the 40 x 30 photo
        click(editor, R.id.tab_crop);
        row((RecyclerView) editor.findViewById(R.id.crop_recycler), 1).itemView.performClick();
        click(editor, R.id.confirm);
        float[] square = engine.findEvent(RCToken.class).getAfterRect();
        awaitLayout(engine, 0f, square);
        assertEquals(1.0, frame.getRatio(), 1e-2);
        assertArrayEquals(new float[]{30f, 30f}, savedSize(editor), 0.5f);
        // crop opens on it again; undo brings the whole photo back, redo the crop
        click(editor, R.id.tab_crop);
        assertEquals(new RectF(square[0], square[1], square[2], square[3]), find(editor, CropView.class).getCroppedRatioRectWithFlip());
        click(editor, R.id.cancel);
        click(editor, R.id.undo);
        awaitLayout(engine, 0f, new float[]{0f, 0f, 1f, 1f});
        click(editor, R.id.redo);
        awaitLayout(engine, 0f, square);

        // a quarter turn of the whole photo
        click(editor, R.id.undo);
        click(editor, R.id.tab_rotate);
        click(editor, R.id.img_rotate);
        // the surface follows the upright frame
        preview.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, preview.getWidth(), preview.getHeight());
        click(editor, R.id.confirm);
        awaitLayout(engine, 90f, new float[]{0f, 0f, 1f, 1f});
        assertEquals(30 / 40.0, frame.getRatio(), 1e-3);
        assertArrayEquals(new float[]{30f, 40f}, savedSize(editor), 0f);
        click(editor, R.id.tab_rotate);
        assertEquals(90f, ((RCToken) engine.getEditingEvent()).getAfterDegree(), 0f);

        // a 2:1 crop, then a quarter turn: the same 40 x 20 strip, turned
        click(editor, R.id.cancel);
        click(editor, R.id.undo);
        awaitLayout(engine, 0f, new float[]{0f, 0f, 1f, 1f});
        click(editor, R.id.tab_crop);
        row((RecyclerView) editor.findViewById(R.id.crop_recycler), 4).itemView.performClick();
        click(editor, R.id.confirm);
        awaitLayout(engine, 0f, engine.findEvent(RCToken.class).getAfterRect());
        assertEquals(2.0, frame.getRatio(), 1e-2);
        click(editor, R.id.tab_rotate);
        // the whole frame shows while turning, the crop marked on it; cancel brings the crop back
        assertEquals(40 / 30.0, frame.getRatio(), 1e-3);
        click(editor, R.id.cancel);
        assertEquals(2.0, frame.getRatio(), 1e-2);
        click(editor, R.id.tab_rotate);
        click(editor, R.id.img_rotate);
        click(editor, R.id.confirm);
        float[] strip = engine.findEvent(RCToken.class).getAfterRect();
        assertArrayEquals(new float[]{1 / 6f, 0f, 5 / 6f, 1f}, strip, 1e-3f);
        awaitLayout(engine, 90f, strip);
        assertEquals(0.5, frame.getRatio(), 1e-2);
        assertArrayEquals(new float[]{20f, 40f}, savedSize(editor), 0.5f);
        // a square crop inside the turned strip
        click(editor, R.id.tab_crop);
        row((RecyclerView) editor.findViewById(R.id.crop_recycler), 1).itemView.performClick();
        click(editor, R.id.confirm);
        float[] inStrip = engine.findEvent(RCToken.class).getAfterRect();
        assertArrayEquals(new float[]{1 / 6f, 0.25f, 5 / 6f, 0.75f}, inStrip, 1e-3f);
        assertEquals(1.0, frame.getRatio(), 1e-2);
        // turned on to 180 and 12.5 more on the wheel (which shows it as -167.5): the same square, the photo covering it
        click(editor, R.id.tab_rotate);
        click(editor, R.id.img_rotate);
        ((RotateWheelView) editor.findViewById(R.id.rotateWheelView)).setRotate(192.5f);
        click(editor, R.id.confirm);
        float[] square2 = engine.findEvent(RCToken.class).getAfterRect();
        assertArrayEquals(new float[]{0.25f, 1 / 6f, 0.75f, 5 / 6f}, square2, 1e-3f);
        awaitLayout(engine, -167.5f, square2);
        assertEquals(1.0, frame.getRatio(), 1e-2);
        assertArrayEquals(new float[]{20f, 20f}, savedSize(editor), 0.5f);
        // a touch in the middle of the view lands in the middle of the strip; the corners stay on the photo
        float[] touched = engine.getLayoutHelper().mapPosition(new float[]{0.5f, 0.5f, 0f, 0f, 1f, 1f});
        assertArrayEquals(new float[]{0.5f, 0.5f}, Arrays.copyOf(touched, 2), 1e-4f);
        for (float t : touched) assertTrue(t >= 0f && t <= 1f);
        click(editor, R.id.undo);
        awaitLayout(engine, 90f, inStrip);
        click(editor, R.id.redo);
        awaitLayout(engine, -167.5f, square2);
    }

    @Test
    public void helpOpensTheCourseOfTheOpenTool() throws IOException {
        MainActivity editor = open();
        click(editor, R.id.body_height);
        click(editor, R.id.layout_help);
        Intent course = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoCourseActivity.class.getName(), course.getComponent().getClassName());
        // course "007" is the seventh video, position 6
        assertEquals(6, course.getIntExtra("video_type", -1));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity open() throws IOException {
        return Editors.open(0);
    }

    private static MainActivity openMenu() throws IOException {
        MainActivity editor = open();
        click(editor, R.id.bottom_bar_editor);
        return editor;
    }

    /** Runs the main looper until the engine's GL thread has replayed the edits into this layout. */
    private static void awaitLayout(final FreedomRender engine, final float degree, final float[] rect) throws Exception {
        StandIn.await("the layout " + degree + " " + Arrays.toString(rect), new Callable<Boolean>() {
            public Boolean call() {
                RectF clip = engine.getLayoutHelper().getClipRect();
                return engine.getLayoutHelper().getDegree() == degree && clip.equals(new RectF(rect[0], rect[1], rect[2], rect[3]));
            }
        });
        idle();
    }

    /** The preview's surface, as a device gives it once the view is drawn: the GL thread draws on it. */
    private static SurfaceTexture drawn(MainActivity editor) {
        TextureView preview = (TextureView) editor.findViewById(R.id.gltextureview);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
        return surface;
    }

    /** Runs the main looper until the engine has drawn the crop or turn under way mirrored, or not. */
    private static void awaitMirroredPreview(final FreedomRender engine, final boolean mirrored) throws Exception {
        StandIn.await("the preview under way mirrored: " + mirrored, new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewTransform) field(engine, "editingLayout")).isMirrored() == mirrored;
            }
        });
    }

    /** The size of the photo the editor's save renders first (its temp save, TempSaverService), once the save goes on. */
    private static float[] savedSize(MainActivity editor) throws Exception {
        return RawBitmapFiles.readFloatPair(RawBitmapFiles.toDerFile((File) saved(editor).getSerializableExtra("output_file")));
    }

    /** The editor's save: its temp save (TempSaverService) run until the save goes on; the temp save's start. */
    private static Intent saved(MainActivity editor) throws Exception {
        click(editor, R.id.save);
        Intent save = started(TempSaverService.class);
        Robolectric.buildService(TempSaverService.class, save).create().startCommand(0, 1);
        // the editor goes on to the album once the temp save has ended (its clock runs too: it retries 100 ms later)
        for (long end = System.currentTimeMillis() + 10000; started(SaverService.class) == null; Thread.sleep(20)) {
            assertTrue("timed out waiting for the save to the album", System.currentTimeMillis() < end);
            idle(20);
        }
        return save;
    }

    /** The latest start of the service, the starts before it dropped. */
    private static Intent started(Class<?> service) {
        Intent found = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) found = next;
        }
        return found;
    }

    private static void slide(PopSeekBar bar, int progress) {
        android.widget.SeekBar seekBar = (android.widget.SeekBar) bar.findViewById(R.id.bc_temp_seekbar);
        seekBar.setProgress(progress);
        idle();
    }

    /** A finger drawn across the middle of the view. */
    private static void drag(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * .3f, h * .5f, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, w * .5f, h * .6f, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, w * .7f, h * .7f, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, w * .7f, h * .7f, 0));
        idle();
    }

    /** A finger put down and lifted at `fraction` of the view's width. */
    private static void touch(View view, float fraction) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static <T extends View> T find(Activity activity, Class<T> type) {
        return Editors.find(activity.getWindow().getDecorView(), type);
    }
}
