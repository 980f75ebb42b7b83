/*
 * Host callbacks from the body sticker panel for size, reshape and eraser toggles.
 */
package com.lorrelio.manly_pro.main.fragment;

public interface StickerCallback {
    void onSizeSelected();
    void onReshapeSelected();
    void onEraserToggled(boolean active);
}
