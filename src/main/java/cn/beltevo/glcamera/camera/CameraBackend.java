package cn.beltevo.glcamera.camera;

import android.hardware.Camera;

/**
 * The camera device as CameraHelper uses it.
 */
public interface CameraBackend {
    int getNumberOfCameras();

    Camera openCamera(int id);

    void readCameraInfo(int id, CameraInfoHolder info);
}
