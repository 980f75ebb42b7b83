package com.lorrelio.manly_pro.main.callbacks;

/**
 * Action to operate items
 */
public interface LayerActions {

    /**
     * The face shape tab is tapped
     */
    void onFaceShapeTabClick();

    /**
     * The eye tab is tapped
     */
    void onEyeTabClick();

    /**
     * The nose tab is tapped
     */
    void onNoseTabClick();

    /**
     * The smile label is tapped
     */
    void onSmileClick();

    /**
     * The jaw label is tapped
     */
    void onJawClick();

    /**
     * The face width label is tapped
     */
    void onFaceWidthClick();

    /**
     * The nose tip label is tapped
     */
    void onNoseTipClick();

    /**
     * The nose bottom label is tapped
     */
    void onNoseBottomClick();

    /**
     * The nose position label is tapped
     */
    void onNosePositionClick();

    /**
     * The nose size label is tapped
     */
    void onNoseSizeClick();

    /**
     * The nose bridge label is tapped
     */
    void onNoseBridgeClick();

    /**
     * The eye size label is tapped
     */
    void onEyeSizeClick();

    /**
     * The eye height label is tapped
     */
    void onEyeHeightClick();

    /**
     * The eye location label is tapped
     */
    void onEyeLocationClick();

    /**
     * The eye rotate label is tapped
     */
    void onEyeRotateClick();

    /**
     * The mouth tab is tapped
     */
    void onMouthTabClick();

    /**
     * The mouth size label is tapped
     */
    void onMouthSizeClick();

    /**
     * The mouth width label is tapped
     */
    void onMouthWidthClick();

    /**
     * The mouth height label is tapped
     */
    void onMouthHeightClick();

}
