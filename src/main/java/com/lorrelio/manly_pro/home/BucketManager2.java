/*
 * Keeps one process-wide set of image buckets: a list, a map from bucket id to bucket, and three
 * special buckets for all photos, the camera folder and the pictures folder. There are two ways to
 * fill it. resetBuckets followed by insertImage writes straight into the live set.
 * prepareTempBuckets followed by addPendingImage builds a separate staging set, and
 * commitPendingUpdate then copies that set into the live one under the class lock and drops it.
 * getBuckets re-sorts the live list on every call. Two monitors are used: BucketManager2.class
 * guards the live map and list as a pair, and the private lock object guards list reordering and
 * staging additions.
 */
package com.lorrelio.manly_pro.home;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * a singleton collections of images grouped by folders
 * ATTENTION:
 * please sychronized outer in a thread after you have checked not null
 * like below:
 * <p/>
 * List<ImageBucket> buckets = BucketManager2.getBuckets();
 * synchronized (BucketManager2.class) {
 * // do everything
 * <p/>
 * }
 */

public class BucketManager2 {
    /**
     * Live special buckets, each also held in buckets and bucketsById; every inserted image is
     * added to allPhotosBucket as well as to its own bucket.
     */
    private static ImageBucket cameraBucket;
    private static ImageBucket picturesBucket;
    private static ImageBucket allPhotosBucket;

    /**
     * Staging counterparts of the special buckets, created by prepareTempBuckets, moved into the
     * live fields by commitPendingUpdate and then set to null there.
     */
    private static ImageBucket tempCameraBucket;
    private static ImageBucket tempPicturesBucket;
    private static ImageBucket tempAllPhotosBucket;
    /**
     * The live map and list are final, so they are cleared and refilled in place and references
     * handed out by getBuckets stay valid across a commit.
     */
    private static final HashMap<Integer, ImageBucket> bucketsById = new HashMap<>();
    private static final List<ImageBucket> buckets = new ArrayList<>();

    /**
     * Not final: prepareTempBuckets replaces these with new objects because commitPendingUpdate
     * leaves them null.
     */
    private static HashMap<Integer, ImageBucket> tempBucketsById = new HashMap<>();
    private static List<ImageBucket> tempBuckets = new ArrayList<>();
    /**
     * Any bucket path ending with this, for example "/Camera", is folded into the single CAMERA
     * bucket.
     */
    private static final String CAMERA_SUFFIX = File.separator + "Camera";

    private static String cameraPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getAbsolutePath() + CAMERA_SUFFIX;
    private static String picturesPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath();
    /**
     * Separator plus the Pictures directory's own name, so any folder path ending in that name,
     * not only the top-level one, goes to the PICTURES bucket.
     */
    private static String picturesSuffix = File.separator
            + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getName();
    private static final Object lock = new Object();

    public static List<Bitmap> bitmaps = new ArrayList<>();


    /**
     * Returns the live list itself, not a copy; callers should hold the BucketManager2.class
     * monitor while iterating, because commitPendingUpdate clears and refills the list under that
     * monitor.
     */
    public static List<ImageBucket> getBuckets() {
        synchronized (BucketManager2.class) {
            sortBuckets();
        }
        return buckets;
    }

    /**
     * Null until resetBuckets, or a commit that follows prepareTempBuckets, assigns it.
     */
    public static ImageBucket getAllPhotosBucket() {
        return allPhotosBucket;
    }

    /**
     * Takes the specials out, sorts the rest by descending image count, then puts the specials
     * back in front. List.remove matches through ImageBucket.equals, which compares bucket ids
     * (-100, -101, -102).
     */
    private static void sortBuckets() {
        if (buckets != null) {
            synchronized (lock) {
                buckets.remove(picturesBucket);
                buckets.remove(cameraBucket);
                buckets.remove(allPhotosBucket);

                // Counts are list sizes and never negative, so rhs minus lhs cannot overflow;
                // folders holding 5, 12 and 3 images end up as 12, 5, 3.
                Collections.sort(buckets, new Comparator<ImageBucket>() {
                    @Override
                    public int compare(ImageBucket lhs, ImageBucket rhs) {
                        return rhs.getImageCount() - lhs.getImageCount();
                    }
                });
            }

            // Put all photos bucket first, then camera bucket, then pictures bucket.
            synchronized (lock) {
                // Each insertion at index 0 pushes the earlier ones back, so adding in the order
                // pictures, camera, all photos yields all photos, camera, pictures. The null
                // checks skip specials that have not been created yet.
                if (picturesBucket != null)
                    buckets.add(0, picturesBucket);
                if (cameraBucket != null)
                    buckets.add(0, cameraBucket);
                if (allPhotosBucket != null)
                    buckets.add(0, allPhotosBucket);
            }
        }
    }


