/*
 * Stand-in for the camera device's picture (android.hardware.Camera.takePicture), which Robolectric's
 * ShadowCamera answers with empty picture data. This shadow hands the JPEG callback a JPEG of a plain
 * placeholder picture (a 64 x 48 grey frame) instead; everything else is ShadowCamera's.
 * Use with @Config(shadows = ShadowPictureCamera.class).
 */
package stubs.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(placeholderJpeg(), camera);
    }

    private static byte[] placeholderJpeg() {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        return out.toByteArray();
    }
}
