/*
 * Single-image SelectionManager. Selecting replaces the one held image, reports a count of 1
 * through onSizeChanged and tells the host the pick is complete. indexOfImage compares native ids,
 * giving 0 for the held image and -1 for any other. The selected list has zero or one entry.
 */
package com.lorrelio.manly_pro.gallery;

import android.view.View;

import com.lorrelio.manly_pro.home.ImageEntity;

import java.util.ArrayList;
import java.util.List;

public class SingleSelectManager implements SelectionManager {
    private PickerHost host;
    private ImageEntity selectedImage;
    private final int maxSelection = 1;

    public SingleSelectManager(PickerHost host) {
        this.host = host;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public boolean selectImage(View doneButton, ImageEntity image, SelectionListener listener) {
        selectedImage = image;

        if (listener != null) {
            listener.onSizeChanged(1);
        }

        if (host != null) {
            // The host is told the selection is complete on every pick, so one tap finishes a
            // single-image choice.
            host.onImageSelected(true /* complete */, doneButton, image);
        }

        return true;
    }


    @Override
    public int indexOfImage(ImageEntity image) {
        return ImageEntity.getIdForNative(image).equals(ImageEntity.getIdForNative(selectedImage)) ? 0 : -1;
    }

    @Override
    public void removeSelectedAt(int index) {

    }


    @Override
    public List<ImageEntity> getSelectedImages() {
        // A new list is built on each call, so callers cannot change the held image through it.
        List<ImageEntity> images = new ArrayList<>();
        if (selectedImage != null) {
            images.add(selectedImage);
        }
        return images;
    }
}
