package com.lorrelio.manly_pro.main.callbacks;

/**
 * Abstract brush events to represent states during the rendering process
 */
public interface BrushActions {

    /**
     * Start to draw
     */
    void onBrushStart();

    /**
     * Drawing
     */
    void onBrushMove();

    /**
     * Finish drawing
     */
    void onBrushEnd();
}
