package com.lorrelio.manly_pro.logo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lorrelio.manly_pro.home.HomeExtraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher opens LogoActivity, whose 3 s splash timer opens HomeExtraActivity.
 * Each screen that opens is printed as "screen: <class>" (this test is also the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLogoThenHomeExtra() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ScreenPrinter());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<LogoActivity> logoController = Robolectric.buildActivity(LogoActivity.class, launch).setup();
        LogoActivity logo = logoController.get();

        // The splash timer is a real java.util.Timer; its task hands over to the main looper.
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // e.g. the storage permission request
        }
        assertNotNull("the splash never left", next);
        assertEquals(HomeExtraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());

        ActivityController<HomeExtraActivity> homeController = Robolectric.buildActivity(HomeExtraActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(homeController.get().isFinishing());

        // Leave no activity registered on the app's bus for the tests that run after this one.
        logoController.pause().stop().destroy();
        homeController.pause().stop().destroy();
    }

    private static class ScreenPrinter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            System.out.println("screen: " + activity.getClass().getName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
