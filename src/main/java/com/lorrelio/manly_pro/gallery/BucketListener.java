/*
 * Declares callbacks for a changed bucket manager and a changed selected-image count.
 */
package com.lorrelio.manly_pro.gallery;

public interface BucketListener {
    void onBucketChanged(BucketManager buckets);
    void onSelectedCountChanged(int size);
}
