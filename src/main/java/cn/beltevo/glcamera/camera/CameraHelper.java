/*
 * Wraps a CameraBackend chosen at construction and forwards camera counting, opening and info
 * reads to it. getDisplayOrientation combines the window's current display rotation with the
 * camera's facing and mounting orientation, read through the same backend, to get the clockwise
 * angle for the preview.
 */
package cn.beltevo.glcamera.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Helper to query camera functionality.
 */
public class CameraHelper {
    private final CameraBackend backend;

    /**
     * The backend is created only when the SDK level is at least Gingerbread; below that the
     * constructor throws, so a helper never exists without a backend.
     */
    public CameraHelper(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            backend = new AndroidCameraBackend();
        } else {
            throw new RuntimeException("glcamerarecorder just support api14 and above");
        }
    }


    /**
     * 获取摄像头数量
     *
     * @return 摄像头的数量
     */
    public int getCameraCount() {
        return backend.getNumberOfCameras();
    }


    /**
     * 打开摄像头
     *
     * @param camera 摄像头id
     * @throws RuntimeException 如果打开失败
     */
    public Camera openCamera(int camera) {
        return backend.openCamera(camera);
    }

    public void readCameraInfo(int camera, CameraInfoHolder info) {
        backend.readCameraInfo(camera, info);
    }


    /**
     * 根据手机设置计算相机的Orientation
     * @param activity 上下文
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        try {
            CameraInfoHolder holder = new CameraInfoHolder();
            readCameraInfo(cameraId, holder);
            // Front cameras add the display rotation to the sensor orientation. Back cameras
            // subtract it and add 360 so the result stays non-negative. For example, a back camera
            // with orientation 90 and display rotation 270 gives (90-270+360)%360 = 180.
            if (holder.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees = (holder.orientation + degrees) % 360;
            } else {
                degrees = (holder.orientation - degrees + 360) % 360;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return degrees;
    }
}
