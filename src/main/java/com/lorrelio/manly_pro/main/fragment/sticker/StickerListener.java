/*
 * Implemented by the hosting context; the fragment passes it to the sticker adapter and calls
 * onCloseRequested from its close button.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.io.File;

public interface StickerListener {
    void onStickerReady(MaterialsInfoEntity item, File materialFile, int stickerType, String category);
    void onCloseRequested();
}
