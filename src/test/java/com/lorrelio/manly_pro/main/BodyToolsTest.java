/*
 * Opens MainActivity on a photo through Editors.open, then drives each body tool by clicking its
 * tile. Each test checks the fragment shown, the editor's current GL event (read by reflection
 * through event()), and what confirm, back, undo and redo leave in the engine's event list. User
 * input goes in as synthetic MotionEvents through slide and drag. Each of these first runs layout
 * so views have sizes, and afterwards idles so posted work runs. Tests that need a content server,
 * billing or home config set these up themselves, and tearDown resets all three and closes the
 * Realm instance, so each test starts unpaid and without config.
 */
package com.lorrelio.manly_pro.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.config.HomeConfigs;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.main.activity.PolishingFragment;
import com.lorrelio.manly_pro.main.fragment.BodyEditorFragment;
import com.lorrelio.manly_pro.main.fragment.BodyFragment;
import com.lorrelio.manly_pro.main.fragment.DescriptionFragment;
import com.lorrelio.manly_pro.main.fragment.HeightFragment;
import com.lorrelio.manly_pro.main.fragment.MusclesFragment;
import com.lorrelio.manly_pro.main.fragment.PreviewGuideFragment;
import com.lorrelio.manly_pro.main.fragment.SkinFragment;
import com.lorrelio.manly_pro.main.fragment.SlimFragment;
import com.lorrelio.manly_pro.main.fragment.StickerFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.detail.DetailListFragment;
import com.lorrelio.manly_pro.setting.SingleVideoCourseActivity;
import com.lorrelio.manly_pro.testing.Editors;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.BillingStore;
import com.lorrelio.manly_pro.weight.FullScreenStickerView;
import com.lorrelio.manly_pro.weight.RatioLayout;
import com.lorrelio.manly_pro.weight.StretchView;
import com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import contentserver.ContentServer;

import static com.lorrelio.manly_pro.testing.Editors.click;
import static com.lorrelio.manly_pro.testing.Editors.engine;
import static com.lorrelio.manly_pro.testing.Editors.field;
import static com.lorrelio.manly_pro.testing.Editors.find;
import static com.lorrelio.manly_pro.testing.Editors.idle;
import static com.lorrelio.manly_pro.testing.Editors.shown;
import static com.lorrelio.manly_pro.testing.Editors.shownIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eight tools of the editor's body menu, each from its tile on a photo opened as the picker
 * opens it (MainActivity.launch).
 */
