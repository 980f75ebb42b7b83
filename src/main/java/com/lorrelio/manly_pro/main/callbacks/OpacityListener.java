package com.lorrelio.manly_pro.main.callbacks;

/**
 * Refresh UI opacity
 */
public interface OpacityListener {

    /**
     * The muscle slider has moved
     *
     * @param progress Strength, -1 to 1
     */
    void onMuscleStrengthChanged(final float progress);
}
