package cn.beltevo.glcamera.camera;

/**
 * Facing (Camera.CameraInfo.CAMERA_FACING_*) and sensor orientation in degrees of a camera.
 */
public class CameraInfoHolder {
    public int facing;
    public int orientation;
}
