/*
 * Stand-in for gpuimage's jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary on the test host.
 * The library's class loads the native libyuv-decoder, which cannot load off a device. This class,
 * ahead of the gpuimage AAR on the test classpath, does the same work in Java: NV21 camera frames to
 * RGBA / ARGB pixels, and the GL frame read back into a bitmap (glReadPixels, rows flipped).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GPUImageNativeLibrary {

    /** NV21 to pixels whose bytes in memory are R, G, B, A (as an int: A B G R). */
    public static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out) {
        convert(yuv, width, height, out, true);
    }

    /** NV21 to ARGB pixels (0xAARRGGBB). */
    public static void YUVtoARBG(byte[] yuv, int width, int height, int[] out) {
        convert(yuv, width, height, out, false);
    }

    /** Reads the current GL frame (width x height of the bitmap) into the bitmap, top row first. */
    public static void adjustBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                int r = buffer.get(i) & 0xff;
                int g = buffer.get(i + 1) & 0xff;
                int b = buffer.get(i + 2) & 0xff;
                int a = buffer.get(i + 3) & 0xff;
                pixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static void convert(byte[] yuv, int width, int height, int[] out, boolean rgbaOrder) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[y * width + x] & 0xff;
                int uvIndex = frameSize + (y >> 1) * width + (x & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128;
                int u = (yuv[uvIndex + 1] & 0xff) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                out[y * width + x] = rgbaOrder
                        ? 0xff000000 | (b << 16) | (g << 8) | r
                        : 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
