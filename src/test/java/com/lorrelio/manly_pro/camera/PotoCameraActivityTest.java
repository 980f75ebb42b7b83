/*
 * Exercises PotoCameraActivity with the ShadowPictureCamera shadow, reaching it as a user does.
 * One route is HomeExtraActivity's camera tile; the other is HomeActivity's camera button, which
 * starts the camera for a result. setUp grants camera and storage permissions, reports GL ES 2.0
 * support and registers a back camera at 90 degrees and a front one at 270. Tests that need filter
 * downloads start a ContentServer through StandIn and stop it in finally. Background work is
 * awaited by polling with StandIn.await. The main looper is drained after each screen is built, so
 * posted setup has run before views are queried.
 */
package com.lorrelio.manly_pro.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.home.HomeActivity;
import com.lorrelio.manly_pro.home.HomeExtraActivity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.testing.StandIn;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import stubs.camera.ShadowPictureCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen: opened from the home tile or, for a result, from HomeActivity's camera button.
 * Robolectric's camera shadow stands in for the device (a back and a front camera); its picture is a
 * plain placeholder JPEG (ShadowPictureCamera).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPictureCamera.class)
public class PotoCameraActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set so code that reads it gets a value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device draws with OpenGL ES 2.0 (GPUImage asks).
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera index 0 is the back camera and index 1 the front one.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void homeCameraButtonPhotoReturnsAsResultPathAndOpensTheEditor() throws Exception {
        // layout_body on the extra screen must start HomeActivity. Its camera button then asks for
        // PotoCameraActivity for a result, with an EXTRA_OUTPUT file Uri whose path is where the
        // photo must be written.
        HomeActivity home = openFromHomeExtra(HomeActivity.class, R.id.layout_body);
        home.findViewById(R.id.img_camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PotoCameraActivity.class.getName(), request.intent.getComponent().getClassName());
        File output = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

        // The camera is built from the very request intent, so it sees the same EXTRA_OUTPUT.
        final PotoCameraActivity camera = Robolectric.buildActivity(PotoCameraActivity.class, request.intent).setup().get();
        idle();
        takePhoto(camera);
        assertTrue("the photo is written to EXTRA_OUTPUT", output.exists());

        // In result mode, edit finishes the camera with RESULT_OK and result_path set to the
        // output path.
        camera.findViewById(R.id.theeditor_btn).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(output.getPath(), result.getStringExtra("result_path"));

        // Started activities are cleared so the next one read is the one that passing the result
        // back to home triggers: MainActivity, with the path under "file".
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(output.getPath(), editor.getStringExtra("file"));
    }

    @Test
    public void aFilterChosenInTheStripReachesThePreview() throws Exception {
        // The server is stopped in finally so a failed assertion cannot leave it running for later
        // tests.
        ContentServer server = StandIn.start();
        try {
            final PotoCameraActivity camera = openFromHomeTile();
            chooseInStrip(camera, 129);

            // The preview wraps its filters in a group. The chosen filter must be the last one in
            // it, and the very instance the activity's bitmap provider returns for the same id.
            List<GPUImageFilter> filters = await("the preview's filter", new Callable<List<GPUImageFilter>>() {
                @Override
                public List<GPUImageFilter> call() {
                    GPUImageFilter filter = previewFilter(camera);
                    return filter instanceof GPUImageFilterGroup ? ((GPUImageFilterGroup) filter).getFilters() : null;
                }
            });
            assertSame(camera.getBitmapProvider().getFilter(129), filters.get(filters.size() - 1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSwipeStepsToTheNeighbourFilterButStopsAtAVipOneForAnUnpaidUser() throws Exception {
        ContentServer server = StandIn.start();
        try {
            final PotoCameraActivity camera = openFromHomeTile();
            chooseInStrip(camera, 129);
            // The strip fragment sits in panel_container, and its selection is read after each
            // swipe.
            FilterFragment strip = (FilterFragment) camera.getSupportFragmentManager().findFragmentById(R.id.panel_container);

            // Next after Warm comes Sunset, a VIP filter whose LUT (Warm's) is on disk: the swipe
            // opens the Pro screen, as a tap on it does, and Warm stays.
            shadowOf(app).clearNextStartedActivities();
            // Direction 0 drags leftwards. The Pro screen is expected to start, and the selected
            // uniqueID stays 129.
            swipe(camera, 0);
            assertEquals(ProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals(129, strip.getSelectedEntity().uniqueID);

            // Before Warm comes the "none" cell: no filter.
            swipe(camera, 1);
            // A null selection is the none cell. The preview is polled until its filter is no
            // longer a group; await needs a non-null value, hence true or null.
            assertNull(strip.getSelectedEntity());
            await("the preview without a filter", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return previewFilter(camera) instanceof GPUImageFilterGroup ? null : true;
                }
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void fromTheHomeTileSaveKeepsThePhotoInTheAlbumAndEditOpensTheEditor() throws Exception {
        PotoCameraActivity camera = openFromHomeTile();
        takePhoto(camera);
        // The album folder under the public Pictures directory. The save counts as done once
        // exactly one file is in it.
        final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album_Manly");

        camera.findViewById(R.id.thesave_btn).performClick();
        StandIn.await("the album copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.listFiles() != null && album.listFiles().length == 1;
            }
        });
        assertFalse("a save from the home tile stays on the camera", camera.isFinishing());

        shadowOf(app).clearNextStartedActivities();
        // Coming from the tile, edit starts MainActivity with the photo's path and finishes the
        // camera without setting a result, so the code stays RESULT_CANCELED.
        camera.findViewById(R.id.theeditor_btn).performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        File photo = new File(editor.getStringExtra("file"));
        assertTrue(photo.exists());
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void aChosenPoseIsLaidOverThePreview() {
        PotoCameraActivity camera = openFromHomeTile();
        camera.findViewById(R.id.img_pose_select).performClick();
        // The pose panel's list is filled on the main looper, so it is drained before the six
        // items are counted.
        idle();
        RecyclerView poses = camera.findViewById(R.id.recycler_content);
        assertEquals(6, poses.getAdapter().getItemCount());

        // Confirming with tv_ok shows the overlay, whose bitmap must be 360 px wide, and removes
        // the panel's list from the view tree.
        camera.findViewById(R.id.tv_ok).performClick();
        android.widget.ImageView overlay = camera.findViewById(R.id.img_pose);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(360, ((android.graphics.drawable.BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth());
        assertEquals("the panel closes", null, camera.findViewById(R.id.recycler_content));
    }

    @Test
    public void retakeDropsThePhotoAndShowsTheControlsAgain() throws Exception {
        // This is the parent folder of a fresh camera image Uri. The test expects the photo to be
        // the only file in it.
        File cameraImages = new File(FileUtils.createCameraImageUri().getPath()).getParentFile();
        PotoCameraActivity camera = openFromHomeTile();
        takePhoto(camera);
        View photoView = camera.findViewById(R.id.img_photo);
        assertEquals(View.VISIBLE, photoView.getVisibility());
        assertEquals(1, cameraImages.listFiles().length);

        // Retake hides the photo and brings back the bottom controls. It also removes the bar
        // holding the edit button and deletes the file, leaving the folder empty.
        camera.findViewById(R.id.thecan_btn).performClick();
        assertEquals(View.GONE, photoView.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals(null, camera.findViewById(R.id.theeditor_btn));
        assertEquals("the photo is deleted", 0, cameraImages.listFiles().length);
    }

    @Test
    public void aPanelsCancelUndoesItsChoiceAndConfirmKeepsIt() throws Exception {
        PotoCameraActivity camera = openFromHomeTile();
        // The level before any change, which cancel must restore exactly.
        float level = camera.getLevel();

        camera.findViewById(R.id.img_beauty).performClick();
        ((com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar) camera.findViewById(R.id.seekbar)).setProgress(90);
        // Progress 90 must read as level 0.9, within 0.01.
        assertEquals(0.9f, camera.getLevel(), 0.01f);
        // Cancel restores the level, removes the seek bar and shows the bottom controls again.
        camera.findViewById(R.id.cancle).performClick();
        assertEquals(level, camera.getLevel(), 0f);
        assertEquals(null, camera.findViewById(R.id.seekbar));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_bottom).getVisibility());

        camera.findViewById(R.id.img_beauty).performClick();
        ((com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar) camera.findViewById(R.id.seekbar)).setProgress(90);
        // Confirm keeps 0.9 and also closes the panel.
        camera.findViewById(R.id.confirm).performClick();
        assertEquals(0.9f, camera.getLevel(), 0.01f);
        assertEquals(null, camera.findViewById(R.id.seekbar));
    }

    /** Shutter, then waits for the save / edit / retake bar. */
    private static void takePhoto(final PotoCameraActivity camera) throws Exception {
        // The capture finishes asynchronously. The edit button appearing is what marks the photo
        // as taken.
        camera.findViewById(R.id.img_shutter).performClick();
        StandIn.await("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.findViewById(R.id.theeditor_btn) != null;
            }
        });
    }

    /** Opens the filter strip; a first tap on the filter's row downloads it, the next one chooses it. */
    private static void chooseInStrip(final PotoCameraActivity camera, final int uniqueID) throws Exception {
        camera.findViewById(R.id.img_filter).performClick();
        final RecyclerView strip = camera.findViewById(R.id.recycler_detail);
        // The scan starts at 1, past the first cell, and skips null items. It returns null until
        // the list holds the uniqueID, so await keeps polling while the strip loads.
        final int position = await("the filter strip", new Callable<Integer>() {
            @Override
            public Integer call() {
                FilterFragment.FilterAdapter adapter = (FilterFragment.FilterAdapter) strip.getAdapter();
                for (int i = 1; i < adapter.getItemCount(); i++) {
                    if (adapter.getItem(i) != null && adapter.getItem(i).uniqueID == uniqueID) return i;
                }
                return null;
            }
        });
        final FilterMaterialsInfoEntity filter = ((FilterFragment.FilterAdapter) strip.getAdapter()).getItem(position);
        // The first tap starts the download. The second tap only counts as a choice once the file
        // exists and the downloader no longer lists the URL. idle() runs posted callbacks before
        // that second tap.
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        StandIn.await("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row's tap is taken for a choice once the file is there and the
                // downloader has let the URL go, which it does only after onFinished.
                return MaterialsInfoEntity.getFile(camera, filter).exists() && !FileDownloader.isDownloading(filter.originalUrl);
            }
        });
        idle();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A quick horizontal fling over the preview: 0 to the left, 1 to the right (GestureView). */
    private static void swipe(PotoCameraActivity camera, int direction) {
        View gestures = camera.findViewById(R.id.gesture_view);
        // Direction 0 drags from x 600 to 100, and 1 from 100 to 600, along y 300. Down, move and
        // up are 20 ms apart, so the 500 px move takes 40 ms.
        float from = direction == 0 ? 600 : 100;
        float to = direction == 0 ? 100 : 600;
        long start = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, 300, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, to, 300, 0));
    }

    /** The filter the preview's renderer draws with once it draws its next frame. */
    private static GPUImageFilter previewFilter(PotoCameraActivity camera) {
        GPUImageRenderer renderer = ((cn.beltevo.gpuimageplus.GPUImageView) camera.findViewById(R.id.camera_preview))
                .getGPUImage().getRenderer();
        // Drawing a frame with a null GL object lets the renderer apply filter changes queued for
        // its draw. The private filter field is then read by reflection.
        renderer.onDrawFrame(null);
        return ReflectionHelpers.getField(renderer, "filter");
    }

    private PotoCameraActivity openFromHomeTile() {
        HomeExtraActivity extra = Robolectric.buildActivity(HomeExtraActivity.class).setup().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
        extra.findViewById(R.id.layout_camera).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PotoCameraActivity.class.getName(), intent.getComponent().getClassName());
        PotoCameraActivity camera = Robolectric.buildActivity(PotoCameraActivity.class, intent).setup().get();
        idle();
        return camera;
    }

    /**
     * Builds HomeExtraActivity, taps the given entry, checks that the started intent targets type,
     * and builds that activity from it.
     */
    private <T extends Activity> T openFromHomeExtra(Class<T> type, int entry) {
        HomeExtraActivity extra = Robolectric.buildActivity(HomeExtraActivity.class).setup().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
        extra.findViewById(entry).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Services started during the extra screen's setup are cleared before the target activity
        // is built.
        shadowOf(app).clearStartedServices();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Polls value until it returns non-null and hands that value back; null means not yet. The
     * value is kept in an array because the anonymous class can only capture final locals.
     */
    private static <T> T await(String what, final Callable<T> value) throws Exception {
        final Object[] found = new Object[1];
        StandIn.await(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                found[0] = value.call();
                return found[0] != null;
            }
        });
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper. Delayed tasks stay queued, since the
        // clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
