package com.lorrelio.manly_pro.main.activity;

/**
 * Callbacks of the polishing panel
 */
interface PolishingListener {

    /**
     * Called on every color button click, even when already selected.
     */
    void onColorSelected();
    void onEraserSelected();
}
