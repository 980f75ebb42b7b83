/*
 * Drives one hardware camera for a GPUImage preview. openAndStartPreview releases any previous
 * camera, opens the requested id through CameraHelper, and sets flash, preview and picture sizes,
 * NV21 format and focus mode. It then hands the camera to the GPUImage with the display
 * orientation and a per-frame notifier. The static currentCameraId is shared by all instances and
 * decides which camera reopenCamera and switchCamera open. takePhoto captures a JPEG and orients
 * it on a worker thread, hands the bitmap to the callback, saves a filtered copy through a
 * separate GPUImage, and then resumes the preview on the given handler.
 */
package cn.beltevo.glcamera.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.beltevo.gpuimageplus.GPUImage;
import cn.beltevo.gpuimageplus.GPUImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 负责预览 对焦 拍照的控制
 */


public class GlCameraController {


    /**
     * Shared by every controller and starts at 1. reopenCamera reduces it modulo the camera count,
     * so on a single-camera device it opens id 0.
     */
    private static int currentCameraId = 1;

    /**
     * 摄像头拍照结果对象，可能为空
     */
    public interface PhotoResultCallback extends GPUImage.OnPictureFileSavedListener {

        /**
         * Receives the decoded and oriented capture before it is filtered and saved. It is called
         * on the worker thread that takePhoto starts, not on the handler's thread.
         */
        public void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Hardware camera with unified interface.
     */
    private Camera camera;


    /**
     * Filled by openAndStartPreview after the camera is configured. isFrontCamera reads its
     * facing, which keeps the holder's initial value until the first successful read.
     */
    private CameraInfoHolder cameraInfo = new CameraInfoHolder();

    /**
     * CameraHelper 用于查询和打开摄像头
     */
    private CameraHelper cameraHelper;

    /**
     * 上下文，用于提示和创建GPUImage
     */
    private Activity activity;

    /**
     * Called with a null message for every preview frame. It is read each time a frame arrives, so
     * setFrameCallback can replace it while the preview is running.
     */
    private Handler.Callback frameCallback;

    private GPUImage gpuImage;
    /**
     * 是否开启闪光灯
     */
    private boolean flashOn = false;

    /**
     * Goes through the shared GPUImage renderer, so it must be called before release(), which sets
     * gpuImage to null.
     */
    public void setFilter(GPUImageFilter filter) {
        gpuImage.getRenderer().setFilter(filter);
    }

    /**
     * 重新打开当前摄像头并开始预览
     */
    public void reopenCamera() {
        // With no helper or no camera there is nothing to open. The modulo keeps the stored id in
        // range: for example, id 1 on a one-camera device opens 0.
        if (cameraHelper == null || cameraHelper.getCameraCount() == 0) {
            return;
        }
        this.openAndStartPreview(currentCameraId % cameraHelper.getCameraCount());
    }

    /**
     * 释放摄像头
     */
    public void onPause() {
        releaseCamera();
    }

    //切换摄像头
    public void switchCamera(GPUImageView preview) {
        // The current camera is released first so the hardware is free before another id is
        // opened.
        releaseCamera();
        // The stored id is compared with the back-facing constant 0. From id 0 it moves to the
        // next id and wraps with the count, so 0 becomes 1 on a two-camera device. From any other
        // id it goes back to 0.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            currentCameraId = (currentCameraId + 1) % cameraHelper.getCameraCount();
        } else {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        preview.getGPUImage().deleteImage();
        openAndStartPreview(currentCameraId);
    }

    //切换闪光灯，返回是否开启
    public boolean toggleFlash() {
        // Switches between ON and OFF only when the target mode is in the supported list. With no
        // open camera it returns false and leaves flashOn unchanged.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            String flash = params.getFlashMode();
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            boolean supportOff = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
            boolean supportOn = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON);

