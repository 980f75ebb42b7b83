package com.lorrelio.manly_pro.main.callbacks;

/**
 * Abstract size scale factor
 */
public interface SizeListener {

    /**
     * Size has been changed
     *
     * @param scale Size scale factor
     */
    void onSizeChanged(final float scale);
}
