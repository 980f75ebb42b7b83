package cn.beltevo.slamtexture.render;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Supplies bitmaps by index. Callers must handle a null bitmap.
 */
public interface BitmapSource {

    /**
     * 根据所需的宽高计算采样大小
     */
    public int getSampleSize(File file, int width, int height);

    /**
     * 获取bitmap
     * @param index 文件的索引
     * @return  bitmap 可能会返回空对象
     */
    public Bitmap getBitmap(int index);
}
