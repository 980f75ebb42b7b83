package com.lorrelio.manly_pro.main.callbacks;

/**
 * Abstract size scale factor
 */
public interface SizeListener {

    /**
     * The height slider has moved
     *
     * @param scale Stretch, -1 to 1
     */
    void onHeightChanged(final float scale);
}
