package com.lorrelio.manly_pro.main.callbacks;

/**
 * Fade animations
 */
public interface TransformActions {

    /**
     * Enter animation
     */
    void onFadeIn();

    /**
     * Disappear animation
     */
    void onFadeOut();

}
