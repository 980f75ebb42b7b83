package cn.beltevo.gpuimageplus;

import android.content.Context;

import cn.beltevo.gpuimageplus.util.GpuImageManager;

/**
 * gpuimage's GPUImage, registered with GpuImageManager so the images of a screen can be dropped
 * together.
 */
public class GPUImage extends jp.co.cyberagent.android.gpuimage.GPUImage {
    private final Context context;

    public GPUImage(Context context) {
        super(context);
        this.context = context;
        GpuImageManager.getInstance().register(this);
    }

    public Context getContext() {
        return context;
    }
}
