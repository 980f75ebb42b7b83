/*
 * Converts dp to pixels using the screen density read once from app resources and cached, falling
 * back to 2 if that lookup throws.
 */
package com.lorrelio.manly_pro.utils;

public class DensityUtils {

    private static float density = -1.0f;

    public static int dpToPx(float dpValue) {
        initDensity();
        if (density > 0) {
            // Rounds up: density 1.5 and 3dp give 4.5, returned as 5.
            return (int) Math.ceil(density * dpValue);
        }
        return (int) (dpValue * 2.0f);
    }

    public static void initDensity() {
        if (density > 0)
            return;
        try {
            density = AppContext.getResources2().getDisplayMetrics().density;
        } catch (Exception e) {
            density = 2; // 默认值
        }
    }

}
