/*
 * Each test starts with a new BillingHelper and an installed store that holds no purchase, and
 * ends with every screen closed and the store state cleared. startApp creates LogoActivity and
 * waits for the inventory. openProFromSettings reaches ProActivity through the settings plus row,
 * and storeScreen fires a buy request and returns the store screen's intent, whose sku extra shows
 * which subscription was asked for. A subscription must be owned before startApp, because the
 * inventory is read at start.
 */
package com.lorrelio.manly_pro.utils.showme;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.logo.LogoActivity;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase check: BillingHelper.isReady() answers from the purchases the store reports (the
 * app loads them at start), so the billing stand-in, which holds no purchase, leaves the app
 * unpaid; only test code can make the store hold a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    private Application app;
    /**
     * Built with each test instance; its constructor gives the device the ANDROID_ID that the
     * screens' analytics read.
     */
    private final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs first so that no BillingHelper state or owned purchase from an earlier test answers
        // isReady.
        BillingStore.fresh();
        BillingStore.install();
    }

    @After
    public void tearDown() throws Exception {
        // Screens close in reverse order of opening, which takes them off the app's bus before the
        // store is removed.
        screens.closeAll();
        BillingStore.uninstall();
    }

    /** The app's start connects billing; ManlyApplication then loads the inventory. */
    private void startApp() throws InterruptedException {
        // Only onCreate runs. The inventory loads on its own thread, so idleUntil polls the main
        // looper for up to 10 s.
        screens.create(LogoActivity.class);
        BillingStore.idleUntil(new BillingStore.Condition() {
            @Override
            public boolean holds() {
                return BillingHelper.getInstance().hasInventory();
            }
        });
    }

    private ProActivity openProFromSettings() {
        SettingActivity settings = screens.open(SettingActivity.class);
        // Drains the intents queued by the start, so the read after the click returns the one the
        // click started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the start opened
        }
        settings.findViewById(R.id.layout_plus).performClick();
        Intent pro = shadowOf(app).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
        return screens.open(ProActivity.class, pro);
    }

    /** The store's purchase screen that the buy request opens. */
    private Intent storeScreen(ShadowActivity.IntentSenderRequest request) {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens opened before
        }
        // Fires the IntentSender the Pro screen handed to the shadow; the store's screen shows up
        // as the next started activity.
        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull("the buy request opened nothing", screen);
        return screen;
    }

    @Test
    public void newUserIsUnpaidAndTheProPurchaseEndsCancelled() throws Exception {
        startApp();
        assertTrue(BillingHelper.getInstance().hasInventory());
        assertFalse(BillingHelper.getInstance().isReady());

        ProActivity pro = openProFromSettings();
        // the unpaid layout, activity_pro_new, with both offers
        assertNotNull(pro.findViewById(R.id.btn_try_now));
        assertNull(pro.findViewById(R.id.manage));
        assertEquals(View.VISIBLE, pro.findViewById(R.id.subscribe_now).getVisibility());

        // try-now is chosen: the buy button asks the store for the monthly subscription
        pro.findViewById(R.id.pro_new_buy).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(pro).getLastIntentSenderRequest();
        assertNotNull("no purchase flow started", request);
        // The same request code is passed back with the result below, so ProActivity treats that
        // result as its own purchase flow's answer.
        assertEquals(2353, request.requestCode);
        Intent storeScreen = storeScreen(request);
        assertEquals("manly_pro_month", storeScreen.getStringExtra("sku"));

        // the store's purchase screen ends cancelled; its result goes back to the Pro screen
        Activity purchase = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, storeScreen)
                .create().get();
        // Only created, because the purchase screen sets its result and finishes during onCreate.
        assertTrue(purchase.isFinishing());
        // The result is delivered by hand, with the purchase screen's own code and data.
        shadowOf(pro).callOnActivityResult(request.requestCode, shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        // A cancelled purchase leaves the Pro screen open and the user unpaid.
        assertFalse(pro.isFinishing());
        assertFalse(BillingHelper.getInstance().isReady());
    }

    @Test
    public void subscribeNowAsksForTheYearlySubscription() throws Exception {
        startApp();
        ProActivity pro = openProFromSettings();

        // Choosing the yearly offer first changes what the same buy button requests.
        pro.findViewById(R.id.subscribe_now).performClick();
        pro.findViewById(R.id.pro_new_buy).performClick();

        ShadowActivity.IntentSenderRequest request = shadowOf(pro).getLastIntentSenderRequest();
        assertNotNull(request);
        Intent storeScreen = storeScreen(request);
        assertEquals("manlypro_year", storeScreen.getStringExtra("sku"));
    }

    @Test
    public void storeHoldingTheYearlySubscriptionMakesTheUserPaid() throws Exception {
        // Owned before startApp, because the purchases are read while the app starts.
        BillingStore.ownSubscription("manlypro_year");
        startApp();

        assertTrue(BillingHelper.getInstance().isReady());
        ProActivity pro = openProFromSettings();
        // the Pro layout, activity_pro_p: manage, and no upgrade for a yearly subscriber
        assertNotNull(pro.findViewById(R.id.manage));
        assertNull(pro.findViewById(R.id.btn_try_now));
        assertEquals(View.GONE, pro.findViewById(R.id.subscribe_now).getVisibility());
    }

    @Test
    public void monthlySubscriberUpgradesByReplacingTheMonthlySku() throws Exception {
        BillingStore.ownSubscription("manly_pro_month");
        startApp();
        assertTrue(BillingHelper.getInstance().isReady());

        ProActivity pro = openProFromSettings();
        View upgrade = pro.findViewById(R.id.subscribe_now);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // For a monthly subscriber, subscribe_now itself starts the purchase, with no buy button
        // press, and asks for the yearly sku.
        upgrade.performClick();

        ShadowActivity.IntentSenderRequest request = shadowOf(pro).getLastIntentSenderRequest();
        assertNotNull(request);
        Intent storeScreen = storeScreen(request);
        assertEquals("manlypro_year", storeScreen.getStringExtra("sku"));
    }

    @Test
    public void keptStateAnswersUntilTheStoreIsAskedAgain() throws Exception {
        BillingStore.ownSubscription("manlypro_year");
        startApp();
        assertTrue(BillingHelper.getInstance().isReady());

        // next start: the subscription has lapsed in the store
        BillingStore.settle();
        BillingStore.fresh();
        assertTrue("the kept state answers before the store is asked", BillingHelper.getInstance().isReady());
        startApp();
        // Once the inventory is loaded again, the lapsed subscription makes the user unpaid.
        assertFalse(BillingHelper.getInstance().isReady());
        // The default true makes this fail if the key is missing, so the reload must have written
        // HONOR as false.
        assertFalse(app.getSharedPreferences("setting", 0).getBoolean("HONOR", true));
    }

    @Test
    public void settingsBannerAdOnlyForUnpaidUsers() throws Exception {
        startApp();
        SettingActivity unpaid = screens.open(SettingActivity.class);
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.adView).getVisibility());

        // Order matters: fresh clears the store, so the subscription must be owned after it and
        // before the next start.
        BillingStore.settle();
        BillingStore.fresh();
        BillingStore.ownSubscription("manly_pro_month");
        startApp();
        SettingActivity paid = screens.open(SettingActivity.class);
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
    }
}
