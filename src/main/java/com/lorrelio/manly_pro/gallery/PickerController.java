/*
 * Holds the state the picker shares: a BucketManager created here, the SelectionManager passed in,
 * and a BucketListener. The listener is told about bucket changes and changes to the selected
 * count, and setView replaces it and immediately sends it the current count.
 */
package com.lorrelio.manly_pro.gallery;

import android.content.Context;

public class PickerController {

    private BucketManager buckets;
    private BucketListener view;
    private SelectionManager selection;

    private Context context;

    public PickerController(Context context, BucketListener view, SelectionManager selection) {
        this.context = context;
        this.view = view;
        this.selection = selection;

        this.buckets = new BucketManager();
    }



    public void showBuckets() {
        // The view must be set here, because this call does not check it for null.
        this.view.onBucketChanged(buckets);
    }

    public SelectionManager getSelection() {
        return selection;
    }

    public BucketManager getBuckets() {
        return buckets;
    }

    public void setView(BucketListener view) {
        this.view = view;
        refreshCount();
    }

    public BucketListener getView() {
        return view;
    }

    public void refreshCount() {
        // With a null view the count is not sent, so setView(null) has no further effect.
        if(view != null) {
            view.onSelectedCountChanged(selection.getSelectedImages().size());
        }
    }


}
