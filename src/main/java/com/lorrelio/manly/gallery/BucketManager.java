/*
 * Tracks which image folder is selected and serves folder lists and images from ImageRepository. A
 * null current folder means the all-photos view: images come from ImageRepository.getImages(null),
 * the name is the allphotos string resource, the path is null, and getCurrentFolder falls back to
 * the repository's default bucket.
 */
package com.lorrelio.manly.gallery;

import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.home.ImageBucket;
import com.lorrelio.manly.home.ImageEntity;
import com.lorrelio.manly.home.ImageRepository;

import java.io.Serializable;
import java.util.List;

public class BucketManager implements Serializable{

    private ImageBucket mCurrentFolder;

    public List<ImageBucket> getBuckets(){
        return ImageRepository.getBuckets();
    }

    public List<ImageEntity> getImages(){
        return mCurrentFolder == null ? ImageRepository.getImages(null):mCurrentFolder.getImages();
    }

    public String getCurrentFolderName(){
        return mCurrentFolder == null ? ViewInflater.getString(R.string.allphotos):mCurrentFolder.getName();
    }

    public String getCurrentBucketPath(){
        return mCurrentFolder == null ? null:mCurrentFolder.getPath();
    }

    /**
     * Passing null returns every getter to the all-photos state.
     */
    public void setCurrentFolder(ImageBucket mCurrentFolder) {
        this.mCurrentFolder = mCurrentFolder;
    }

    public ImageBucket getCurrentFolder(){
        return mCurrentFolder == null ? ImageRepository.getDefaultBucket():mCurrentFolder;
    }
}
