/*
 * Reads the default display's pixel width, height and density for the application context that
 * AppContext holds.
 */
package com.lorrelio.manly_pro.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * 获取屏幕宽度
     *
     * @return 屏幕宽度
     */
    public static int getScreenWidth() {
        return getDisplayMetrics(AppContext.getAppContext()).widthPixels;
    }

    /**
     * 获取屏幕高度
     *
     * @return 屏幕高度
     */
    public static int getScreenHeight() {
        return getDisplayMetrics(AppContext.getAppContext()).heightPixels;
    }

    /**
     * Screen density: pixels per dp.
     */
    public static float getScale() {
        return getDisplayMetrics(AppContext.getAppContext()).density;
    }

    /**
     * Metrics start with zero fields. A null display falls back to setToDefaults, while any
     * exception, such as a missing window service, is printed and the unfilled metrics are
     * returned, so callers then see 0 for width, height and density.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                display.getMetrics(dm);
            } else {
                dm.setToDefaults();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dm;
    }


}
