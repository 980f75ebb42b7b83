/*
 * Runs RateDialogActivity from a plain host activity and checks what its two buttons do. open()
 * takes the intent a static show helper started, confirms it targets the dialog, builds it through
 * Screens and runs the main looper past the slide-in. slide() is called again after a click to let
 * the exit run. Play Store presence is set up through the package manager shadow. Results are read
 * from the "setting" preferences and from the next started activity.
 */
package com.lorrelio.manly_pro.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.showme.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating prompt: it slides up, "go" opens the app's listing in the Play Store and "not now"
 * counts the refusal; both slide it away.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private Application app;
    private Activity host;
    /**
     * Screens keeps every dialog it opens so tearDown can close them all.
     */
    private final Screens screens = new Screens();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        screens.closeAll();
    }

    private RateDialogActivity open(Intent intent) {
        assertEquals(RateDialogActivity.class.getName(), intent.getComponent().getClassName());
        RateDialogActivity dialog = screens.open(RateDialogActivity.class, intent);
        slide();
        return dialog;
    }

    private static void slide() {
        // Advances the main looper clock by 400 ms, which runs delayed animation steps and
        // finishes posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("setting", 0);
    }

    private void installPlayStore() {
        // Registers an activity in the com.android.vending package that answers VIEW on market:
        // URIs, so a market link resolves to it.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    @Test
    public void goOpensTheListingInThePlayStore() {
        installPlayStore();
        RateDialogActivity.show(host);
        RateDialogActivity dialog = open(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_content1).getVisibility());
        assertEquals(dialog.getString(R.string.rate_rate_now2),
                ((TextView) dialog.findViewById(R.id.btn_go)).getText().toString());

        dialog.findViewById(R.id.btn_go).performClick();
        Intent listing = shadowOf(app).getNextStartedActivity();
        assertNotNull(listing);
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        // The link names the app's own package and is pinned to the store package.
        assertEquals("market://details?id=com.lorrelio.manly_pro", listing.getDataString());
        assertEquals("com.android.vending", listing.getPackage());
        // A successful go records that feedback was given. Without the store the flag stays false,
        // nothing is started and only a toast appears.
        assertTrue(settings().getBoolean("key_has_feedback_once", false));

        slide();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutThePlayStoreGoOnlyTellsSo() {
        RateDialogActivity.show(host);
        RateDialogActivity dialog = open(shadowOf(app).getNextStartedActivity());

        dialog.findViewById(R.id.btn_go).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(dialog.getString(R.string.err_no_googleplay), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("key_has_feedback_once", false));
    }

    @Test
    public void notNowIsCountedForTheGeneralPromptOnly() {
        RateDialogActivity.show(host);
        RateDialogActivity dialog = open(shadowOf(app).getNextStartedActivity());
        dialog.findViewById(R.id.btn_close).performClick();
        // Not now on the general prompt stores a refusal count of 1.
        assertEquals(1, settings().getInt("key_feedback_count_notnow", 0));
        slide();
        assertTrue(dialog.isFinishing());

        installPlayStore();
        // The material prompt is shown with a default entity and its second content layout.
        RateDialogActivity.showForMaterial(host, new MaterialsInfoEntity());
        RateDialogActivity forMaterial = open(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, forMaterial.findViewById(R.id.layout_content2).getVisibility());
        forMaterial.findViewById(R.id.btn_close).performClick();
        // Its not now leaves the count at 1, so only the general prompt counts refusals.
        assertEquals(1, settings().getInt("key_feedback_count_notnow", 0));
    }
}
