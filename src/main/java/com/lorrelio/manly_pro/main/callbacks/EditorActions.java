package com.lorrelio.manly_pro.main.callbacks;

/**
 * Provide basic configuration
 */
public interface EditorActions {

    /**
     * Undo operation
     */
    void onUndo();

    /**
     * Redo operation
     */
    void onRedo();

    /**
     * Save operation
     */
    void onSave();

    /**
     * Reset operation
     */
    void onReset();

    /**
     * Switch on start
     */
    void onStart2();

    /**
     * Switch on stop
     */
    void onStop();

    /**
     * Switch on pause
     */
    void onPause();

    /**
     * Switch on resume
     */
    void onResume2();

    void onChestClick();

    void onAbsClick();

    void onTattooClick();

    void onSlimClick();

    void onMusclesClick();

    void onPolishingClick();

    void onHeightClick();

    void onSkinClick();
}
