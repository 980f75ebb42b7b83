/*
 * Tests SaveActivity as it opens from SaveActivity.start, covering share intents, navigation
 * buttons and menu items, the no-watermark Pro flow, and the save-count milestones kept in
 * preferences. It also covers the zoom preview touch handling and the strip of suggested materials
 * loaded from a local content server. setUp resets billing and home config state and writes a 300
 * x 200 JPEG as the saved photo. Each test opens result screens through result(), which tracks
 * their controllers so that tearDown can pause, stop and destroy them. tearDown then closes other
 * screens, stops any server, closes the Realm instance and uninstalls billing. Started activities
 * are read from the application shadow's queue one at a time, so tests must drain or read that
 * queue in order.
 */
package com.lorrelio.manly_pro.save;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.activity.RateDialogActivity;
import com.lorrelio.manly_pro.config.HomeConfigs;
import com.lorrelio.manly_pro.home.HomeActivity;
import com.lorrelio.manly_pro.home.HomeExtraActivity;
import com.lorrelio.manly_pro.logo.LogoActivity;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.store.PhotoSelectActivity;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.BillingStore;
import com.lorrelio.manly_pro.utils.showme.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result screen the editor opens on a saved photo: share buttons, the screens its buttons
 * lead to, the zoomed preview, the save-count milestones and the suggested materials.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * ShadowToast.showedToast matches by text, so this must equal the screen's toast word for
     * word.
     */
    private static final String CONGRATULATIONS =
            "Congratulations! You can touch back to editor and save again for your photo without watermark.";
    private final Screens screens = new Screens();
    private Application app;
    /**
     * Every controller built by a test is added here, so tearDown can run it down through pause,
     * stop and destroy.
     */
    private final List<ActivityController<SaveActivity>> results = new ArrayList<>();
    private File saved;
    /**
     * Null unless a test starts a server; tearDown stops it only when set.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Billing and the static home config entries are reset so that state from an earlier test
        // does not leak in.
        BillingStore.fresh();
        HomeConfigs.entries = null;
        saved = new File(app.getCacheDir(), "saved.jpg");
        FileOutputStream out = new FileOutputStream(saved);
        // A decodable JPEG, so the screen can show it and the share tests can compare against
        // Uri.fromFile(saved).
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<SaveActivity> controller : results) {
            controller.pause().stop().destroy();
        }
        screens.closeAll();
        if (server != null) server.stop();
        RealmManager.getInstance().close();
        BillingStore.uninstall();
    }

    /** The editor's onSaved: start with "savefile" and "ratio". */
    private ActivityController<SaveActivity> result() {
        // A plain Activity opened through Screens is the caller passed to SaveActivity.start.
        Activity editor = screens.open(Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("savefile", saved.getPath());
        bundle.putFloat("ratio", 1.5f);
        SaveActivity.start(editor, bundle, "abs", saved.getPath());
        // start only queues the Intent; the test builds the activity from it and checks that it
        // targets SaveActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SaveActivity> controller = Robolectric.buildActivity(SaveActivity.class, intent);
        results.add(controller);
        // setup runs the activity through create, start and resume, where the save count and the
        // rate prompt are handled.
        controller.setup();
        // Drains any activity the screen started during setup, such as the rate prompt. Otherwise
        // tap() would later return that Intent instead of the one its button started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the rate prompt, when due
        }
        return controller;
    }

    private SaveActivity openResult() {
        return result().get();
    }

    /**
     * Returns the next started activity, or null when the click started none; the tests rely on
     * null to show that nothing opened.
     */
    private Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The buttons take one tap per 500 ms (SingleClickListener); a list cell may be rebound to another item. */
    private static void afterClickPause() throws InterruptedException {
        // Waits 600 ms, which is longer than the 500 ms gap, so the next tap is not swallowed.
        Thread.sleep(600);
    }

    private static void idle() {
        // Advances the main looper's clock by one second, so delayed work such as the preview's
        // show and hide runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void shareButtonsSendTheSavedFileToTheirApps() {
        SaveActivity screen = openResult();
        // Buttons and package names are paired by index: the send Intent from buttons[i] must
        // target apps[i].
        int[] buttons = {R.id.share_instagram, R.id.share_facebook, R.id.share_whatsapp, R.id.share_messenge};
        String[] apps = {"com.instagram.android", "com.facebook.katana", "com.whatsapp", "com.facebook.orca"};
        for (int i = 0; i < buttons.length; i++) {
            Intent send = tap(screen, buttons[i]);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            assertEquals("image/*", send.getType());
            assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // The generic share wraps an unaddressed ACTION_SEND in a chooser, so the inner Intent has
        // no package.
        Intent chooser = tap(screen, R.id.share_other);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(send.getPackage());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTellsWhenTheAppIsMissingOrTheFileIsGone() {
        SaveActivity screen = openResult();
        // With activity checking on, an Intent that no installed activity resolves is not started,
        // so the tap yields null and the not-found toast.
        shadowOf(app).checkActivities(true);
        assertNull(tap(screen, R.id.share_whatsapp));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.whatsapp_not_found)));

        // Once the file is gone, both a targeted share and the chooser start nothing, and the
        // missing-file toast is shown.
        assertTrue(saved.delete());
        assertNull(tap(screen, R.id.share_instagram));
        assertNull(tap(screen, R.id.share_other));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.file_not_exits)));
    }

    @Test
    public void buttonsLeadToHomeStoreAndANewPhoto() {
        SaveActivity screen = openResult();
        Intent another = tap(screen, R.id.btn_make_another);
        assertEquals(HomeActivity.class.getName(), another.getComponent().getClassName());
        // The "start_type" extra must carry exactly this value; 0 is the fallback when it is
        // absent.
        assertEquals(5588, another.getIntExtra("start_type", 0));

        Intent store = tap(screen, R.id.save_store_btn);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.home_btn));
        assertEquals(HomeExtraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The up item finishes the screen instead of starting another one.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noWatermarkOpensProAndCongratulatesOnlyAfterAPurchase() throws Exception {
        ActivityController<SaveActivity> controller = result();
        SaveActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_no_watermark).getVisibility());
        Intent pro = tap(screen, R.id.btn_no_watermark);
        assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
        // Pausing and resuming reruns the screen's resume check; with nothing bought, no
        // congratulation is shown.
        controller.pause().resume();
        assertFalse("back without buying", ShadowToast.showedToast(CONGRATULATIONS));

        // the user subscribes on the Pro screen; the inventory reloads
        BillingStore.install();
        // The product id owned here is what the billing state is reloaded with; the wait below
        // blocks until BillingHelper reports ready.
        BillingStore.ownSubscription("manly_pro_month");
        screens.create(LogoActivity.class);
        BillingStore.idleUntil(new BillingStore.Condition() {
            public boolean holds() {
                return BillingHelper.getInstance().isReady();
            }
        });

        // Without this pause the second tap could fall inside the 500 ms window of the first and
        // be ignored.
        afterClickPause();
        tap(screen, R.id.btn_no_watermark);
        controller.pause().resume();
        assertTrue(ShadowToast.showedToast(CONGRATULATIONS));

        // a Pro user's next result screen offers no watermark removal
        assertEquals(View.GONE, openResult().findViewById(R.id.btn_no_watermark).getVisibility());
    }

    @Test
    public void savesCountTowardsEachMilestoneAndTheRatePrompt() {
        // Worked count: 3 becomes 4 on opening, which sets the save2x flag but not save5x.
        PrefsUtils.setSaveCount(3);
        openResult();
        assertEquals(4, PrefsUtils.getSaveCount());
        assertTrue(PrefsUtils.getBoolean2("adjust_bingo_save2x", false));
        assertFalse(PrefsUtils.getBoolean2("adjust_bingo_save5x", false));

        // the fifth save: its milestone and the rate prompt
        Activity editor = screens.open(Activity.class);
        // This bundle has no "ratio", so the fifth screen opens without one.
        Bundle bundle = new Bundle();
        bundle.putString("savefile", saved.getPath());
        SaveActivity.start(editor, bundle, "abs", saved.getPath());
        // Built by hand rather than through result(), because result() would drain the rate prompt
        // this step must read.
        ActivityController<SaveActivity> fifth = Robolectric.buildActivity(SaveActivity.class, shadowOf(app).getNextStartedActivity());
        results.add(fifth);
        fifth.setup();
        assertTrue(PrefsUtils.getBoolean2("adjust_bingo_save5x", false));
        assertFalse(PrefsUtils.getBoolean2("adjust_bingo_save10x", false));
        // The fifth save also starts RateDialogActivity as the next activity.
        assertEquals(RateDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 9 becomes 10 on opening, which reaches the save10x milestone.
        PrefsUtils.setSaveCount(9);
        openResult();
        assertTrue(PrefsUtils.getBoolean2("adjust_bingo_save10x", false));
    }

    @Test
    public void tapZoomsThePhotoAndHoldingShowsTheOriginal() {
        SaveActivity screen = openResult();
        View page = screen.findViewById(R.id.preview_page);
        View origin = screen.findViewById(R.id.preview_origin);
        View image = screen.findViewById(R.id.preview_img);
        // The zoom page starts hidden but laid out (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, page.getVisibility());

        screen.findViewById(R.id.imageview).performClick();
        // The page is shown after delayed work, so the looper clock is advanced before checking.
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preview_close).getVisibility());

        long t = SystemClock.uptimeMillis();
        // Pressing on the zoomed image shows the original; releasing 800 ms later hides it again
        // (GONE).
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, origin.getVisibility());
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, origin.getVisibility());

        // Closing hides the page again and leaves the main image visible.
        screen.findViewById(R.id.preview_close).performClick();
        idle();
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageview).getVisibility());
    }

    private static RecyclerView strip(SaveActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }

    /**
     * Scrolls to the item and runs 50 ms of the looper so a view holder is bound.
     * findViewHolderForAdapterPosition returns null for an unbound position. The lookup is redone
     * on each call because holders can be rebound to other items.
     */
    private static View cellPart(SaveActivity screen, int position, int id) {
        RecyclerView strip = strip(screen);
        strip.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void suggestedMaterialsDownloadFavouriteAndOpenThePhotoPicker() throws Exception {
        // Started before the screen opens, so the suggestion request reaches it.
        server = StandIn.start();
        final SaveActivity screen = openResult();
        // Suggestions arrive asynchronously; the wait ends once the adapter exists and holds at
        // least one item.
        StandIn.await("suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return strip(screen).getAdapter() != null && strip(screen).getAdapter().getItemCount() > 0;
            }
        });
        // eye colours are not suggested
        int vip = -1, free = -1;
        // Records the first VIP and the first free index; the test needs the server data to hold
        // at least one of each.
        for (int i = 0; i < strip(screen).getAdapter().getItemCount(); i++) {
            assertFalse("ColorLens".equals(entity(screen, i).type));
            if (entity(screen, i).isVip != 0 && vip < 0) vip = i;
            if (entity(screen, i).isVip == 0 && free < 0) free = i;
        }
        // an unpaid user's tap on a VIP material opens Pro
        cellPart(screen, vip, R.id.img_save_res).performClick();
        // Both the image and the status button of a VIP cell open Pro for a user who has not paid.
        assertEquals(ProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        cellPart(screen, vip, R.id.status_save_res).performClick();
        assertEquals(ProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a free one downloads first, then can be liked, then opens the photo picker with it
        final MaterialsInfoEntity material = entity(screen, free);
        // The first tap on a free, undownloaded material starts a download and opens no screen.
        cellPart(screen, free, R.id.img_save_res).performClick();
        assertNull("a download, not a screen", shadowOf(app).getNextStartedActivity());
        StandIn.await("download", new Callable<Boolean>() {
            public Boolean call() {
                // The download counts as done when FileDownloader no longer tracks the URL and the
                // material's file exists.
                return !FileDownloader.isDownloading(material.originalUrl)
                        && MaterialsInfoEntity.getFile(screen, material).exists();
            }
        });

        afterClickPause();
        // After the download, the status button likes the material; isFavourite is checked on the
        // same object that getItem returned.
        cellPart(screen, free, R.id.status_save_res).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.liked)));
        assertEquals(1, material.isFavourite);

        afterClickPause();
        // The third tap, now downloaded, opens the picker with the material in "passedentity",
        // matched by uniqueID.
        cellPart(screen, free, R.id.img_save_res).performClick();
        Intent select = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(material.uniqueID, ((MaterialsInfoEntity) select.getParcelableExtra("passedentity")).uniqueID);
    }

    /**
     * Reads a cell's item through the adapter's own declared getItem(int). getDeclaredMethod finds
     * it only when it is declared on the adapter's exact class, and setAccessible allows a
     * non-public one.
     */
    private static MaterialsInfoEntity entity(SaveActivity screen, int position) throws Exception {
        Object adapter = strip(screen).getAdapter();
        java.lang.reflect.Method item = adapter.getClass().getDeclaredMethod("getItem", int.class);
        item.setAccessible(true);
        return (MaterialsInfoEntity) item.invoke(adapter, position);
    }
}

