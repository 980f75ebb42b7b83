/*
 * Describes one image row read from MediaStore: id, file path, display name, timestamps, size and
 * a BucketEntity for its folder. Fields marked with Expose are the ones a Gson instance set to
 * require Expose will serialize. getFile resolves the url into a File lazily and caches it.
 */
package com.lorrelio.manly_pro.home;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.Serializable;

public class ImageEntity implements Serializable {
    /**
     * Only the no-arg constructor increments count and sets constructId, so the first such entity
     * is "ImageEntity0"; entities from the other constructors keep a null constructId.
     */
    private static int count = 0;
    private String constructId;
    /*MediaStore.Images.Media._ID */
    @Expose
    private String id;
    /*MediaStore.Images.Media.DATA */
    @Expose
    private String url;
    /*MediaStore.Images.Media.DISPLAY_NAME*/
    @Expose
    String display_name;

    /*MediaStore.Images.Media.DATE_ADDED */
    @Expose
    long date_added;

    /*MediaStore.Images.Media.DATE_MODIFIED */
    @Expose
    long date_modified;

    /*MediaStore.Images.Media.BUCKET_DISPLAY_NAME */
    @Expose
    private BucketEntity bucket;

    @Expose
    private int width;
    @Expose
    private int height;
    private long mFilterTimeStamp;
    File mFile;

    public ImageEntity() {
        constructId = ImageEntity.class.getSimpleName() + count++;
    }

    /**
     * Uses the given parent_path as the bucket path instead of deriving it from url.
     */
    public ImageEntity(String id, String url, String display_name, long date_added, long date_modified, String bucket_display_name, Integer bucket_id, int width, int height, String parent_path) {
        this.id = id;
        this.url = url;
        this.display_name = display_name;
        this.date_added = date_added;
        this.date_modified = date_modified;
        bucket = new BucketEntity(bucket_display_name, bucket_id, parent_path);
        this.width = width;
        this.height = height;
    }

    /**
     * Derives the bucket path from the parent directory of url. url must therefore be assigned
     * before the bucket line and must be non-null, because getFile returns null for a null url.
     */
    public ImageEntity(String id, String url, String display_name, long date_added, long date_modified, String bucket_display_name, Integer bucket_id, int width, int height) {
        this.id = id;
        this.url = url;
        this.display_name = display_name;
        this.date_added = date_added;
        this.date_modified = date_modified;
        bucket = new BucketEntity(bucket_display_name, bucket_id, getFile().getParent());
        this.width = width;
        this.height = height;
    }

    /**
     * True when id is null or empty, as it is for entities from the no-arg constructor.
     */
    public boolean isFromCamera() {
        return TextUtils.isEmpty(id);
    }

    /**
     * Returns the url's String.hashCode as text, so a url of "abc" gives "96354"; url must be
     * non-null when entity is.
     */
    public static String getIdForNative(ImageEntity entity) {
        return entity == null ? null : String.valueOf(entity.getUrl().hashCode());
    }

    /**
     * The same hash with "full" appended, so "abc" gives "96354full".
     */
    public static String getFullId(ImageEntity entity) {
        return entity == null ? null : (new StringBuffer())
                .append(
                        String.valueOf(
                                entity.getUrl().hashCode()))
                .append("full")
                .toString();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BucketEntity getBucket() {
        return bucket;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getId() {
        return id;
    }

    public long getTheFilterTimeStamp() {
        return mFilterTimeStamp;
    }

    public File getFile() {
        if (url == null)
            return null;
        if (mFile == null) {
            if (url.startsWith("file")) {
                mFile = new File(Uri.parse(url).getPath());
            } else {
                mFile = new File(url);
            }
        }
        return mFile;
    }

    @Override
    public String toString() {
        return "ImageEntity{" +
                "constructId='" + constructId + '\'' +
                ", id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", display_name='" + display_name + '\'' +
                ", date_added=" + date_added +
                ", date_modified=" + date_modified +
                ", bucket=" + bucket +
                ", width=" + width +
                ", height=" + height +
                ", mFilterTimeStamp=" + mFilterTimeStamp +
                ", mFile=" + mFile +
                '}';
    }
}
