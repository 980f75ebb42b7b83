/*
 * Taps the rows of SettingActivity and checks what each one starts or saves, reading started
 * intents from the application's shadow. Screens opens the activities and closes them all in
 * tearDown. tap() clicks a view and returns the next started intent, or null when nothing started,
 * so assertNull covers rows that open nothing. Photo size and notify choices are read back from
 * the "setting" preferences to show they persist. The photo size lists are laid out by hand,
 * because their rows do not exist as children until that happens.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.showme.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's rows, tapped as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each tap sees only what its own
     * click started, and null when the click started no activity.
     */
    private Intent tap(SettingActivity settings, int row) {
        Application app = RuntimeEnvironment.getApplication();
        settings.findViewById(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachRowOpensItsScreenOrLink() {
        SettingActivity settings = screens.open(SettingActivity.class);

        Intent restore = tap(settings, R.id.layout_restore);
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        // The bit mask checks that FLAG_ACTIVITY_SINGLE_TOP is set, whatever other flags the
        // restore intent carries.
        assertTrue((restore.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(ProActivity.class.getName(), tap(settings, R.id.layout_plus).getComponent().getClassName());
        assertEquals(VideoCourseActivity.class.getName(),
                tap(settings, R.id.layout_course).getComponent().getClassName());

        // The grade row points to the market details page of the app's own package id; each link
        // row is checked as an ACTION_VIEW intent with the exact data string.
        assertView("market://details?id=com.lorrelio.manly_pro", tap(settings, R.id.layout_grade));
        assertView("https://help.app.example/hc/en-us/categories/115000355573", tap(settings, R.id.layout_contact));
        assertView("https://www.instagram.com/exampleapp", tap(settings, R.id.layout_ins));
        assertView("https://www.facebook.com/ExampleApp", tap(settings, R.id.layout_fb));
        assertView("https://twitter.com/exampleapp", tap(settings, R.id.layout_twitter));
        assertView("http://www.app.example/terms_privacy.html", tap(settings, R.id.layout_policy));

        // The help row starts nothing, and img_back finishes the settings screen instead of
        // starting another one.
        assertNull("help opens nothing", tap(settings, R.id.layout_help));
        tap(settings, R.id.img_back);
        assertTrue(settings.isFinishing());
    }

    /**
     * assertNotNull comes first so that an unopened link fails with a message naming the URL, and
     * not with a NullPointerException on getAction.
     */
    private static void assertView(String url, Intent intent) {
        assertNotNull(url + " not opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void feedbackMailCarriesDeviceAndVersionOnlyWhenAMailAppExists() {
        SettingActivity settings = screens.open(SettingActivity.class);
        // No activity resolves mailto yet, so the email tap must start nothing at all.
        assertNull("no mail app: the tap does nothing", tap(settings, R.id.layout_email));

        // Registers a compose activity with the ACTION_SENDTO, mailto and default category filter
        // that an implicit SENDTO mailto intent resolves against; after this, the same tap must
        // start the mail intent.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mailApp, mail);

        Intent intent = tap(settings, R.id.layout_email);
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:feedback@app.example"), intent.getData());
        assertEquals("suggest", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The body text is compared with the Build values of the running environment, so the test
        // holds on any Robolectric SDK configuration.
        assertTrue(text, text.contains("Android version:" + android.os.Build.VERSION.RELEASE));
        assertTrue(text, text.contains("Device:" + android.os.Build.BOARD + " " + android.os.Build.MODEL));
    }

    @Test
    public void photoSizeDialogSavesTheChoiceAndTheRowFollows() {
        SettingActivity settings = screens.open(SettingActivity.class);
        TextView size = settings.findViewById(R.id.tv_photoSize);
        // With nothing saved yet, the row shows the actualsize label.
        assertEquals(settings.getString(R.string.actualsize), size.getText().toString());

        settings.findViewById(R.id.layout_photoSize).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.setting_recycler);
        // The dialog's list has no child rows until it is measured and laid out, so the count of 3
        // and the click need this first.
        layout(list);
        assertEquals(3, list.getChildCount());
        // Choosing the third row (index 2) must save "1024", switch the settings row to smallsize
        // and dismiss the dialog; the looper is idled first so that work posted by the click runs
        // before the checks.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1024", settings.getSharedPreferences("setting", 0).getString("key_setting_photosize", null));
        assertEquals(settings.getString(R.string.smallsize), size.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notifySwitchIsSaved() {
        SettingActivity settings = screens.open(SettingActivity.class);
        CompoundButton notify = settings.findViewById(R.id.switch_notify);
        notify.setChecked(true);
        // The preference is already written by the time setChecked returns, with no looper idle in
        // between.
        assertTrue(settings.getSharedPreferences("setting", 0).getBoolean("key_setting_notify", false));
        // Opened again, the screen shows what was saved.
        CompoundButton reopened = screens.open(SettingActivity.class).findViewById(R.id.switch_notify);
        assertTrue(reopened.isChecked());
        // The first instance still saves when unchecked; the getBoolean default is true, so
        // reading false proves a stored value.
        notify.setChecked(false);
        assertFalse(settings.getSharedPreferences("setting", 0).getBoolean("key_setting_notify", true));
    }

    @Test
    public void photoSizeScreenCanPickEverySizeIncludingTheFirst() {
        // The standalone photo size screen: row 0 carries the actualsizewithdesc label and must
        // save "3072", which shows that index 0 can be picked like the others.
        SettingPhotoSizeActivity screen = screens.open(SettingPhotoSizeActivity.class);
        RecyclerView list = screen.findViewById(R.id.setting_recycler);
        layout(list);
        assertEquals(3, list.getChildCount());
        assertEquals(screen.getString(R.string.actualsizewithdesc),
                ((TextView) list.getChildAt(0).findViewById(R.id.setting_text)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals("3072", screen.getSharedPreferences("setting", 0).getString("key_setting_photosize", null));
    }

    /**
     * Measuring with width EXACTLY 1080 and height AT_MOST 1920 and then laying out at those
     * bounds makes the RecyclerView create and attach its rows without a window, so getChildCount
     * and getChildAt see them.
     */
    private static void layout(RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
    }
}
