/*
 * Seeds Robolectric's MediaStore with image rows and writes matching files on disk, then drives
 * the scan service that the app under test starts. add and addEmpty both call insert to create the
 * row and pathOf to read back the file path the provider stores for it, then create the file at
 * that path. The dateAdded counter is shared by all inserts, so each row gets a DATE_ADDED one
 * higher than the row before. runStartedScan is static and only works after the code under test
 * has started MediaUpdateService, because it takes the next started service intent.
 */
package com.lorrelio.manly_pro.home;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Photos of the test device, put into Robolectric's MediaStore (its fake media provider) with their
 * files in external storage.
 */
class DevicePhotos {

    /**
     * The application's own resolver, so rows inserted here are the ones the app's code finds when
     * it queries the same provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Seed for DATE_ADDED; insert pre-increments it, so the first row gets 1700000001, the second
     * 1700000002, and each later row reads as newer.
     */
    private long dateAdded = 1700000000L;

    /** A small JPEG in the public directory (e.g. DCIM) / folder, each one newer than the last. */
    File add(String publicDir, String folder, int bucketId, String name, int width, int height) throws Exception {
        File file = pathOf(insert(publicDir, folder, bucketId, name, width, height));
        // The stored path points into folders such as DCIM/Camera that do not exist yet in the
        // test file system, and the stream would fail to open without them.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // Encodes a blank bitmap of the requested size, so the file is a real JPEG whose pixel
        // size matches the WIDTH and HEIGHT columns.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A MediaStore row whose file is empty. */
    File addEmpty(String publicDir, String folder, int bucketId, String name, int width, int height) throws Exception {
        File file = pathOf(insert(publicDir, folder, bucketId, name, width, height));
        file.getParentFile().mkdirs();
        // Zero-length file: the row and the file both exist, but the file holds no image.
        file.createNewFile();
        return file;
    }

    private Uri insert(String publicDir, String folder, int bucketId, String name, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, publicDir + "/" + folder + "/");
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        // The returned row URI is used both for the follow-up update and for pathOf.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ContentValues added = new ContentValues();
        // DATE_ADDED is written in a separate update after the insert, using the pre-incremented
        // counter, so insert order decides which row is newer.
        added.put(MediaStore.Images.Media.DATE_ADDED, ++dateAdded);
        added.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        resolver.update(uri, added, null, null);
        return uri;
    }

    private File pathOf(Uri uri) {
        // Reads the DATA column of the single row behind the URI; moveToFirst is unchecked, so the
        // URI must match a row.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        return file;
    }

    /** Runs the MediaUpdateService that the app asked to start, then delivers its event. */
    static void runStartedScan() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails the test when no service was started or when the next started one is another
        // class; getNextStartedService removes the intent from the queue, so one start allows one
        // scan.
        if (started == null || !MediaUpdateService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("MediaUpdateService was not started: " + started);
        }
        // The service is created and onHandleIntent is called directly on the test thread, so the
        // scan is complete by the time the next line runs.
        ServiceController<MediaUpdateService> service = Robolectric.buildService(MediaUpdateService.class, started).create();
        service.get().onHandleIntent(started);
        service.destroy();
        // Runs what the service posted to the main looper, so listeners on the main thread receive
        // the scan's result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
