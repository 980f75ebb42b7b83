package com.lorrelio.manly_pro.main.callbacks;

/**
 * Fade animations
 */
public interface TransformActions {

    /**
     * The skin colour button is tapped
     */
    void onSkinPaintClick();

    /**
     * The skin eraser button is tapped
     */
    void onSkinEraseClick();

}
