/*
 * Implements the camera backend on the platform android.hardware.Camera API: it counts cameras,
 * opens one by id, and copies a camera's facing and mounting orientation into a CameraInfoHolder.
 */
package cn.beltevo.glcamera.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;

/**
 * 兼容性摄像头扩展
 */
@TargetApi(9)
public class AndroidCameraBackend implements CameraBackend {
    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    @Override
    public void readCameraInfo(int id, CameraInfoHolder info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }
}
