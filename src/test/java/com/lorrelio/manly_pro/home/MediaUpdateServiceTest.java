/*
 * Checks the scan done by MediaUpdateService over three DCIM/Camera rows: a plain 40x30 JPEG, the
 * same kind of JPEG tagged with EXIF orientation rotate 90, and a zero-length file. The scan is
 * started through startService, as the app does, then run by DevicePhotos.runStartedScan, and the
 * result is read from BucketManager2's all-photos bucket.
 */
package com.lorrelio.manly_pro.home;

import android.content.Intent;
import android.os.Environment;
import android.support.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the MediaStore scan: sizes follow the EXIF rotation, and an empty file is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUpdateServiceTest {

    @Test
    public void rotatedPhotosSwapTheirSizesAndEmptyFilesAreLeftOut() throws Exception {
        DevicePhotos photos = new DevicePhotos();
        // The buckets are static, so this reset stops photos from other tests reaching the
        // all-photos list.
        BucketManager2.resetBuckets();
        File upright = photos.add(Environment.DIRECTORY_DCIM, "Camera", 5, "upright.jpg", 40, 30);
        File rotated = photos.add(Environment.DIRECTORY_DCIM, "Camera", 5, "rotated.jpg", 40, 30);
        ExifInterface exif = new ExifInterface(rotated.getPath());
        // Only the EXIF tag changes; the pixels and the MediaStore WIDTH and HEIGHT columns stay
        // 40x30.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        photos.addEmpty(Environment.DIRECTORY_DCIM, "Camera", 5, "empty.jpg", 40, 30);

        // Queues the service intent so that runStartedScan finds MediaUpdateService as the next
        // started service.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MediaUpdateService.class));
        DevicePhotos.runStartedScan();

        List<String> scanned = new ArrayList<>();
        for (ImageEntity image : BucketManager2.getAllPhotosBucket().getImages()) {
            scanned.add(image.getFile().getName() + " " + image.getWidth() + "x" + image.getHeight());
        }
        // rotated was added later, so it is newer and comes first, with its size swapped to 30x40;
        // empty.jpg is missing from the list.
        assertEquals(Arrays.asList(rotated.getName() + " 30x40", upright.getName() + " 40x30"), scanned);
    }
}
