/*
 * Fits the layout to a fixed width/height ratio by rewriting the measure specs before
 * RelativeLayout measures its children, and setRatio asks for a new layout pass.
 */
package com.lorrelio.manly_pro.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Keeps the width/height ratio of the content: takes the largest size of that ratio that fits in
 * the space its parent offers, centred by the parent.
 */
public class RatioLayout extends RelativeLayout {
    private double ratio = 0;

    public RatioLayout(Context context) {
        super(context);
    }

    public RatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // A ratio of 0 or less, or an offered size of 0, leaves measuring exactly as the parent
        // asked.
        if (ratio > 0 && w > 0 && h > 0) {
            // Example with ratio 1.0: for 1000x800, 1.25 > 1, so the width becomes round(800*1.0)
            // = 800; for 600x800 the height becomes round(600/1.0) = 600.
            if ((double) w / h > ratio) {
                w = (int) Math.round(h * ratio);
            } else {
                h = (int) Math.round(w / ratio);
            }
            // EXACTLY makes the children see the fitted size, not the one first offered.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
