/*
 * Holds one image's media-store metadata (id, url, display name, timestamps, bucket, width and
 * height) and is Serializable, with the persisted fields marked @Expose for Gson. Both full
 * constructors build a BucketEntity from the bucket name and id plus a folder path. The
 * nine-argument form derives that folder from the image's own parent directory through getFile.
 * getFile turns the url into a File once and caches it, and the two static helpers derive string
 * keys from the url's hash.
 */
package com.lorrelio.manly.home;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.Serializable;

/**
 * 图片实体类, 此类多次用于Json
 * 例: 此类一经修改, 便可能破坏向前兼容性
 * <p/>
 * 这些变量不能随便修改
 */
public class ImageEntity implements Serializable
{

    // debug
    private static int count = 0;
    /**
     * Debug label such as "ImageEntity0" or "ImageEntity1", taken from the static count; only the
     * no-argument constructor sets it, so entities from the other constructors print null here in
     * toString.
     */
    private String constructId;

    public ImageEntity()
    {
        constructId = "ImageEntity" + (count++);
    }

    /**
     * The bucket folder path is passed in explicitly here instead of being derived from the url.
     */
    public ImageEntity(String id, String url, String display_name, long date_added, long date_modified,
        String bucketName, Integer bucketId, int width, int height, String bucketPath)
    {
        this.id = id;
        this.url = url;
        this.display_name = display_name;
        this.date_added = date_added;
        this.date_modified = date_modified;
        this.bucket = new BucketEntity(bucketName, bucketId, bucketPath);
        this.width = width;
        this.height = height;
    }

    public ImageEntity(String id, String url, String display_name, long date_added, long date_modified,
        String bucketName, Integer bucketId, int width, int height)
    {
        this.id = id;
        this.url = url;
        this.display_name = display_name;
        this.date_added = date_added;
        this.date_modified = date_modified;
        // url must be assigned above before this line, because getFile reads it to find the parent
        // folder; for example, url "/sdcard/DCIM/a.jpg" gives bucket path "/sdcard/DCIM".
        this.bucket = new BucketEntity(bucketName, bucketId, getFile().getParent());
        this.width = width;
        this.height = height;
    }

    public boolean isFromCamera()
    {
        // True when id is null or empty, unlike entities read from a media-store row, which carry
        // that row's _id.
        return TextUtils.isEmpty(this.id);
    }

    public static String getIdForNative(ImageEntity imageEntity)
    {
        if (imageEntity == null) return null;
        // The key is the decimal text of url.hashCode(), so a hash of -12345 gives "-12345";
        // getFullId appends "full" to the same number ("-12345full"), so a full key never equals a
        // plain key.
        return String.valueOf(imageEntity.getUrl().hashCode());
    }

    @SuppressWarnings("StringBufferMayBeStringBuilder")
    public static String getFullId(ImageEntity imageEntity)
    {
        if (imageEntity == null) return null;
        return new StringBuffer().append(String.valueOf(imageEntity.getUrl().hashCode()))
            .append("full")
            .toString();
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @SuppressWarnings({"unused", "UnusedDeclaration"})
    public BucketEntity getBucket()
    {
        return bucket;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDisplay_name()
    {
        return display_name;
    }

    public String getId()
    {
        return id;
    }

    public long getTheFilterTimeStamp()
    {
        return mFilterTimeStamp;
    }

    public File getFile()
    {
        if (this.url == null) return null;
        if (mFile == null)
        {
            if (this.url.startsWith("file")) mFile = new File(Uri.parse(this.url)
                .getPath());
            else mFile = new File(this.url);
        }
        return mFile;
    }

    @Expose
    private String id;

    @Expose
    private String url;

    @Expose
    String display_name;

    @Expose
    long date_added;

    @Expose
    long date_modified;

    @Expose
    private BucketEntity bucket;

    @Expose
    private int width;

    @Expose
    private int height;

    private long mFilterTimeStamp;

    File mFile;

    @Override
    public String toString()
    {
        return "ImageEntity{" + "constructId='" + constructId + '\'' + ", id='" + id + '\'' + ", url='" + url + '\''
            + ", display_name='" + display_name + '\'' + ", date_added=" + date_added + ", date_modified="
            + date_modified + ", bucket=" + bucket + ", width=" + width + ", height=" + height
            + ", mFilterTimeStamp=" + mFilterTimeStamp + ", mFile=" + mFile + '}';
    }
}
