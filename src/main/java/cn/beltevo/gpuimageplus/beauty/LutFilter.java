package cn.beltevo.gpuimageplus.beauty;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * A colour lookup (512x512 LUT bitmap) filter: gpuimage's lookup filter.
 */
public class LutFilter extends GPUImageLookupFilter {

    public void setLutBitmap(Bitmap lut) {
        setBitmap(lut);
    }
}
