package com.lorrelio.manly_pro.main.callbacks;

/**
 * Abstract brush events to represent states during the rendering process
 */
public interface BrushActions {

    /**
     * The reshape button is tapped
     */
    void onReshapeClick();

    /**
     * The refine button is tapped
     */
    void onRefineClick();

    /**
     * The restore button is tapped
     */
    void onRestoreClick();
}
