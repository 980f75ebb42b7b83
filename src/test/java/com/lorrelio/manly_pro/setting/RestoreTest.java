/*
 * Drives the settings restore flow under Robolectric. Each test sets up the billing side through
 * BillingStore, opens RestoreActivity by tapping the restore row of SettingActivity, and then
 * checks which outcome the screen shows. setUp calls BillingStore.fresh(). tearDown closes every
 * screen opened through the shared Screens helper and then uninstalls the store, so each test
 * starts from the same state. openRestoreFromSettings checks the started intent before opening it,
 * waitForText waits through BillingStore.idleUntil for restore_text to match a string resource,
 * and twoSecondsPass moves the main looper clock forward to reach the delayed close.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StoreState;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.showme.BillingStore;
import com.lorrelio.manly_pro.utils.showme.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings > restore: RestoreActivity asks the store for the user's purchases and reports
 * restore_succeed (Pro found), the update dialog (no Pro), or restore_fail (no billing).
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private Application app;
    /**
     * One helper per test instance; closeAll in tearDown closes the screens opened through it.
     */
    private final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BillingStore.fresh();
    }

    @After
    public void tearDown() throws Exception {
        screens.closeAll();
        BillingStore.uninstall();
    }

    /**
     * The restore screen is built from the intent the settings tap actually started, so a row
     * wired to the wrong target fails the assertEquals before any restore logic runs.
     */
    private RestoreActivity openRestoreFromSettings() {
        SettingActivity settings = screens.open(SettingActivity.class);
        settings.findViewById(R.id.layout_restore).performClick();
        Intent restore = shadowOf(app).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        return screens.open(RestoreActivity.class, restore);
    }

    private static String text(RestoreActivity restore) {
        return ((TextView) restore.findViewById(R.id.restore_text)).getText().toString();
    }

    /**
     * The target text is resolved with restore.getString(resId) and not written as a literal, so
     * the condition follows the resource; the wait ends once restore_text equals that string.
     */
    private void waitForText(final RestoreActivity restore, final int resId) throws InterruptedException {
        BillingStore.idleUntil(new BillingStore.Condition() {
            @Override
            public boolean holds() {
                return restore.getString(resId).equals(text(restore));
            }
        });
    }

    /**
     * Advances the main looper's clock by 2000 ms so that tasks posted with up to that delay run;
     * the tests use this to show the success and failure screens close themselves after the pause.
     */
    private static void twoSecondsPass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void aProSubscriptionIsRestored() throws Exception {
        // The store is installed before the screen opens so the activity finds it, and
        // "manlypro_year" is marked as owned, which must lead to restore_succeed.
        BillingStore.install();
        BillingStore.ownSubscription("manlypro_year");
        RestoreActivity restore = openRestoreFromSettings();

        waitForText(restore, R.string.restore_succeed);
        assertEquals(View.VISIBLE, restore.findViewById(R.id.restore_icon).getVisibility());
        assertEquals(View.GONE, restore.findViewById(R.id.restore_progress).getVisibility());
        // Still not finishing right after the success text appears, so the close comes only after
        // the delay that twoSecondsPass runs.
        assertFalse(restore.isFinishing());
        twoSecondsPass();
        assertTrue(restore.isFinishing());
    }

    @Test
    public void withoutProTheUpdateDialogLeadsToThePurchaseScreen() throws Exception {
        BillingStore.install();
        RestoreActivity restore = openRestoreFromSettings();
        final View dialog = restore.findViewById(R.id.updatedialog);

        BillingStore.idleUntil(new BillingStore.Condition() {
            @Override
            public boolean holds() {
                return dialog.getVisibility() == View.VISIBLE;
            }
        });
        twoSecondsPass();
        // The same two seconds that close the other outcomes leave this screen open, because the
        // dialog waits for a tap.
        assertFalse("the dialog waits for the user", restore.isFinishing());

        // A single confirm click both starts ProActivity and finishes the restore screen.
        restore.findViewById(R.id.dialog_confirm).performClick();
        Intent pro = shadowOf(app).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
        assertTrue(restore.isFinishing());
    }

    @Test
    public void billingUnavailableFails() throws Exception {
        BillingStore.install();
        // A store is present but reports billing as unsupported, unlike noStoreOnTheDeviceFails,
        // which never calls install.
        StoreState.setBillingSupported(false);
        RestoreActivity restore = openRestoreFromSettings();

        waitForText(restore, R.string.restore_fail);
        assertEquals(View.GONE, restore.findViewById(R.id.restore_progress).getVisibility());
        twoSecondsPass();
        assertTrue(restore.isFinishing());
    }

    @Test
    public void noStoreOnTheDeviceFails() throws Exception {
        // Only fresh() from setUp has run here, with no install(), so the activity finds no store
        // and must still end with restore_fail.
        RestoreActivity restore = openRestoreFromSettings();

        waitForText(restore, R.string.restore_fail);
        twoSecondsPass();
        assertTrue(restore.isFinishing());
    }
}
