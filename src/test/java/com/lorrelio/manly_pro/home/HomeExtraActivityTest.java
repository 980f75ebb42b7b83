/*
 * Tests the banner carousel of HomeExtraActivity. Banners fetched from the local ContentServer
 * fill the CycleViewPager and its indicator, turn on the main looper's clock while the screen is
 * resumed, and a tap opens StoreActivity with the banner's type. A failing server leaves the pager
 * empty and shows a toast, while the other entries keep working, and a pause-and-resume cycle
 * fetches again. Time moves only through advance; network answers arrive on other threads, so the
 * tests poll with StandIn.await.
 */
package com.lorrelio.manly_pro.home;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.widget.CycleViewPager;
import com.lorrelio.manly_pro.widget.HomeIndicatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's banner carousel, fed by the stand-in server (stubs/server/data/banners.json). */
@RunWith(RobolectricTestRunner.class)
public class HomeExtraActivityTest {
    private ContentServer server;
    private StandIn.Failing failing;

    @Before
    public void setUp() {
        // a device's id (EventLogger sends it with each event)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c81d3e4b706");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (failing != null) failing.stop();
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock by whole seconds, running every post that falls due in
        // that window, including the carousel's timed turns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The page view of the banner on screen. */
    private static View currentPage(CycleViewPager pager) {
        // CycleViewPager holds its ViewPager as its first child.
        ViewPager viewPager = (ViewPager) pager.getChildAt(0);
        // One more second lets the page-turn animation finish before positions are compared.
        advance(1);
        viewPager.computeScroll(); // a frame after the page turn has ended
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            // The page whose left edge equals the scroll offset fills the viewport; the
            // neighbouring pages that the ViewPager keeps have other offsets.
            if (child.getLeft() == viewPager.getScrollX()) return child;
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void serverBannersShowTurnAndOpenTheStore() throws Exception {
        server = StandIn.start();
        ActivityController<HomeExtraActivity> controller = Robolectric.buildActivity(HomeExtraActivity.class).setup();
        HomeExtraActivity activity = controller.get();
        final CycleViewPager pager = (CycleViewPager) activity.findViewById(R.id.cycle_view);
        // Polls until all five banners from banners.json have arrived.
        StandIn.await("banners", () -> pager.getData().size() == 5);

        assertEquals("abs", pager.getData().get(0).getType());
        // Image URLs are built against the local server's port, which StandIn.port returns.
        assertTrue(pager.getData().get(0).getImageUrl().startsWith("http://127.0.0.1:" + StandIn.port() + "/files/banner/"));
        HomeIndicatorView indicator = (HomeIndicatorView) activity.findViewById(R.id.cycle_indicator);
        // Compared as floating-point values with a delta of 0, so the count must be exactly 5.
        assertEquals(5, indicator.getIndicatorCount(), 0);

        // turns every 4 s, not while the screen is paused
        assertEquals(0, pager.getCurrentPosition());
        // One turn every 4 s moves the carousel from position 0 to 1.
        advance(4);
        assertEquals(1, pager.getCurrentPosition());
        controller.pause();
        // Twelve seconds would be three turns, but none happen while the screen is paused.
        advance(12);
        assertEquals(1, pager.getCurrentPosition());
        controller.resume();
        advance(4);
        // After the resume, the next 4 s give exactly one turn, to position 2.
        assertEquals(2, pager.getCurrentPosition());

        // banner 2 is "beard"
        currentPage(pager).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("beard", next.getStringExtra("type"));
    }

    @Test
    public void serverErrorLeavesHomeWorkingAndResumeRetries() throws Exception {
        failing = new StandIn.Failing(500, "Internal error");
        ActivityController<HomeExtraActivity> controller = Robolectric.buildActivity(HomeExtraActivity.class).setup();
        HomeExtraActivity activity = controller.get();
        final CycleViewPager pager = (CycleViewPager) activity.findViewById(R.id.cycle_view);
        // The toast shows that the failed request has been handled, so the empty pager below is
        // the final state and not a pending one.
        StandIn.await("error toast", () -> "check network!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pager.getData().size());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.layout_body).performClick();
        // The body entry still opens HomeActivity even though the banners failed to load.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        failing.stop();
        failing = null;
        server = StandIn.start();
        // Pausing and resuming fetches again, this time from the working server.
        controller.pause().resume();
        StandIn.await("banners after resume", () -> pager.getData().size() == 5);
    }
}