    /**
     * A null id picks the first bucket after sorting, which is all photos whenever it exists.
     * Otherwise the string must be a decimal id present in bucketsById; a non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static List<ImageEntity> getImages(String bucket_id) {
        List<ImageEntity> result;
        if (bucket_id == null) {
            List<ImageBucket> buckets = getBuckets();
            if (buckets.size() > 0) {
                result = buckets.get(0).getImages();
            } else
                result = new ArrayList<>();

        } else {
            synchronized (BucketManager2.class) {
                result = bucketsById.get(Integer.valueOf(bucket_id)).getImages();
            }
        }
        return result;
    }

    public static void addImage(ImageEntity entity) {
        insertImage(entity);
    }

    /**
     * Needs prepareTempBuckets first, since tempAllPhotosBucket must exist, and the image's
     * BucketEntity must be non-null because the first line reads its id. Camera and pictures paths
     * override the bucket found by id, so two folders both ending in "/Camera" share one bucket.
     */
    public static void addPendingImage(ImageEntity image) {
        ImageBucket bucket = tempBucketsById.get(image.getBucket().getBucketId());
        if (image.getBucket() == null || image.getBucket().getPath() == null) {
            // no bucket path: keep the bucket found by id
        } else if (image.getBucket().getPath().endsWith(CAMERA_SUFFIX)) {
            if (tempCameraBucket != null)
                bucket = tempCameraBucket;
        } else if (image.getBucket().getPath().endsWith(picturesSuffix)) {
            if (tempPicturesBucket != null)
                bucket = tempPicturesBucket;
        }

        if (bucket == null) {
            // A new bucket wraps the image's own BucketEntity, so its name, id and path come from
            // the first image seen in that folder.
            bucket = new ImageBucket(new ArrayList<ImageEntity>(), image.getBucket());
            addTempBucket(bucket);
        }
        bucket.addImage(image);

        // Every pending image also lands in all photos, so that bucket's count is the total number
        // of images added.
        tempAllPhotosBucket.addImage(image);
    }

    /**
     * Same routing as addPendingImage, but it writes into the live set, which resetBuckets or a
     * commit must already have created.
     */
    public static void insertImage(ImageEntity image) {
        ImageBucket bucket = bucketsById.get(image.getBucket().getBucketId());
        if (image == null || image.getBucket() == null || image.getBucket().getPath() == null) {
            // no bucket path: keep the bucket found by id
        } else if (image.getBucket().getPath().endsWith(CAMERA_SUFFIX)) {
            if (cameraBucket != null)
                bucket = cameraBucket;
        } else if (image.getBucket().getPath().endsWith(picturesSuffix)) {
            if (picturesBucket != null)
                bucket = picturesBucket;
        }

        if (bucket == null) {
            bucket = new ImageBucket(new ArrayList<ImageEntity>(), image.getBucket());
            addBucket(bucket);
        }
        bucket.addImage(image);

        allPhotosBucket.addImage(image);
    }

    /**
     * A bucket whose id is already present replaces the map entry, but the list gains a second
     * element.
     */
    private static void addBucket(ImageBucket bucket) {
        Log.e("msc", "name = " + bucket.getBucketName() + "  " + bucket.getImages().size());
        if (buckets == null)
            resetBuckets();

        // The map and the list are updated together under the class lock so that they stay in step.
        synchronized (BucketManager2.class) {
            bucketsById.put(bucket.getBucketId(), bucket);
            buckets.add(bucket);
        }
    }

    /**
     * If tempBuckets is null, prepareTempBuckets rebuilds the staging set; it assigns new
     * collections before calling back into this method, so the recursion ends.
     */
    private static void addTempBucket(ImageBucket bucket) {
        if (tempBuckets == null)
            prepareTempBuckets();

        synchronized (lock) {
            tempBucketsById.put(bucket.getBucketId(), bucket);
            tempBuckets.add(bucket);
        }
    }


    /**
     * The fixed negative ids let equals-based removal in sortBuckets and the id map find the
     * specials; the staging set reuses the same ids.
     */
    public static void resetBuckets() {
        bucketsById.clear();
        buckets.clear();
        allPhotosBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("ALL PHOTOS", -100, null));
        addBucket(allPhotosBucket);
        cameraBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("CAMERA", -101, cameraPath));
        addBucket(cameraBucket);
        picturesBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("PICTURES", -102, picturesPath));
        addBucket(picturesBucket);

    }

    /**
     * Returns true after building a fresh staging set; MediaUpdateService uses the result to
     * choose between addPendingImage and addImage.
     */
    public static boolean prepareTempBuckets() {
        if (bucketsById == null) {
            resetBuckets();
            return false;
        }
        tempBucketsById = new HashMap<>();
        tempBuckets = new ArrayList<>();
        tempAllPhotosBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("ALL PHOTOS", -100, null));
        addTempBucket(tempAllPhotosBucket);
        tempCameraBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("CAMERA", -101, cameraPath));
        addTempBucket(tempCameraBucket);
        tempPicturesBucket = new ImageBucket(new ArrayList<ImageEntity>(), new BucketEntity("PICTURES", -102, picturesPath));
        addTempBucket(tempPicturesBucket);
        return true;
    }

    /**
     * Live collections are cleared and refilled in place under the class lock, so a holder of
     * getBuckets sees either the old set or the new one. Called without a prior
     * prepareTempBuckets, it leaves the live set empty and the specials null.
     */
    public static void commitPendingUpdate() {
        synchronized (BucketManager2.class) {
            bucketsById.clear();
            if (tempBucketsById != null)
                bucketsById.putAll(tempBucketsById);
            buckets.clear();
            if (tempBuckets != null)
                buckets.addAll(tempBuckets);

            // The specials are swapped together with the list so that sortBuckets removes the same
            // objects that are in the list.
            allPhotosBucket = tempAllPhotosBucket;
            cameraBucket = tempCameraBucket;
            picturesBucket = tempPicturesBucket;

            tempPicturesBucket = null;
            tempCameraBucket = null;
            tempAllPhotosBucket = null;
            tempBucketsById = null;
            tempBuckets = null;
        }
    }
}