@RunWith(RobolectricTestRunner.class)
public class BodyToolsTest {
    /**
     * Set only by the tattoo test; JUnit makes a new instance per test, so in the others it stays
     * null and tearDown skips it.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        // Gives ANDROID_ID the same value before every test, so code that reads the device id sees
        // it on each run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @After
    public void tearDown() {
        // Static state outlives the test instance, so the abs test's config entries and the Pro
        // test's billing store are cleared here for the tests that follow.
        HomeConfigs.entries = null;
        BillingStore.uninstall();
        if (server != null) server.stop();
        RealmManager.getInstance().close();
    }

    @Test
    public void chestPutsTheChestGuideOnThePhotoAndBackTakesItOff() throws Exception {
        final MainActivity editor = open();
        // Besides the description panel, the chest tap starts the video course activity, which is
        // popped here before any later start is queued.
        click(editor, R.id.body_chest);
        assertTrue(shown(editor) instanceof DescriptionFragment);
        assertEquals(editor.getString(R.string.set_chest), title(editor));
        assertEquals(SingleVideoCourseActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The guide sticker arrives asynchronously, so await polls until the editor's event is a
        // StickerEvent before the guide checks run.
        StickerEvent guide = (StickerEvent) await(editor, StickerEvent.class);
        assertTrue(guide.isGuide());
        assertEquals(111, guide.getGuideId());
        FullScreenStickerView sticker = find(editor.findViewById(R.id.sticker_layout), FullScreenStickerView.class);
        assertSame(guide, sticker.getStickerCallback().getGlEvent());

        // a finger on the guide moves its corner; the corner reaches the event in the photo's frame
        layout(sticker);
        // Points are stored as x,y pairs; x,y is the midpoint between pairs 0 and 3. Adding half
        // of the view's height minus the frame's height moves y from content coordinates into the
        // view, assuming the frame is centred vertically.
        float[] before = sticker.getPointArray();
        RectF frame = sticker.getContentFrame();
        float x = (before[0] + before[6]) / 2, y = (before[1] + before[7]) / 2 + (sticker.getHeight() - frame.height()) / 2;
        long t = SystemClock.uptimeMillis();
        // Down, two moves of 10,5 each and up: the assertion below expects corner pair 3 (indices
        // 6 and 7) to end 20 px further right.
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 10, y + 5, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 20, y + 10, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + 20, y + 10, 0));
        idle();
        float[] moved = sticker.getPointArray();
        assertEquals(before[6] + 20, moved[6], 1e-3f);
        // x is divided by the frame width, and y by the frame height then flipped as 1 - y, before
        // the layout helper maps them. Pair 3 of the view's array matches getPoints().get(3) in
        // the event's point list.
        float[] expected = engine(editor).getLayoutHelper().mapPosition(
                new float[]{moved[6] / frame.width(), 1f - moved[7] / frame.height()});
        PointF corner = (PointF) invoke(((List<?>) invoke(field(guide, "mMiArrayPair"), "getPoints")).get(3), "getPoint");
        assertEquals(expected[0], corner.x, 1e-5f);
        assertEquals(expected[1], corner.y, 1e-5f);

        // Back drops the guide: the editor has no event left and the sticker view is gone from
        // sticker_layout.
        editor.onBackPressed();
        idle();
        assertTrue(shown(editor) instanceof BodyFragment);
        assertNull(event(editor));
        assertNull(find(editor.findViewById(R.id.sticker_layout), FullScreenStickerView.class));
    }

    @Test
    public void absBehindItsGateOpensTheTrialWhoseFirstLocalStickerTakesTheAlphaBar() throws Exception {
        // the server's config puts abs behind Pro; billing answers unpaid
        HomeConfigs.entries = Collections.singletonList(new HomeConfigEntity("manly_android_abs_status", "2", ""));
        // the trial's model photo, copied from the assets at the app's start (LogoActivity)
        File model = new File(FileUtils.getInstance().getImageDir(RuntimeEnvironment.getApplication()), "manabs.jpg");
        // The file is written before the editor opens, so the trial finds the model photo when it
        // starts.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("manly_body1.jpg");
             FileOutputStream out = new FileOutputStream(model)) {
            byte[] buffer = new byte[8192];
            // Reads until read stops returning a positive count, and writes only the n bytes read
            // each time.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        MainActivity editor = open();
        click(editor, R.id.body_abs);
        // With this config and no billing, the abs tile does not open the tool here but starts
        // another MainActivity whose "preview" extra is "abs".
        Intent trialIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals("abs", trialIntent.getStringExtra("preview"));

        // From here the trial is a separate activity; its fragments and events are read from
        // trial, not editor.
        MainActivity trial = Robolectric.buildActivity(MainActivity.class, trialIntent).setup().get();
        idle();
        // the model photo loads (its worker goes on to the temp save) and the trial slides in
        final View sheet = trial.findViewById(R.id.anim_layout);
        StandIn.await("the trial sliding in", new Callable<Boolean>() {
            public Boolean call() {
                // getY() reaching 0 marks the end of the sheet's slide; StandIn.await keeps
                // checking until it holds.
                return sheet.getY() == 0;
            }
        });
        assertEquals("abs", ((DetailListFragment) shown(trial)).getType());
        assertTrue(shownIn(trial, R.id.fragment_container_bottom_bar) instanceof PreviewGuideFragment);
        // the list selects its first sticker, which replaces the guide on the photo
        final MainActivity t = trial;
        StandIn.await("the abs sticker", new Callable<Boolean>() {
            public Boolean call() {
                // The guide event comes first, so the wait also requires isGuide to be false,
                // catching the sticker that replaces it.
                return event(t) instanceof StickerEvent && !((StickerEvent) event(t)).isGuide();
            }
        });
        StickerEvent abs = (StickerEvent) event(trial);
        PopSeekBar alpha = (PopSeekBar) trial.findViewById(R.id.seek_bar);
        assertEquals(View.VISIBLE, alpha.getVisibility());
        // Progress 40 on the bar is expected to give alpha 0.4 in component 3 of the mask colour.
        slide(find(alpha, SeekBar.class), 40);
        assertEquals(0.4f, abs.getMaskColor()[3], 1e-6f);

        // the chosen sticker's second tap opens its editor; its eraser strokes clear the sticker
        RecyclerView list = (RecyclerView) trial.findViewById(R.id.recycler_detail);
        // The tap goes to the item's gifview child rather than to the item view itself.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gifview).performClick();
        idle();
        assertTrue(shown(trial) instanceof BodyEditorFragment);
        // eraser_delete is looked up inside the body_sticker_eraser view before the drag.
        trial.findViewById(R.id.body_sticker_eraser).findViewById(R.id.eraser_delete).performClick();
        idle();
        drag(trial.findViewById(R.id.touchview));
        // The eraser event hangs off the activity's private editor object, reached by reflection;
        // thickness 1 and one undo step mean one stroke was recorded.
        ClearMaskEvent eraser = (ClearMaskEvent) field(field(trial, "editor"), "clearMaskEvent");
        assertEquals(1f, eraser.getCurrentPath().getThickness(), 0f);
        assertEquals(1, eraser.getRedoUndoAnnouncer().getUndoCount());
        click(trial, R.id.undo);
        assertEquals(0, eraser.getRedoUndoAnnouncer().getUndoCount());

        click(trial, R.id.btn_trial);
        assertEquals("com.lorrelio.manly_pro.pro.ProActivity",
                shadowOf(trial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tattooPutsTheChosenTattooOnThePhotoWithItsToolbar() throws Exception {
        // Started before the editor opens so the tattoo list can load; held in the field so
        // tearDown stops it even when an assertion fails.
        server = StandIn.start();
        MainActivity editor = open();
        click(editor, R.id.body_tattoo);
        // The browser is the StickerFragment from the sticker package, not the imported
        // main.fragment StickerFragment that later shows as the editing panel; the full name keeps
        // the two apart.
        assertTrue(shownIn(editor, R.id.sticker_fragment_container) instanceof
                com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment);
        assertEquals("tattoo", shownIn(editor, R.id.sticker_fragment_container).getArguments().getString("type"));
        // the browser's close leaves it; the tile opens it again
        click(editor, R.id.close);
        assertEquals(View.GONE, editor.findViewById(R.id.sticker_fragment_container).getVisibility());
        assertTrue(shown(editor) instanceof BodyFragment);
        click(editor, R.id.body_tattoo);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sticker_fragment_container).getVisibility());

        // the first tattoo of the server's list: a tap downloads it, the next one puts it on
        final RecyclerView grid = (RecyclerView) editor.findViewById(R.id.sticker_recycler);
        final MainActivity e = editor;
        StandIn.await("the tattoo on the photo", new Callable<Boolean>() {
            // Each poll scrolls to the top, advances the looper 300 ms so the grid binds, and taps
            // cell 0 again, so repeated taps carry it from download to applied. The loop ends once
            // the editing panel shows.
            public Boolean call() throws Exception {
                grid.scrollToPosition(0);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
                RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
                if (cell != null) cell.itemView.performClick();
                return shown(e) instanceof StickerFragment;
            }
        });
        assertTrue(shown(editor) instanceof StickerFragment);
        StickerEvent sticker = (StickerEvent) await(editor, StickerEvent.class);
        // the server's tattoo blends by colour (supportOverlay 2)
        assertEquals(2, field(sticker, "mType"));
        assertSame(sticker, ((FullScreenStickerView) find(editor.findViewById(R.id.sticker_layout),
                FullScreenStickerView.class)).getStickerCallback().getGlEvent());

        slide(find(editor.findViewById(R.id.seek_bar), SeekBar.class), 40);
        assertEquals(0.4f, sticker.getMaskColor()[3], 1e-6f);
        // flip swaps the tattoo's corners left for right
        List<?> corners = (List<?>) invoke(field(sticker, "mMiArrayPair"), "getTargetPoints");
        // Copies the coordinates so the kept value is the one from before the flip, whatever
        // object getPoint returns.
        PointF left = new PointF(((PointF) invoke(corners.get(0), "getPoint")).x, ((PointF) invoke(corners.get(0), "getPoint")).y);
        // The two corners must differ first, or the swap check after the flip would pass with no
        // swap at all.
        assertFalse(left.equals(invoke(corners.get(1), "getPoint")));
        click(editor, R.id.sticker_flip);
        assertEquals(left, invoke(corners.get(1), "getPoint"));
        // Delete removes the sticker view from sticker_layout.
        click(editor, R.id.sticker_delete);
        assertNull(find(editor.findViewById(R.id.sticker_layout), FullScreenStickerView.class));
    }

    @Test
    public void slimMashesTheMeshAlongADragAndUndoTakesTheStrokeBack() throws Exception {
        MainActivity editor = open();
        click(editor, R.id.body_slim);
        assertTrue(shown(editor) instanceof SlimFragment);
        View touch = editor.findViewById(R.id.touchview);
        assertEquals(View.VISIBLE, touch.getVisibility());

        drag(touch);
        ReshapeEvent reshape = (ReshapeEvent) event(editor);
        // A drag can record more than one step, so the count is read rather than assumed; undo and
        // redo each move it by one.
        int strokes = reshape.getRedoUndoAnnouncer().getUndoCount();
        // The undo button is selected once there is something to undo.
        assertTrue(editor.findViewById(R.id.undo).isSelected());
        click(editor, R.id.undo);
        assertEquals(strokes - 1, reshape.getRedoUndoAnnouncer().getUndoCount());
        click(editor, R.id.redo);
        assertEquals(strokes, reshape.getRedoUndoAnnouncer().getUndoCount());

        // confirm keeps the reshape in the photo and goes back to the body menu
        click(editor, R.id.confirm);
        assertTrue(shown(editor) instanceof BodyFragment);
        // Confirm moves the reshape into the engine's events and leaves editing mode.
        assertTrue(engine(editor).getEvents().contains(reshape));
        assertFalse(engine(editor).isEditing());
    }

    @Test
    public void musclesPinsTheCircleOnceAndStaysBehindTheProGate() throws Exception {
        MainActivity editor = open();
        click(editor, R.id.body_muscles);
        assertTrue(shown(editor) instanceof MusclesFragment);
        // unpaid: the bottom bar offers the Pro trial instead of confirm
        assertTrue(shownIn(editor, R.id.fragment_container_bottom_bar) instanceof PreviewGuideFragment);
        // Read before the drags so the same event's undo count can be followed.
        MuscleEvent muscle = (MuscleEvent) event(editor);

        slide((SeekBar) editor.findViewById(R.id.muscles_seek_bar), 150);
        slide((SeekBar) editor.findViewById(R.id.muscles_seek_bar), 50);
        // the circle did not move between the two drags: one pin
        assertEquals(1, muscle.getRedoUndoAnnouncer().getUndoCount());
        click(editor, R.id.undo);
        assertEquals(0, muscle.getRedoUndoAnnouncer().getUndoCount());
        click(editor, R.id.redo);
        assertEquals(1, muscle.getRedoUndoAnnouncer().getUndoCount());

        // the panel's confirm leaves nothing while unpaid
        editor.onConfirmClick();
        idle();
        assertTrue(shown(editor) instanceof MusclesFragment);
        click(editor, R.id.btn_trial);
        assertEquals("com.lorrelio.manly_pro.pro.ProActivity",
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musclesForAProUserConfirmsThePinnedMuscle() throws Exception {
        // Installs billing with a yearly subscription, connects, and waits until the helper is
        // ready, so the editor opens already seeing a Pro user.
        BillingStore.install();
        BillingStore.ownSubscription("manlypro_year");
        BillingHelper.getInstance().connect();
        BillingStore.idleUntil(new BillingStore.Condition() {
            public boolean holds() {
                return BillingHelper.getInstance().isReady();
            }
        });
        MainActivity editor = open();
        click(editor, R.id.body_muscles);
        assertEquals(editor.getString(R.string.muscles), title(editor));
        MuscleEvent muscle = (MuscleEvent) event(editor);
        slide((SeekBar) editor.findViewById(R.id.muscles_seek_bar), 150);

        // Unlike the unpaid test, confirm here returns to the body menu and keeps the muscle event
        // in the engine.
        click(editor, R.id.confirm);
        assertTrue(shown(editor) instanceof BodyFragment);
        assertTrue(engine(editor).getEvents().contains(muscle));
    }

    @Test
    public void polishingPutsTheLutFilterOnOnceAndConfirmKeepsItsEraserStrokeOverIt() throws Exception {
        MainActivity editor = open();
        click(editor, R.id.body_polishing_augment);
        assertTrue(shown(editor) instanceof PolishingFragment);
        FilterToken polishing = (FilterToken) event(editor);
        // The filter id is the hash code of the string "Polishing", which is how the current
        // filter is compared.
        assertEquals("Polishing".hashCode(), polishing.getCurrentFilter());

        // it opens on the eraser: a stroke clears the filter where it passes (1), undo takes it back
        View touch = editor.findViewById(R.id.touchview);
        assertEquals(View.VISIBLE, touch.getVisibility());
        drag(touch);
        ClearMaskEvent eraser = (ClearMaskEvent) field(field(editor, "editor"), "clearMaskEvent");
        assertEquals(1f, eraser.getCurrentPath().getThickness(), 0f);
        click(editor, R.id.undo);
        assertEquals(0, eraser.getRedoUndoAnnouncer().getUndoCount());
        // Switching to colour hides the touch view so strokes stop; switching back to the eraser
        // shows it again.
        click(editor, R.id.polishing_color);
        assertEquals(View.GONE, touch.getVisibility());
        click(editor, R.id.polishing_eraser);
        assertEquals(View.VISIBLE, touch.getVisibility());

        // confirm keeps the filter with the eraser's stroke over it; undo then takes the stroke off
        drag(touch);
        click(editor, R.id.confirm);
        assertTrue(shown(editor) instanceof BodyFragment);
        // The order matters: the filter first and the eraser's event after it, and undo then
        // removes the last one.
        assertEquals(Arrays.asList(polishing, eraser), engine(editor).getEvents());
        click(editor, R.id.undo);
        assertEquals(Collections.singletonList(polishing), engine(editor).getEvents());
    }

    @Test
    public void heightStretchesTheBandAndConfirmWidensThePhotoByTheRatio() throws Exception {
        MainActivity editor = open();
        click(editor, R.id.body_height);
        assertTrue(shown(editor) instanceof HeightFragment);
        StretchView band = (StretchView) editor.findViewById(R.id.stretchview);
        assertEquals(View.VISIBLE, band.getVisibility());
        // Laying out first gives the band real size, so getPosVertex returns real coordinates.
        layout(band);
        StretchEvent stretch = (StretchEvent) event(editor);
        // transViewToPv turns the band's view vertices into the event's form; the event must match
        // them both before and after the slide.
        assertArrayEquals(StretchEvent.transViewToPv(band.getPosVertex()), stretch.getPosVertex(), 1e-6f);

        slide((SeekBar) editor.findViewById(R.id.height_seek_bar), 150);
        float[] pos = StretchEvent.transViewToPv(band.getPosVertex());
        assertArrayEquals(pos, stretch.getPosVertex(), 1e-6f);

        // confirm: the photo's frame takes the band's new width / height and the stretch stays
        RatioLayout frame = (RatioLayout) editor.findViewById(R.id.ratioLayout);
        double before = frame.getRatio();
        click(editor, R.id.confirm);
        // The old ratio is multiplied by the band's width over its height, taken from vertex x at
        // indices 14 and 0 and y at 15 and 1. For example, a band 1.2 wide and 1.0 tall turns
        // ratio 0.75 into 0.9.
        assertEquals(before * Math.abs((pos[14] - pos[0]) / Math.abs(pos[15] - pos[1])), frame.getRatio(), 1e-4);
        assertTrue(engine(editor).getEvents().contains(stretch));
        assertFalse(engine(editor).isEditing());
        assertEquals(View.GONE, band.getVisibility());
    }

    @Test
    public void skinColoursWithTheStripsToneAndTheBarSetsItsAlpha() throws Exception {
        MainActivity editor = open();
        // an edit made before stays in the photo
        click(editor, R.id.body_slim);
        drag(editor.findViewById(R.id.touchview));
        // Kept so the end of the test can show that neither the skin edit nor back removed it.
        Object slim = event(editor);
        click(editor, R.id.confirm);

        click(editor, R.id.body_skin);
        assertTrue(shown(editor) instanceof SkinFragment);
        ColorMaskEvent mask = (ColorMaskEvent) event(editor);
        // The tool starts with this tone before any strip item is tapped.
        assertEquals(Color.parseColor("#FED2C7"), mask.getContentColor());
        // the tool opens on its colour: a stroke paints (1), the eraser's strokes take it off (0)
        View touch = editor.findViewById(R.id.touchview);
        drag(touch);
        assertEquals(1f, mask.getCurrentPath().getThickness(), 0f);
        click(editor, R.id.skin_eraser);
        drag(touch);
        assertEquals(0f, mask.getCurrentPath().getThickness(), 0f);
        // Undo takes off the eraser stroke, so the current path is the painted one again.
        click(editor, R.id.undo);
        assertEquals(1f, mask.getCurrentPath().getThickness(), 0f);

        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.color_choose_recycler);
        // Scrolling and idling 50 ms binds position 2 first; findViewHolderForAdapterPosition
        // returns null for a position not laid out.
        strip.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(Color.parseColor("#B3736A"), mask.getContentColor());
        slide(find(editor.findViewById(R.id.seek_bar), SeekBar.class), 50);
        // The RGB stays and alpha becomes 127, which is half of 255 with the fraction dropped, for
        // bar progress 50.
        assertEquals(Color.argb(127, 0xB3, 0x73, 0x6A), mask.getContentColor());

        assertTrue(engine(editor).getEvents().contains(slim));

        // back leaves the colour off the photo
        editor.onBackPressed();
        idle();
        assertTrue(shown(editor) instanceof BodyFragment);
        assertFalse(engine(editor).getEvents().contains(mask));
        assertFalse(engine(editor).isEditing());
        assertTrue(engine(editor).getEvents().contains(slim));
    }

    /**
     * Reads glEvent from the activity's private editor object by reflection; tests compare this
     * live event with the engine's list.
     */
    private static Object event(MainActivity editor) {
        return field(field(editor, "editor"), "glEvent");
    }

