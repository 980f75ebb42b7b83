/*
 * End-to-end tests of the save path from the editor's confirm to SaveActivity, plus direct runs of
 * SaverService. The first test picks child 2 of the settings' photo size list and opens
 * MainActivity on a 2400 x 1600 JPEG. It runs the TempSaverService that the load starts, taps
 * save, runs the next TempSaverService and then SaverService. It then checks the result screen's
 * file: its album folder, its 1024 x 683 size and the share Uri. The other tests build arguments
 * with ImageSaver.packArguments and run SaverService through saveAs, which waits until
 * EditorReceiver has a path or an error. Services do not start by themselves under Robolectric, so
 * each step takes the next started Intent from the application shadow and drives it.
 */
package com.lorrelio.manly_pro.save;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.main.service.TempSaverService;
import com.lorrelio.manly_pro.setting.SettingActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.showme.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.shadows.ShadowMyGl;
import cn.beltevo.slamtexture.waaaaahhh.service.WaaaaSavService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's confirm, from the save service to the result screen: SaverService renders the photo
 * capped at the size picked in the settings, ImageSaver's album copy lands in Pictures/Album_Manly,
 * "manly.saved" reaches the editor's SaverReceiver, and SaveActivity opens on the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMyGl.class)
public class SaveFlowTest {
    /**
     * Tracks the screens a test opens so that tearDown can close them all.
     */
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    private static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled with one colour, so the JPEG decodes to a plain image of the given size.
        bitmap.eraseColor(Color.rgb(200, 120, 80));
        // Always the same cache file, so each call overwrites the previous photo.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The editor's side of the save: its receiver opens the result screen with the saved path. */
    private static class EditorReceiver extends SaverReceiver {
        final Activity editor;
        final Bundle args;
        final List<String> errors = new ArrayList<>();
        String saved;

        EditorReceiver(Activity editor, Bundle args) {
            this.editor = editor;
            this.args = args;
        }

        @Override
        public void onSaved(String path) {
            // Set before anything else, so the polling in saveAs sees the result.
            saved = path;
            // Copies args, so the caller's bundle keeps no "savefile"; a String value stored with
            // putSerializable is still readable with getStringExtra.
            Bundle b = new Bundle(args);
            b.putSerializable("savefile", path);
            SaveActivity.start(editor, b, "abs", "/photo/original.jpg");
            // Unregisters after the first result, so a later broadcast cannot reach this receiver.
            editor.unregisterReceiver(this);
        }

        @Override
        public void onProgress(float percent) {
        }

        @Override
        public void onError(String detail) {
            // Failures are collected rather than thrown, so a test can count them; the receiver
            // unregisters here too.
            errors.add(detail);
            editor.unregisterReceiver(this);
        }
    }

    private static void runService(Bundle args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SaverService.start(app, args);
        Intent intent = shadowOf(app).getNextStartedService();
        // Checks that start queued SaverService before building it from that Intent.
        assertEquals(SaverService.class.getName(), intent.getComponent().getClassName());
        // the IntentService's worker thread runs the save
        ServiceController<SaverService> service = Robolectric.buildService(SaverService.class, intent).create();
        service.startCommand(0, 1);
    }

