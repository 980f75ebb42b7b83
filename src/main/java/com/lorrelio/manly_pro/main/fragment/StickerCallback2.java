/*
 * Actions the sticker editor sends its host, including sticker additions by type and eraser mode.
 */
package com.lorrelio.manly_pro.main.fragment;

public interface          StickerCallback2 {
    void onSizeClicked();
    void onFlipClicked();
    void onReshapeClicked();
    void onDeleteClicked();
    void addSticker(String type);
    void setEraserMode(boolean isEraser);
}
