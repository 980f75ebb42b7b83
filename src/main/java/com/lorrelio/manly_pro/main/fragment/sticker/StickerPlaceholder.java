/*
 * Declares an empty class with only a no-argument constructor.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

public class StickerPlaceholder{

    public StickerPlaceholder() {
    }

}
