/*
 * Host callbacks for the beauty panel's auto option and its eraser toggle.
 */
package com.lorrelio.manly_pro.main.fragment;

public interface BeautyCallback {
    void onAutoSelected();
    void onEraserChanged(boolean active);
}
