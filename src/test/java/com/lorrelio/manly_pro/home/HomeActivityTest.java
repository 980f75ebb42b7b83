/*
 * Robolectric tests of HomeActivity as reached from HomeExtraActivity: the photo grid, the folder
 * list, back handling, the camera permission and result, and the store button. Every test builds
 * the screen through openFromHomeExtra, which taps an entry and launches HomeActivity with the
 * intent that tap produced. Tests that need photos first insert them with DevicePhotos and then
 * run the scan with runStartedScan so the grid fills. Assertions read the adapters directly
 * through filesIn and namesAndCounts, and read started activities from the application's shadow,
 * whose queue each read consumes.
 */
package com.lorrelio.manly_pro.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.camera.PotoCameraActivity;
import com.lorrelio.manly_pro.gallery.FolderAdapter;
import com.lorrelio.manly_pro.gallery.ImageAdapter;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.store.StoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo picker of the home screen: HomeExtraActivity's "body" / "face" open HomeActivity, whose
 * grid and folder list come from the MediaStore scan.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    private DevicePhotos photos;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        photos = new DevicePhotos();
        // BucketManager2 keeps its buckets in static state, so without this reset the photos
        // scanned by an earlier test would still be listed.
        BucketManager2.resetBuckets();
        // A device has an ANDROID_ID (the analytics of HomeExtraActivity's entries read it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @Test
    public void photosInTheMediaStoreShowInTheGridAndInTheirFolder() throws Exception {
        // Insert order sets DATE_ADDED: shot1 is oldest, camera is next and shot2 is newest.
        File shot1 = photos.add(Environment.DIRECTORY_PICTURES, "Screenshots", 7, "shot1.jpg", 40, 30);
        File camera = photos.add(Environment.DIRECTORY_DCIM, "Camera", 5, "IMG_1.jpg", 40, 30);
        File shot2 = photos.add(Environment.DIRECTORY_PICTURES, "Screenshots", 7, "shot2.jpg", 40, 30);

        HomeActivity home = openFromHomeExtra(R.id.layout_body);
        DevicePhotos.runStartedScan();

        RecyclerView grid = home.findViewById(R.id.image_picker_recycler);
        // The grid lists newest first, so it shows shot2, then camera, then shot1.
        assertEquals(Arrays.asList(shot2, camera, shot1), filesIn(grid));
        // Position 1 holds the first photo, because filesIn and this test treat position 0 as
        // something other than a photo; a non-null holder means the cell was bound and laid out.
        assertNotNull("the first photo's cell is laid out", grid.findViewHolderForAdapterPosition(1));
        assertEquals(View.GONE, home.findViewById(R.id.noimg_tips).getVisibility());

        // The folder switch lists all photos, camera, pictures, then each folder.
        home.findViewById(R.id.gallery_bucket).performClick();
        // Runs the work the click posted before the list's visibility is checked.
        idle();
        RecyclerView folderList = home.findViewById(R.id.gallery_bucket_page);
        assertEquals(View.VISIBLE, folderList.getVisibility());
        FolderAdapter folders = (FolderAdapter) folderList.getAdapter();
        // Counts follow the three inserts: all 3, the Camera bucket 1, PICTURES 0 because both of
        // its photos sit in the Screenshots subfolder, and Screenshots 2.
        assertEquals(Arrays.asList("ALL PHOTOS 3", "CAMERA 1", "PICTURES 0", "Screenshots 2"), namesAndCounts(folders));

        // Picking a folder: the grid reloads with its photos and the title follows.
        folderList.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Advances the main looper by 400 ms so delayed work queued by the tap runs before the
        // grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Only the two Screenshots photos remain, still newest first.
        assertEquals(Arrays.asList(shot2, shot1), filesIn(grid));
        assertEquals("Screenshots", ((TextView) home.findViewById(R.id.bucketview_title)).getText().toString());
    }

    @Test
    public void withNoPhotosTheGridShowsItsTip() {
        HomeActivity home = openFromHomeExtra(R.id.layout_body);
        // No photos were inserted, yet the scan still has to run before the tip's visibility is
        // decided.
        DevicePhotos.runStartedScan();
        assertEquals(View.VISIBLE, home.findViewById(R.id.noimg_tips).getVisibility());
    }

    @Test
    public void backClosesTheFolderListBeforeTheScreen() {
        HomeActivity home = openFromHomeExtra(R.id.layout_body);
        home.findViewById(R.id.gallery_bucket).performClick();
        idle();

        // The first back press only hides the open folder list and the activity stays open.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, home.findViewById(R.id.gallery_bucket_page).getVisibility());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // With the list already closed, the second press finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aTappedPhotoOpensTheEditorWithItsPathAndStartType() throws Exception {
        File photo = photos.add(Environment.DIRECTORY_DCIM, "Camera", 5, "IMG_2.jpg", 30, 40);
        HomeActivity home = openFromHomeExtra(R.id.layout_face);
        DevicePhotos.runStartedScan();

        RecyclerView grid = home.findViewById(R.id.image_picker_recycler);
        // Position 1 is the only photo, the one just added.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getPath(), editor.getStringExtra("file"));
        // The screen was opened through layout_face, and 8855 is the start type the editor is
        // expected to receive for that entry.
        assertEquals(8855, editor.getIntExtra("start_type", 0));
    }

    @Test
    public void theCameraOpensOnlyOnceItsPermissionIsGranted() {
        HomeActivity home = openFromHomeExtra(R.id.layout_body);
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.img_camera).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Without granted permissions, the camera button requests them with code 123 instead of
        // opening the camera.
        assertEquals(123, request.requestCode);

        // Denied: no camera.
        home.onRequestPermissionsResult(123, request.requestedPermissions, results(request, PackageManager.PERMISSION_DENIED));
        idle();
        // cameraStarted drains every started activity, so a camera launched by the denied path
        // would be found.
        assertFalse(cameraStarted());

        // Granted: the camera opens for a result, writing to EXTRA_OUTPUT.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(123, request.requestedPermissions, results(request, PackageManager.PERMISSION_GRANTED));
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(PotoCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void theCameraPhotoOpensTheEditorOnlyWhenItsFileExists() throws Exception {
        // Granting the permissions up front makes the camera button start the camera directly,
        // with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = openFromHomeExtra(R.id.layout_face);
        home.findViewById(R.id.img_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        // EXTRA_OUTPUT holds a file URI, and its path is where the camera is expected to write the
        // photo.
        File output = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Clears the camera launch and anything started earlier, so the reads below only see
        // launches caused by the results.
        shadowOf(app).clearNextStartedActivities();

        // Nothing was written: nothing opens.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The photo written to EXTRA_OUTPUT opens, with the start type.
        new FileOutputStream(output).close();
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(output.getPath(), editor.getStringExtra("file"));
        assertEquals(8855, editor.getIntExtra("start_type", 0));

        // The camera's "result_path" wins over EXTRA_OUTPUT.
        File saved = new File(app.getCacheDir(), "saved.jpg");
        new FileOutputStream(saved).close();
        // The result_path extra points to another existing file, and the editor receives that path
        // rather than the output path.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("result_path", saved.getPath()));
        assertEquals(saved.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("file"));
    }

    @Test
    public void theStoreButtonOpensTheStore() {
        HomeActivity home = openFromHomeExtra(R.id.layout_body);
        home.findViewById(R.id.home_store).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens HomeExtraActivity, taps one of its entries and opens the HomeActivity it asks for. */
    private HomeActivity openFromHomeExtra(int entry) {
        // setup takes the activity through create, start and resume, and idle runs the work it
        // posted.
        HomeExtraActivity extra = Robolectric.buildActivity(HomeExtraActivity.class).setup().get();
        idle();
        // Empties the queue so the next started activity read is the one the tap launches.
        shadowOf(app).clearNextStartedActivities();
        extra.findViewById(entry).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Drops services that HomeExtraActivity started, so runStartedScan later finds the scan
        // that HomeActivity starts.
        shadowOf(app).clearStartedServices();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    private boolean cameraStarted() {
        // Drains the started-activity queue, returning true at the first PotoCameraActivity and
        // false once the queue is empty.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (started.getComponent() != null && PotoCameraActivity.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static List<File> filesIn(RecyclerView grid) {
        ImageAdapter adapter = (ImageAdapter) grid.getAdapter();
        List<File> files = new ArrayList<>();
        // Skips adapter position 0: with three photos getItemCount is 4 and the loop reads
        // positions 1 to 3.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            files.add(adapter.getImage(i).getFile());
        }
        return files;
    }

    private static List<String> namesAndCounts(FolderAdapter folders) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < folders.getItemCount(); i++) {
            // Each entry reads as name then count, for example "Screenshots 2".
            result.add(folders.getFolder(i).getBucketName() + " " + folders.getFolder(i).getImageCount());
        }
        return result;
    }

    private static int[] results(ShadowActivity.PermissionsRequest request, int result) {
        // Builds one identical result per requested permission, so the results array matches the
        // length of the permissions array.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        return results;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
