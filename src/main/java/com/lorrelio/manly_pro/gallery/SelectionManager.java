/*
 * Selection strategy behind the picker grid. It reports single versus multi mode, adds images,
 * finds and removes them by index and lists the selection; SelectionListener carries count changes
 * back.
 */
package com.lorrelio.manly_pro.gallery;

import android.support.annotation.NonNull;
import android.view.View;

import com.lorrelio.manly_pro.home.ImageEntity;

import java.util.List;

public interface SelectionManager {

    public static interface SelectionListener {
        public void onSizeChanged(int size);
        public void onSizeUpdated(int size);
    }

    public boolean isMultiSelect();

    public boolean selectImage(View doneButton, ImageEntity image, SelectionListener listener);

    int indexOfImage(@NonNull ImageEntity image);

    void removeSelectedAt(int index);

    List<ImageEntity> getSelectedImages();
}
