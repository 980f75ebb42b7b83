/*
 * Computes a view size that fits Android measure specs while keeping a width-to-height ratio.
 * measure() or measureWithRatio() stores the result, and the getters only read it, so one of those
 * must run first.
 */
package com.lorrelio.manly_pro.camera;

import android.view.View;

public class AspectMeasurer {

    /**
     * Null until the first measure call; both getters use this to detect that no measurement has
     * run yet.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;
    private double aspectRatio;

    public AspectMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWithRatio(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }

    public void measureWithRatio(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // UNSPECIFIED is turned into an unbounded size, so the min calls and comparison below let
        // the ratio decide that side.
        int specWidth = (specWidthMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = (specHeightMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);

        if (specHeightMode == View.MeasureSpec.EXACTLY && specWidthMode == View.MeasureSpec.EXACTLY) {
            measuredWidth = specWidth;
            measuredHeight = specHeight;
        } else if (specHeightMode == View.MeasureSpec.EXACTLY) {
            // Height is fixed, and width follows the ratio but is capped by the spec width.
            // Example: height 400, ratio 1.5, width limit 500 gives width 500 and height ceil(500
            // / 1.5) = 334.
            measuredWidth = (int) Math.ceil(Math.min(specWidth, specHeight * aspectRatio));
            measuredHeight = (int) Math.ceil(measuredWidth / aspectRatio);
        } else if (specWidthMode == View.MeasureSpec.EXACTLY) {
            measuredHeight = (int) Math.ceil(Math.min(specHeight, specWidth / aspectRatio));
            measuredWidth = (int) Math.ceil(measuredHeight * aspectRatio);
        } else {
            // Neither side is exact, so the tighter bound wins. Example: limits 1000x400 at ratio
            // 1.5: since 1000 > 600, height stays 400 and width becomes 600.
            if (specWidth > specHeight * aspectRatio) {
                measuredHeight = specHeight;
                measuredWidth = (int) Math.ceil(measuredHeight * aspectRatio);
            } else {
                measuredWidth = specWidth;
                measuredHeight = (int) Math.ceil(measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredWidth() {
        if (measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        if (measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }
}
