package com.lorrelio.manly_pro.main.callbacks;

/**
 * Provide operation on selection of items
 */
public interface SelectionActions {

    /**
     * The body tab is tapped
     */
    void onBodyTabClick();

    /**
     * The face tab is tapped
     */
    void onFaceTabClick();

    /**
     * The filter tab is tapped
     */
    void onFilterTabClick();

    /**
     * The editor tab is tapped
     */
    void onEditorTabClick();

}
