package com.lorrelio.manly_pro.main.callbacks;

/**
 * Provide operation on selection of items
 */
public interface SelectionActions {

    /**
     * Show Edit Panel
     */
    void onShowPanel();

    /**
     * Hide Edit Panel
     */
    void onHidePanel();

    /**
     * Select the next item
     */
    void onSelectNext();

    /**
     * Select the previous item
     */
    void onSelectPrevious();

}
