package cn.beltevo.gpuimageplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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

    // Members the camera (GlCameraController) calls.
    private GLSurfaceView glSurfaceView;
    private Camera.PreviewCallback previewCallback;

    @Override
    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        super.setGLSurfaceView(view);
    }

    /** The view this image draws into; null for an image drawn offscreen. */
    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    /**
     * Kept for the camera's preview frames. gpuimage's renderer keeps the camera's frame callback
     * to itself (setUpCamera), so the frames are not handed on.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    /** Takes this image off GpuImageManager's list (an image made for one job, now done). */
    public void release() {
        GpuImageManager.getInstance().unregister(this);
    }

    /**
     * Draws the bitmap through this image's filter, crops the result around its centre to width x
     * height (when smaller) and writes it to folder/name (PNG for a ".png" name, else JPEG), on the
     * calling thread.
     */
    public void saveToPictures(Bitmap bitmap, String folder, String name, int width, int height,
                               OnPictureFileSavedListener listener) {
        Bitmap result = getBitmapWithFilterApplied(bitmap, false);
        if (result == null) {
            listener.onPictureFailed();
            return;
        }
        int w = Math.min(width, result.getWidth());
        int h = Math.min(height, result.getHeight());
        if (w > 0 && h > 0 && (w != result.getWidth() || h != result.getHeight())) {
            result = Bitmap.createBitmap(result, (result.getWidth() - w) / 2, (result.getHeight() - h) / 2, w, h);
        }
        File file = new File(folder, name);
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            result.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onPictureFailed();
            return;
        }
        listener.onPictureSaved(file, result);
    }

    public interface OnPictureFileSavedListener {
        void onPictureSaved(File file, Bitmap bitmap);

        void onPictureFailed();
    }
}
