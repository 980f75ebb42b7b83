package com.lorrelio.manly_pro.main.callbacks;

/**
 * Actions on the selected item
 */
public interface ItemActions {

    /**
     * The help area is tapped
     */
    void onHelpClick();

    /**
     * The cancel button is tapped
     */
    void onCancelClick();

    /**
     * The confirm button is tapped
     */
    void onConfirmClick();
}
