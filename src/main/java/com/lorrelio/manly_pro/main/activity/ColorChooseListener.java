package com.lorrelio.manly_pro.main.activity;

/**
 * Told by ColorAdapter which swatch of the colour strip was chosen.
 */
interface ColorChooseListener {
    void onColorChosen(int color, int position);
}
