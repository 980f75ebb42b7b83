/*
 * Sets up a FrameLayout holding one GLSurfaceView and hands that surface to a new GPUImage, which
 * registers itself with GpuImageManager; the lifecycle calls go straight to the surface.
 */
package cn.beltevo.gpuimageplus;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A GLSurfaceView drawn by this view's own gpuimageplus.GPUImage (getGPUImage()), as gpuimage's
 * GPUImageView does with a stock one.
 */
public class GPUImageView extends FrameLayout {
    private final GLSurfaceView surfaceView;
    private final GPUImage gpuImage;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same attrs configure both the layout and the surface view.
        surfaceView = new GLSurfaceView(context, attrs);
        addView(surfaceView);
        gpuImage = new GPUImage(context);
        gpuImage.setGLSurfaceView(surfaceView);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /**
     * The host must forward its own pause and resume here, or the surface's GL thread keeps
     * running.
     */
    public void onPause() {
        surfaceView.onPause();
    }

    public void onResume() {
        surfaceView.onResume();
    }
}
