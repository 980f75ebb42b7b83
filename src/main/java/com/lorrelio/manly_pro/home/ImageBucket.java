/*
 * Groups the images of one folder under its BucketEntity, and takes its identity, through equals
 * and hashCode, from the bucket id alone, so List.remove and HashMap lookups match buckets by id.
 */
package com.lorrelio.manly_pro.home;

import java.util.ArrayList;
import java.util.List;

public class ImageBucket {
    /**
     * Keeps the given list rather than copying it; the field initializer runs before this body, so
     * its ArrayList is always replaced.
     */
    public ImageBucket(List<ImageEntity> images, BucketEntity bucket) {
        this.images = images;
        this.bucket = bucket;
    }
    private List<ImageEntity> images = new ArrayList<>();


    private BucketEntity bucket;


    public String getBucketName() {
        return bucket.getBucketName();
    }

    public Integer getBucketId() {
        return bucket.getBucketId();
    }

    public String getBucketPath() {
        return bucket.getPath();
    }


    public void addImage(ImageEntity image) {
        images.add(image);
    }

    public int getImageCount() {
        return images == null ? 0 : images.size();
    }

    /**
     * Returns the internal list, so changes made by callers show up in the bucket and in
     * getImageCount.
     */
    public List<ImageEntity> getImages() {
        return images;
    }

    /**
     * Two buckets with equal ids, or both with null ids, are equal; anything that is not an
     * ImageBucket falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageBucket) {
            ImageBucket bucket = (ImageBucket) o;
            return this.getBucketId() == null ? bucket.getBucketId() == null
                    : this.getBucketId().equals(bucket.getBucketId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        Integer id = getBucketId();
        return id == null ? 0 : id.hashCode();
    }
}