    /**
     * Polls under a label made from the type's simple name until the current event has that type,
     * then reads the event again and returns it.
     */
    private static Object await(final MainActivity editor, final Class<?> type) throws Exception {
        StandIn.await(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(event(editor));
            }
        });
        return event(editor);
    }

    private static MainActivity open() throws IOException {
        // Every test opens the editor with this same argument.
        return Editors.open(5588);
    }

    /** A user's drag of the bar to `progress`. */
    private static void slide(SeekBar bar, int progress) {
        // x is the thumb position for progress: left padding plus the track width times progress
        // over max. For example, width 300, padding 10 on each side, max 100 and progress 40 give
        // 10 + 280 × 0.4 = 122.
        layout(bar);
        long t = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        // Down, move and up at the same point, so the bar takes a touch at x and ends its
        // tracking.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger drawn across the middle of the view. */
    private static void drag(View view) {
        layout(view);
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), h = view.getHeight();
        // Goes from 30% to 70% of the width and from 50% to 70% of the height in two moves, then
        // lifts at the last point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * .3f, h * .5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * .5f, h * .6f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * .7f, h * .7f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, w * .7f, h * .7f, 0));
        idle();
    }

    private static void layout(View view) {
        // Requesting layout on the root and idling lets the pass run, so width and height are set
        // before touch points are computed from them.
        view.getRootView().requestLayout();
        idle();
    }

    private static String title(MainActivity editor) {
        return ((TextView) editor.findViewById(R.id.bottom_button_title)).getText().toString();
    }

    /**
     * Calls a public no-argument method by name; getMethod also finds inherited public methods,
     * and setAccessible allows the call when the declaring class is not public. Reflection
     * failures become an AssertionError that carries the cause.
     */
    private static Object invoke(Object owner, String name) {
        try {
            java.lang.reflect.Method m = owner.getClass().getMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
