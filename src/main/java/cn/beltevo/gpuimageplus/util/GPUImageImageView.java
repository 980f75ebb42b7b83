/*
 * An ImageView that, once given a width-to-height ratio, derives its height from the measured
 * width and measures itself with both sizes exact. With a ratio of 0, which is the default, it
 * measures like a plain ImageView.
 */
package cn.beltevo.gpuimageplus.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 自适应宽高
 */
public class GPUImageImageView extends ImageView {

    /**
     * Width divided by height; 0 means no ratio is applied, and a new value takes effect at the
     * next measure pass.
     */
    private float ratio = 0;


    public GPUImageImageView(Context context) {
        super(context);
    }


    public GPUImageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置 宽 高 比
     *
     * @param ratio 宽 / 高
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public GPUImageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GPUImageImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of 1080 with ratio 1.5 gives Math.round(1080 / 1.5) = 720, and the
        // view is measured at exactly 1080 by 720 whatever height the parent offered. The width is
        // the spec's size whatever its mode.
        if (ratio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            MeasureSpec.getSize(heightMeasureSpec);
            int setHeight = Math.round(width / ratio);
            final int viewWidthSize = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int viewHeightSize = MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY);
            super.onMeasure(viewWidthSize, viewHeightSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }
}
