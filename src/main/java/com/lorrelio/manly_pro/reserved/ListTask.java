package com.lorrelio.manly_pro.reserved;

/**
 * Posted on the bus once LogoActivity.preloadStickerConfigs has filled ManlyApplication.localMaterials
 * and pendingMaterials.
 */
public class ListTask {
}
