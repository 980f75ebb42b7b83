/*
 * Callback that reports a chosen store material, with its category and file, to its listener.
 */
package com.lorrelio.manly_pro.store;

import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.io.File;

interface OnMaterialSelectedListener {
    void onMaterialSelected(String category, MaterialsInfoEntity item, File file);
}
