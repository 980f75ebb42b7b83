package com.lorrelio.manly_pro.main.callbacks;

/**
 * Actions on the selected item
 */
public interface ItemActions {

    /**
     * On clear the selected item
     */
    void onClear();

    /**
     * On save the selected item
     */
    void onApply();

    /**
     * Discard the configuration of the selected item
     */
    void onCancel();
}
