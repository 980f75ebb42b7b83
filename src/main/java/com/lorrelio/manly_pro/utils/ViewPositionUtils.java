/*
 * Helpers that read a view's position on screen and fit a rectangle of a given aspect ratio,
 * centred, inside a parent view.
 */
package com.lorrelio.manly_pro.utils;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public class ViewPositionUtils {

    /**
     * 获取view在屏幕上的位置
     *
     * @param view view
     * @return 坐标
     */
    public static Point getScreenLocation(View view) {
        int[] location = new int[2];
        Point point;
        // A null view yields (0,0) instead of throwing.
        if (view == null) {
            point = new Point(0, 0);
        } else {
            view.getLocationOnScreen(location);
            point = new Point(location[0], location[1]);
        }
        return point;
    }

    /**
     * 获取适应的矩形尺寸
     *
     * @return float[] { x, y, width, height }
     */
    public static float[] getFitRect(ViewGroup parent, float bitmapRatio) {
        float x, y, width, height;
        // Ratios are width over height. A 1000×500 parent (2.0) is wider than a 1.5 ratio, so
        // height is 500, width 750 and x 125. A 500×1000 parent gives width 500, height 333.3 and
        // y 333.3. Equal ratios take the second branch and fill the parent.
        float parentRatio = parent.getWidth() / (float) parent.getHeight();

        if (parentRatio > bitmapRatio) {
            height = parent.getHeight();
            width = height * bitmapRatio;
            x = parent.getWidth() / 2.f - width / 2.f;
            y = 0;
        } else {
            width = parent.getWidth();
            height = width / bitmapRatio;
            x = 0;
            y = parent.getHeight() / 2.f - height / 2.f;
        }
        return new float[]{
                x, y, width, height
        };
    }

}
