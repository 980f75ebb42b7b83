/*
 * Callbacks the host activity implements for the materials list; the fragment picks the host up in
 * onAttach and calls onDataLoaded after list updates.
 */
package com.lorrelio.manly_pro.main.fragment.double_list;

import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.io.File;

public interface MaterialsSelectionListener {
    void onMaterialChosen(MaterialsInfoEntity info, File file, boolean isFav, int[] locInScreen);

    void onDataLoaded(boolean hasData);

    MaterialsInfoEntity getCurrentMaterial();
    
    void onMaterialCleared();

    void onPageRefresh();
}
