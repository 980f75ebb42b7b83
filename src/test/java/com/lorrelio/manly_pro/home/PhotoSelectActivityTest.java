/*
 * Drives PhotoSelectActivity under Robolectric through both of its ways to a photo: picking one
 * from a device folder, and taking one with the camera once the permission prompt is answered.
 * Each test builds the activity with fromStore's extras and acts on its views. It idles the main
 * looper so posted work runs, then reads the next started activity from the application shadow.
 * The checks are that MainActivity receives the photo path in "file", the type "abs" and the
 * material in "passedentity".
 */
package com.lorrelio.manly_pro.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.camera.PotoCameraActivity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.store.PhotoSelectActivity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's photo picker: started as StoreActivity starts it (extras passedentity, type, file), it
 * hands the picked photo and the material on to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectActivityTest {

    /**
     * Shared by fromStore, which takes its files directory for the "file" extra, and by the shadow
     * lookups that record started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPhotoFromAPickedFolderOpensTheEditorWithTheMaterial() throws Exception {
        DevicePhotos photos = new DevicePhotos();
        BucketManager2.resetBuckets();
        photos.add(Environment.DIRECTORY_DCIM, "Camera", 5, "IMG_1.jpg", 40, 30);
        // Only the second file is kept, because its path is the one the editor must receive after
        // the Selfies folder is picked.
        File selfie = photos.add(Environment.DIRECTORY_PICTURES, "Selfies", 9, "me.jpg", 30, 40);
        // The service is started before DevicePhotos.runStartedScan is called, so the scan has
        // already run when the picker builds its lists below.
        app.startService(new Intent(app, MediaUpdateService.class));
        DevicePhotos.runStartedScan();

        MaterialsInfoEntity material = new MaterialsInfoEntity();
        // The id is only read at the end, where it shows that the same material came through the
        // Parcelable extra to the editor.
        material.uniqueID = 42;
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, fromStore(material)).setup().get();
        // setup() runs create, start and resume; the idle then lets posted loading work finish
        // before the folder button is tapped.
        idle();

        select.findViewById(R.id.gallery_bucket).performClick();
        idle();
        RecyclerView folders = select.findViewById(R.id.gallery_bucket_page);
        // The test expects the Selfies folder at adapter position 3; the title assertion below
        // confirms the pick.
        folders.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Unlike idle(), idleFor moves the main looper's clock forward 400 ms, so delayed tasks
        // posted by the click also run before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Selfies", ((TextView) select.findViewById(R.id.bucketview_title)).getText().toString());

        RecyclerView grid = select.findViewById(R.id.image_picker_recycler);
        // Only me.jpg lies in Selfies, so the grid holds one item, and tapping it should hand off
        // straight to the editor.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        // getNextStartedActivity pops the oldest intent still queued on the application shadow.
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(selfie.getPath(), editor.getStringExtra("file"));
        // type and passedentity come through unchanged from fromStore, while file now holds the
        // picked photo's path instead of the abs1.png path passed in.
        assertEquals("abs", editor.getStringExtra("type"));
        MaterialsInfoEntity passed = editor.getParcelableExtra("passedentity");
        assertEquals(42, passed.uniqueID);
    }

    @Test
    public void onceTheCameraPermissionIsGrantedTheCameraPhotoGoesToTheEditor() throws Exception {
        // A blank material is enough here, since this test only checks that passedentity is
        // present.
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, fromStore(new MaterialsInfoEntity())).setup().get();
        select.findViewById(R.id.img_camera).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(select).getLastRequestedPermission();
        // The same request code is fed back into onRequestPermissionsResult below.
        assertEquals(123, request.requestCode);

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        // Calling the callback directly plays the part of the system dialog's answer; the shadow
        // grant above makes later permission checks pass too.
        select.onRequestPermissionsResult(123, request.requestedPermissions, granted);
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(PotoCameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        // The camera writes its photo to EXTRA_OUTPUT.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a real file at the URI's path lets the picker find the photo when the result
        // arrives.
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Empties the queue so the next intent read is the one started by the camera result, not
        // any earlier start.
        shadowOf(app).clearNextStartedActivities();
        // receiveResult pairs the result with the request by the intent that started the camera.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(output.getPath(), editor.getStringExtra("file"));
        assertTrue(editor.hasExtra("passedentity"));
    }

    /**
     * The "file" extra points at abs1.png in the files directory; the first test checks that the
     * picked photo's path replaces it.
     */
    private Intent fromStore(MaterialsInfoEntity material) {
        Intent intent = new Intent(app, PhotoSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("passedentity", material);
        bundle.putString("type", "abs");
        bundle.putString("file", new File(app.getFilesDir(), "abs1.png").getPath());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Runs only tasks already due on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
