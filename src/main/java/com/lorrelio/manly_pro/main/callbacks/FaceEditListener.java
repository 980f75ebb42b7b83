package com.lorrelio.manly_pro.main.callbacks;

/**
 * Host callbacks of the face menu (FaceFragment): one per tool tab.
 */
public interface FaceEditListener {
    void onFaceliftClick();

    void onBeardClick();

    void onHairClick();

    void onSmoothClick();

    void onTeethClick();

    void onPouchClick();

    void onCleanerClick();

    void onHairColorClick();

    void onAccessoriesClick();

    void onEyeColorClick();
}