    /** Runs the main looper, its clock too (the editor retries a deferred save 100 ms later), until the condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s. Each pass advances the looper clock by 20 ms and sleeps 20 ms of
        // real time, so worker threads can progress. For example, the editor's 100 ms retry comes
        // due after about five passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the service the app just started, on its IntentService worker thread. */
    private static <T extends android.app.Service> void runStartedService(Class<T> service) {
        // getNextStartedService removes the Intent from the queue, unlike the peek used in the
        // waits. That is why a service can be seen first and then run exactly once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void theEditorsConfirmSavesAtTheChosenSizeIntoTheAlbumAndOpensTheResultScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Settings > photo size > the small size (1024)
        SettingActivity settings = screens.open(SettingActivity.class);
        // Opens the size dialog, whose RecyclerView has no children until it is measured and laid
        // out below.
        settings.findViewById(R.id.layout_photoSize).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView sizes = dialog.findViewById(R.id.setting_recycler);
        sizes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        sizes.layout(0, 0, 1080, 1920);
        // Child index 2 is the size the comment above names as 1024.
        sizes.getChildAt(2).performClick();

        // the picker opens the editor on a 2400 x 1600 photo; the user confirms
        File photo = photo(2400, 1600);
        Activity home = screens.open(Activity.class);
        MainActivity.launch(home, photo.getPath(), 0);
        MainActivity editor = screens.open(MainActivity.class, shadowOf(home).getNextStartedActivity());
        // Runs pending main-thread work so the editor finishes loading the photo.
        shadowOf(Looper.getMainLooper()).idle();
        // the photo's own temp save, started as it loads
        await("the load's temp save", new Callable<Boolean>() {
            public Boolean call() {
                // Peek leaves the Intent queued for runStartedService to take.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        runStartedService(TempSaverService.class);
        await("the load's temp save to end", new Callable<Boolean>() {
            public Boolean call() {
                // The load's temp save is over once any ACTION_END broadcast has been sent.
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (WaaaaSavService.ACTION_END.equals(sent.getAction())) return true;
                }
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping save first starts another TempSaverService, and SaverService is started only
        // after it.
        editor.findViewById(R.id.save).performClick();

        // the edits are rendered first (the temp save), then the save to the album runs
        runStartedService(TempSaverService.class);
        await("the save service", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        runStartedService(SaverService.class);
        final Intent[] result = new Intent[1];
        await("the result screen", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the Intent, so it is kept in the array for use
                // after the wait.
                result[0] = shadowOf(app).getNextStartedActivity();
                return result[0] != null;
            }
        });
        assertEquals(SaveActivity.class.getName(), result[0].getComponent().getClassName());

        File saved = new File(result[0].getStringExtra("savefile"));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album_Manly");
        // The saved file must sit directly in Pictures/Album_Manly.
        assertEquals(album.getAbsolutePath(), saved.getParentFile().getAbsolutePath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        // Worked size: 2400 x 1600 capped at 1024 gives 1024 x 1600 * 1024 / 2400 = 682.67,
        // rounded to 683.
        assertEquals(1024, bounds.outWidth);
        assertEquals(683, bounds.outHeight);
        // only the album copy is left
        assertEquals(1, album.list().length);

        SaveActivity screen = screens.open(SaveActivity.class, result[0]);
        // The chooser's inner send Intent must point at the same album file.
        screen.findViewById(R.id.share_other).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static EditorReceiver saveAs(Bundle args) throws Exception {
        // Each call builds a fresh activity and registers the receiver on it for "manly.saved"
        // before the service runs, so the broadcast cannot be missed.
        final EditorReceiver receiver = new EditorReceiver(Robolectric.buildActivity(Activity.class).setup().get(), args);
        receiver.editor.registerReceiver(receiver, new IntentFilter("manly.saved"));
        runService(args);
        // Ends on either outcome, so a failing save does not wait out the timeout.
        StandIn.await("manly.saved", new Callable<Boolean>() {
            public Boolean call() {
                return receiver.saved != null || !receiver.errors.isEmpty();
            }
        });
        return receiver;
    }

    @Test
    public void theEditorsRawTwinIsSavedWithoutCropWhenNoRatioIsGiven() throws Exception {
        // the temp save left edit.jpg's ".der" twin (800 x 600); edit.jpg itself was never written
        File edit = new File(RuntimeEnvironment.getApplication().getCacheDir(), "edit.jpg");
        // The ".der" file is written with RawBitmapFiles.saveBitmap at 800 x 600.
        Bitmap rendered = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        RawBitmapFiles.saveBitmap(800, 600, rendered, RawBitmapFiles.toDerFile(edit));

        // Ratio -1f; the saved image must keep the full 800 x 600.
        EditorReceiver receiver = saveAs(ImageSaver.packArguments(null, edit, -1f, MyGl.standardTexCoords, null, false));
        assertTrue(receiver.errors.toString(), receiver.errors.isEmpty());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(receiver.saved, bounds);
        assertEquals(800, bounds.outWidth);
        assertEquals(600, bounds.outHeight);
    }

    @Test
    public void aPhotoThatCannotBeReadReachesTheEditorAsAnErrorAndNoScreenOpens() throws Exception {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        // With the source absent, exactly one error is expected and no saved path.
        EditorReceiver receiver = saveAs(ImageSaver.packArguments(null, missing, 1f, MyGl.standardTexCoords, null, false));
        assertEquals(1, receiver.errors.size());
        assertNull(receiver.saved);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album_Manly");
        // The album folder may be missing or empty, but it must hold no file.
        assertFalse(album.exists() && album.list().length > 0);
        // No result screen is started when the save fails.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
