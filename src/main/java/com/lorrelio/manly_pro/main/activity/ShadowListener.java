package com.lorrelio.manly_pro.main.activity;

/**
 * Interface of shadow panel
 */
interface ShadowListener {

    /**
     * Called on every color button click, even when already selected.
     */
    void onColorSelected();
    void onEraserSelected();
}
