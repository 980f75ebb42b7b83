package com.lorrelio.manly_pro.main.callbacks;

/**
 * Refresh UI opacity
 */
public interface OpacityListener {

    /**
     * Opacity has been changed
     *
     * @param progress Opacity value
     */
    void onOpacityChanged(final float progress);
}
