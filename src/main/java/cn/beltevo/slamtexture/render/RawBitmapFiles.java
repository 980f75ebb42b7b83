/*
 * Writes and reads bitmaps in a raw format: a 4-byte little-endian width, a 4-byte little-endian
 * height, then the pixel bytes at 4 per pixel. saveBitmap writes through a temporary file and
 * renames it into place, and loadBitmap rebuilds an ARGB_8888 bitmap from such a file.
 * readFloatPair reads only the header. Files in this format are recognized purely by a ".der"
 * suffix, which toDerFile and findDerFile add to other paths.
 */
package cn.beltevo.slamtexture.render;

import android.graphics.Bitmap;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * bitmap 与自有文件格式 (.der) 之间的读写
 * 格式: 宽 (4 字节, 小端) + 高 (4 字节, 小端) + 像素数据
 */

public class RawBitmapFiles {
    public static boolean isDerFile(File file) {
        String path = file.getAbsolutePath();
        // Only the name is checked, not whether the file exists or what it contains.
        return path.endsWith(".der");
    }

    public static File toDerFile(File file) {
        if (!isDerFile(file)) {
            // Example: "/a/photo.png" becomes "/a/photo.png.der".
            return new File(file.getAbsolutePath() + ".der");
        } else {
            return file;
        }
    }

    public static float[] readFloatPair(File file) {
        // Stays {0, 0} if the file cannot be opened or reading fails, because the exception is
        // caught here.
        float[] floats = new float[]{0f, 0f};
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[4];
            bytes[0] = (byte) inputStream.read();
            bytes[1] = (byte) inputStream.read();
            bytes[2] = (byte) inputStream.read();
            bytes[3] = (byte) inputStream.read();
            int width = bytesToInt(bytes, 0);
            bytes[0] = (byte) inputStream.read();
            bytes[1] = (byte) inputStream.read();
            bytes[2] = (byte) inputStream.read();
            bytes[3] = (byte) inputStream.read();
            int height = bytesToInt(bytes, 0);
            floats[0] = width;
            floats[1] = height;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return floats;
    }

    public static File findDerFile(File file) {
        // A path already ending in ".der" is returned without checking that it exists. Any other
        // path is returned with the suffix added only if that file exists; otherwise the result is
        // null.
        if (!isDerFile(file)) {
            file = toDerFile(file);
            if (!file.exists()) {
                return null;
            }
        }
        return file;
    }

    public static byte[] intToBytes(int value) {
        // Little-endian, lowest byte first. Example: 1080 = 0x438 gives {0x38, 0x04, 0x00, 0x00}.
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    public static int bytesToInt(byte[] src, int offset) {
        // Masking with 0xFF stops the sign extension of Java bytes. A stored 200 is the byte -56,
        // and without the mask it would OR in 0xFFFFFFC8 and corrupt the higher bytes.
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }

    /**
     * 保存 bitmap 数据
     */
    @WorkerThread
    public static void saveBitmap(int width, int height, Bitmap bitmap, File file) {
        // The temporary name appends "temp" to the path, so "a.der" becomes "a.dertemp".
        File tempFile = new File(file.getAbsoluteFile() + "temp");
        if (width <= 0 || height <= 0) {
            // Non-positive sizes throw before anything is written.
            throw new RuntimeException("save");
        }
        // The buffer is sized from the bitmap's own dimensions at 4 bytes per pixel, so the bitmap
        // must use a 4-byte config such as ARGB_8888; copyPixelsToBuffer throws if the buffer is
        // too small. The width and height written to the header must equal the bitmap's own, or
        // loadBitmap reads back the wrong number of pixels.
        ByteBuffer dataBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(dataBuffer);
        // The buffer is heap-allocated, so array() returns its whole backing array.
        byte[] bytes = dataBuffer.array();
        FileOutputStream outputStream = null;
        boolean written = false;
        try {
            outputStream = new FileOutputStream(tempFile);
            outputStream.write(intToBytes(width));
            outputStream.write(intToBytes(height));
            outputStream.write(bytes);
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!file.exists()) {
                file.delete();
            }
            // The rename happens only after a complete write; otherwise the temp file is removed.
            if (written) {
                tempFile.renameTo(file);
            } else {
                tempFile.delete();
            }
        }
    }

    public static Bitmap loadBitmap(File file) {
        if (!isDerFile(file)) {
            // Names without the ".der" suffix give null without the file being opened.
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[4];
            bytes[0] = (byte) inputStream.read();
            bytes[1] = (byte) inputStream.read();
            bytes[2] = (byte) inputStream.read();
            bytes[3] = (byte) inputStream.read();
            int width = bytesToInt(bytes, 0);
            bytes[0] = (byte) inputStream.read();
            bytes[1] = (byte) inputStream.read();
            bytes[2] = (byte) inputStream.read();
            bytes[3] = (byte) inputStream.read();
            int height = bytesToInt(bytes, 0);
            if (width <= 0 || height <= 0) {
                return null;
            }

            // 创建Bitmap对象
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // 获取数据
            byte[] dataArray = new byte[bytes.length * width * height];
            // dataArray holds bytes.length (4) times width times height bytes, so 100 x 50 gives
            // 20000. read may return fewer bytes than requested, so the loop repeats until the
            // array is full; if the stream ends first, null is returned.
            int total = 0;
            while (total < dataArray.length) {
                int n = inputStream.read(dataArray, total, dataArray.length - total);
                if (n < 0) {
                    return null;
                }
                total += n;
            }

            // The bytes are copied in file order, which is the same layout copyPixelsToBuffer
            // produced in saveBitmap.
            ByteBuffer buffer = ByteBuffer.wrap(dataArray);
            // 获取数据到 bitmap
            bitmap.copyPixelsFromBuffer(buffer);

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an IOException, including when the file cannot be opened.
        return null;
    }
}