            if (Camera.Parameters.FLASH_MODE_ON.equals(flash)) {
                if (supportOff) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    flashOn = false;
                    return false;
                }
            } else {
                if (supportOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(params);
                    flashOn = true;
                    return true;
                }
            }
            // Reached when the wanted mode is not supported. flashOn is cleared and false is
            // returned without changing the hardware mode. For example, if the flash is ON and OFF
            // is unsupported, it stays ON.
            flashOn = false;
        }
        return false;
    }

    /**
     * Maps a point into the camera focus space, which runs from -1000 to 1000 on each axis and is
     * scaled by the preview size. It returns a square of side 300*scale, clamped to stay inside
     * that space. With a 1280x720 preview, (640,360) maps to center (0,0) and gives rect
     * (-150,-150,150,150). x=0 maps to -1000, is clamped to -850, and gives left -1000.
     */
    private static Rect calculateFocusRect(float x, float y, float scale, Camera.Size size) {
        float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * scale).intValue();
        int centerX = (int) (x * 2000 / size.width) - 1000;
        int centerY = (int) (y * 2000 / size.height) - 1000;
        int left = clamp(centerX, areaSize / 2 - 1000, 1000 - areaSize / 2) - areaSize / 2;
        int top = clamp(centerY, areaSize / 2 - 1000, 1000 - areaSize / 2) - areaSize / 2;
        return new Rect(left, top, left + areaSize, top + areaSize);
    }

    /**
     * Adds the clickedPoint offset to the touch position and sets one focus area of weight 800. It
     * runs a single auto-focus pass, and that pass's callback restores the earlier focus mode. It
     * returns {x, y, half the square's side}, or null when no camera is open, the parameters
     * cannot be read or applied, or the device reports no focus areas.
     */
    public int[] focusOnPoint(MotionEvent e, float[] clickedPoint) {
        // A null offset is treated as (0,0).
        if (clickedPoint == null) clickedPoint = new float[2];

        if (camera == null) return null;

        Camera mCamera = camera;
        Camera.Parameters parameters;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        // Devices that report zero focus areas get no focus change, and the method returns null.
        if (parameters.getMaxNumFocusAreas() > 0) {
            Camera.Size size = parameters.getPreviewSize();
            float x = e.getX() + clickedPoint[0];
            float y = e.getY() + clickedPoint[1];
            Rect rect = calculateFocusRect(x, y, 1.f, size);
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(rect, 800));
            parameters.setFocusAreas(areas);
            // Saved before switching to auto so the callback can put it back. That is usually
            // continuous-picture, as set by openAndStartPreview.
            final String focusMode = parameters.getFocusMode();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            try {
                // Any auto-focus already running is cancelled before the new area and mode are
                // applied.
                mCamera.cancelAutoFocus();
                mCamera.setParameters(parameters);
            } catch (Exception ex) {
                ex.printStackTrace();

                return null;
            }
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Runs after the focus pass and restores the saved mode. A failure here is
                    // only logged.
                    if (camera != null) {
                        try {
                            Camera.Parameters params = camera.getParameters();
                            params.setFocusMode(focusMode);
                            camera.setParameters(params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            // The coordinates are the touch point plus offset, not focus-space values. The third
            // value is half of areaSize, which is 150 at scale 1.
            return new int[]{(int) (e.getX() + clickedPoint[0]), (int) (e.getY() + clickedPoint[1]), rect.width() / 2};
        }

        return null;
    }

    /**
     * Expects min <= max. calculateFocusRect passes -850 and 850 at scale 1.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public boolean isFrontCamera() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing;
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Picks the size whose height is closest to the height argument and keeps the earlier one on
     * ties. The width and the aspect ratio are not used for the choice. For heights 480, 720 and
     * 1080 with height 700, it picks 720. A null or empty list gives null.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size bestSize = null;
        double minDiff = Double.MAX_VALUE;
        double aspectRatio = (double) height / width;

        if (sizes == null) {
            return bestSize;
        }

        for (Camera.Size size : sizes) {
            if (Math.abs(size.height - height) < minDiff) {
                bestSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        if (bestSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return bestSize;
    }

    /**
     * Reads the supported picture sizes, so a camera must be open. The first pass keeps only sizes
     * whose height/width is within 0.05 of height/width of the arguments and skips sizes above
     * 6,250,000 pixels. It then keeps the largest proportion. It returns null if the list is null
     * or every size is over the cap.
     */
    private Camera.Size chooseBestPictureSize(int width, int height) {
        Camera.Size bestSize = null;
        final double SIZE_TOLERANCE = 0.05;
        double aspectRatio = (double) height / width;
        double largestArea = 0;

        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

        if (sizes == null) {
            return bestSize;
        }

        for (Camera.Size s : sizes) {
            double ar = (double) s.height / s.width;
            if (Math.abs(ar - aspectRatio) > SIZE_TOLERANCE) {
                continue;
            }

            // 寻找最大尺寸
            float area = s.width * s.height;
            // width / height is an int division. For arguments 1280x720 it is 1, so a 1920x1080
            // size (ratio 1.78, not below 1) takes the second branch: 1080*1080*1280/720 =
            // 2,073,600, which is its area.
            float proportion =
                    ((float) s.width) / s.height < width / height
                            ? (float) s.width * s.width * height / width
                            : (float) s.height * s.height * width / height;
            // The cap is 5000*5000*0.25 = 6,250,000 pixels. Sizes larger than this are skipped in
            // both passes.
            final float maxSize = (float) (5000 * 5000 * 0.25);
            if (area > maxSize) {
                continue;
            }

            if (proportion > largestArea) {
                bestSize = s;
                largestArea = proportion;
            }
        }

        // The fallback pass runs when no size matched the aspect ratio. It drops the ratio check
        // and keeps only the pixel cap.
        if (bestSize == null) {
            largestArea = 0;
            for (Camera.Size s : sizes) {

                // 去除超大尺寸
                float area = s.width * s.height;
                float proportion =
                        ((float) s.width) / s.height < width / height
                                ? (float) s.width * s.width * height / width
                                : (float) s.height * s.height * width / height;

                final float maxSize = (float) (5000 * 5000 * 0.25);
                if (area > maxSize) {
                    continue;
                }
                if (proportion > largestArea) {
                    bestSize = s;
                    largestArea = proportion;
                }
            }
        }
        return bestSize;
    }

    /**
     * 拍一张照片
     *
     * @param handler    一个handler用来投递拍照结果
     * @param filter     选择制定的滤镜
     * @param folderPath 保存图片的路径
     * @param fileName   照片名称
     * @param callback   回调
     */
    public void takePhoto(final Handler handler, final GPUImageFilter filter, final String folderPath, final String fileName, @NonNull final PhotoResultCallback callback) {
        // With no open camera nothing happens and the callback is not called.
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            try {
                // The picture size is chosen to match the current preview's shape. If choosing
                // fails, the earlier picture size is kept and capture still goes ahead.
                Camera.Size largestSize = chooseBestPictureSize(param.getPreviewSize().width, param.getPreviewSize().height);
                if (largestSize != null) {
                    param.setPictureSize(largestSize.width, largestSize.height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Asks the camera for a fixed 90-degree JPEG rotation. The worker thread later reads
            // back whatever EXIF orientation the image carries.
            param.setRotation(90);
            try {
                camera.setParameters(param);
                // Only the JPEG callback is supplied. Capture stops the preview, and resumePreview
                // restarts it once saving succeeds or fails.
                camera.takePicture(null, null, new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(final byte[] data, final Camera camera) {

                        // A new thread handles decoding, rotating and the save setup, so none of
                        // it runs in the camera callback.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                int imageRotation = readExifRotation(new ByteArrayInputStream(data));
                                // For a front camera with a nonzero EXIF rotation, 180 is added,
                                // so 90 becomes 270. rotateBitmap then also flips the image
                                // vertically.
                                if (imageRotation != 0 && isFrontCamera()) {
                                    imageRotation = (imageRotation + 180) % 360;

                                }
                                // If decoding fails, the callback's onPictureFailed() is called and
                                // nothing is saved.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                if (bitmap == null) {
                                    if (callback != null) {
                                        callback.onPictureFailed();
                                    }
                                    return;
                                }
                                // A rotated or flipped copy replaces the decoded bitmap, and the
                                // original is recycled once the copy exists. A front camera with
                                // rotation 0 is still flipped.
                                if (imageRotation != 0) {
                                    Bitmap old = bitmap;
                                    bitmap =
                                            rotateBitmap(imageRotation, bitmap, isFrontCamera());
                                    old.recycle();
                                } else if (isFrontCamera()) {
                                    Bitmap old = bitmap;
                                    bitmap = rotateBitmap(0, bitmap, isFrontCamera());
                                    old.recycle();
                                }
                                // If release() has already cleared gpuImage, nothing is saved and
                                // the callback hears nothing more from this thread.
                                if (bitmap != null && gpuImage != null) {
                                    final GLSurfaceView cameraView = gpuImage.getGLSurfaceView();
                                    int picWidth = bitmap.getWidth();
                                    int picHeight = bitmap.getHeight();
                                    // Trims the save size to the view's aspect ratio. With a
                                    // 1080x1920 view (sx 0.5625) and a 3000x4000 bitmap (0.75), sx
                                    // is smaller, so picWidth becomes 4000*0.5625 = 2250 and
                                    // picHeight stays 4000.
                                    if (cameraView != null
                                            && cameraView.getWidth() != 0
                                            && cameraView.getHeight() != 0) {
                                        float sx = ((float) cameraView.getWidth())
                                                / ((float) cameraView.getHeight());
                                        if (sx > ((float) bitmap.getWidth()) / bitmap.getHeight()) {
                                            picHeight = (int) (picWidth / sx);

                                        } else {
                                            picWidth = (int) (picHeight * sx);
                                        }
                                        // With render-when-dirty the view redraws only on request.
                                        // resumePreview makes that request after saving.
                                        cameraView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                                    }
                                    callback.onBitmapReady(bitmap);

                                    // A separate GPUImage with the given filter is used for
                                    // saving; deleteImage() and release() are called on it whatever the outcome.
                                    final GPUImage gpuImage = new GPUImage(activity);
                                    gpuImage.setFilter(filter);
                                    gpuImage.saveToPictures(bitmap, folderPath, fileName, picWidth, picHeight, new GPUImage.OnPictureFileSavedListener() {
                                        @Override
                                        public void onPictureSaved(final File file, final Bitmap bitmap) {
                                            // Posted to the handler, so the preview restart and
                                            // the user callback run on the handler's thread. The
                                            // temporary GPUImage is freed right after posting.
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // Uses the Camera passed to onPictureTaken, not the
                                                    // camera field.
                                                    resumePreview(camera, cameraView);
                                                    callback.onPictureSaved(file, bitmap);
                                                }
                                            });


                                            gpuImage.deleteImage();
                                            gpuImage.release();
                                        }

                                        @Override
                                        public void onPictureFailed() {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    resumePreview(camera, cameraView);
                                                    callback.onPictureFailed();
                                                }
                                            });
                                            gpuImage.deleteImage();
                                            gpuImage.release();
                                        }
                                    });
                                }
                            }
                        }).start();


                    }
                });
            } catch (Exception e) {
                // If setParameters or takePicture throws, onPictureFailed is called at once on the
                // caller's thread.
                e.printStackTrace();
                callback.onPictureFailed();
            }
        }
    }

    /**
     * Rotates a bitmap, optionally flipping it vertically first.
     */
    public static Bitmap rotateBitmap(int rotation, Bitmap in, boolean vertical) {
        // The optional flip mirrors the image top to bottom about its center before rotating.
        // createBitmap with this matrix gives a filtered bitmap sized to the rotated bounds, so
        // 4000x3000 rotated by 90 becomes 3000x4000.
        if (in == null) return null;
        Matrix matrix = new Matrix();
        if (vertical) {
            matrix.postScale(1, -1, in.getWidth() / 2, in.getHeight() / 2);
        }

        matrix.postRotate(rotation);

        return Bitmap.createBitmap(in,
                0, 0,
                in.getWidth(), in.getHeight(),
                matrix, true);
    }


    /**
     * 读取EXIF中的旋转角度
     */
    public static int readExifRotation(InputStream in) {
        // Maps the four plain EXIF orientations to degrees. Mirrored or unknown orientations, a
        // null stream and read errors all give 0.
        if (in != null) {
            try {
                ExifInterface ei = new ExifInterface(in);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * No camera is opened here; reopenCamera opens one. On SDK levels below Gingerbread the
     * CameraHelper constructor throws, so this constructor fails too.
     */
    public GlCameraController(Activity activity, GPUImage gpuImage) {
        this.activity = activity;
        this.gpuImage = gpuImage;
        this.cameraHelper = new CameraHelper(activity);
    }

    /**
     * Drops the activity and GPUImage references but does not release the camera; onPause does
     * that. Opening a camera or calling setFilter afterwards finds these fields null.
     */
    public void release() {
        activity = null;
        if (gpuImage != null) {
            try {
                gpuImage.deleteImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gpuImage = null;
    }

    /**
     * Fallback preview and picture size, used when no supported size can be chosen.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;

    /**
     * Restarts the preview that takePicture stopped, and redraws.
     */
    private static void resumePreview(Camera camera, GLSurfaceView cameraView) {
        try {
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraView.requestRender();
    }

    /**
     * Order: release, open, read parameters, flash, sizes, NV21, focus, apply, then orientation
     * and camera info, then hand the camera to GPUImage. If opening fails or the parameters cannot
     * be read, a toast is shown and the camera field is left null.
     */
    private void openAndStartPreview(int id) {
        try {
            releaseCamera();//释放资源
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera = openCamera(id);
        if (camera == null) {
            Toast.makeText(activity, "Can not connected to hardware camera", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e1) {
            Toast.makeText(activity, "Can not connected to hardware camera", Toast.LENGTH_SHORT).show();
            releaseCamera();
            e1.printStackTrace();
            return;
        }

        //闪光灯
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        boolean supportOff = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
        boolean supportOn = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON);
        // Re-applies the stored flash choice, so it carries over reopenCamera and switchCamera
        // when the new camera supports it.
        if (!flashOn && supportOff) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (flashOn && supportOn) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        if (supportedPreviewSizes.size() > 0) {
            View cameraView = gpuImage.getGLSurfaceView();
            int desiredHeight = cameraView.getHeight();
            int desiredWidth = cameraView.getWidth();

            if (desiredHeight <= 0 || desiredWidth <= 0) {
                // 视图尺寸未知时，按屏幕高度和9:16比例估算
                desiredHeight = cameraView.getResources().getDisplayMetrics().heightPixels;
                // The view size is estimated from the screen height at 9:16. For example, 1920
                // pixels gives 1080 by 1920.
                desiredWidth = (int) (desiredHeight * 9.f / 16);

            }
            // Height is passed first, so the view's width is compared with the supported sizes'
            // heights. A 1080x1920 view picks the size whose height is closest to 1080, such as
            // 1920x1080.
            Camera.Size previewSize = chooseBestPreviewSize(supportedPreviewSizes, desiredHeight, desiredWidth);
            Camera.Size largestSize;

            if (previewSize == null) {
                parameters.setPreviewSize(previewWidth, previewHeight);
                largestSize = chooseBestPictureSize(previewWidth, previewHeight);
            } else {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                largestSize = chooseBestPictureSize(previewSize.width, previewSize.height);
            }

            // If no picture size fits, the 640x480 fallback is used.
            if (largestSize == null) {
                parameters.setPictureSize(previewWidth, previewHeight);

            } else {
                parameters.setPictureSize(largestSize.width, largestSize.height);
            }

        } else {
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPictureSize(previewWidth, previewHeight);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        //对焦
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Reads the camera info on its own through the helper, so it does not depend on the
        // cameraInfo field.
        int orientation = cameraHelper.getDisplayOrientation(activity, id);
        try {
            // Refreshes the shared cameraInfo so isFrontCamera, and the flipHorizontal value just
            // below, describe the camera that was just opened.
            cameraHelper.readCameraInfo(id, this.cameraInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean flipHorizontal = isFrontCamera();
        // The frame bytes are not used. Each frame only notifies frameCallback, if one is set.
        gpuImage.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // 通知帧回调
                if (frameCallback != null) {
                    frameCallback.handleMessage(null);
                }
            }
        });
        gpuImage.setUpCamera(camera, orientation, flipHorizontal, false);
    }

    public void setFrameCallback(Handler.Callback frameCallback){
        this.frameCallback = frameCallback;
    }
    /**
     * A failed open is logged and returns null instead of throwing. openAndStartPreview checks for
     * that null.
     */
    private Camera openCamera(int id) {
        Camera mCamera = null;

        try {
            mCamera = cameraHelper.openCamera(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCamera;
    }

    /**
     * Clears the preview callback before releasing the camera. Nulling the field makes
     * isCameraOpen false. With no camera open, the call does nothing.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
