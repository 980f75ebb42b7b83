package com.lorrelio.manly_pro.main.callbacks;

/**
 * Action to operate items
 */
public interface LayerActions {

    /**
     * Prepare operation
     */
    void onPrepare();

    /**
     * Enter the operation, start initialization
     */
    void onBegin();

    /**
     * Operation in progress
     */
    void onProgress();

    /**
     * Finish operation
     */
    void onFinish();

    /**
     * Show configuration hints
     */
    void onShowHint();

    /**
     * Hide configuration hints
     */
    void onHideHint();

    /**
     * get the focus
     */
    void onFocus();

    /**
     * Lose focus
     */
    void onBlur();

    /**
     * Enable this item
     */
    void onEnable();

    /**
     * Disable this item
     */
    void onDisable();

    /**
     * Display grid
     */
    void onShowGrid();

    /**
     * Hide the grid
     */
    void onHideGrid();

    /**
     * Zoom in with content
     */
    void onZoomIn();

    /**
     * Zoom out with content
     */
    void onZoomOut();

    /**
     * Rotate anticlockwise
     */
    void onRotateLeft();

    /**
     * Rotate clockwise
     */
    void onRotateRight();

    /**
     * Flip along the horizontal axis
     */
    void onFlipHorizontal();

    /**
     * Flip along the vertical axis
     */
    void onFlipVertical();

    /**
     * Align the center point
     */
    void onCenter();

}
