/*
 * Contract for the component hosting the picker. It hands out the current PickerController and
 * receives picked images; the fragments find it in onAttach, and SingleSelectManager reports picks
 * through onImageSelected.
 */
package com.lorrelio.manly_pro.gallery;

import android.view.View;

import com.lorrelio.manly_pro.home.ImageEntity;

public interface PickerHost {
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //                        函数接口                       +
    // ------------------------------------------------------

    PickerController getPickerSession();

    void onImageSelected(boolean complete, View doneButton, com.lorrelio.manly_pro.home.ImageEntity image);

    // ------------------------------------------------------
    //                        函数接口                       -
    // ------------------------------------------------------
}
