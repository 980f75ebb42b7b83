package cn.beltevo.gpuimageplus;

import android.content.Context;
import android.util.AttributeSet;

/**
 * gpuimage's GPUImageView (getGPUImage() gives its GPUImage).
 */
public class GPUImageView extends jp.co.cyberagent.android.gpuimage.GPUImageView {
    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
