/*
 * Tracks which image bucket the gallery is showing, treating a null current folder as "all
 * photos". Each getter has its own fallback for null: the images come from
 * BucketManager2.getImages(null) and the name from the allphotos string. The path is null, and
 * getCurrentFolder returns BucketManager2's all-photos bucket.
 */
package com.lorrelio.manly_pro.gallery;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.home.BucketManager2;
import com.lorrelio.manly_pro.home.ImageBucket;
import com.lorrelio.manly_pro.home.ImageEntity;
import com.lorrelio.manly_pro.utils.AppContext;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the filesystem folders and tracks the currently selected one
 *
 */
public class BucketManager implements Serializable {
    private ImageBucket mCurrentFolder;

    public List<ImageBucket> getBuckets() {
        return BucketManager2.getBuckets();
    }

    public List<ImageEntity> getImages() {
        return mCurrentFolder == null ? BucketManager2.getImages((String) null) : mCurrentFolder.getImages();
    }

    public String getCurrentFolderName() {
        return mCurrentFolder == null ? AppContext.getString2(R.string.allphotos) : mCurrentFolder.getBucketName();
    }

    public String getCurrentBucketPath() {
        return mCurrentFolder == null ? null : mCurrentFolder.getBucketPath();
    }

    /**
     * Passing null returns the gallery to the all-photos view.
     */
    public void setCurrentFolder(ImageBucket folder) {
        this.mCurrentFolder = folder;
    }

    public ImageBucket getCurrentFolder() {
        return mCurrentFolder == null ? BucketManager2.getAllPhotosBucket() : mCurrentFolder;
    }
}
