package cn.beltevo.gpuimageplus.beauty;

import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A filter read from an encrypted ".avc" stream. The format is not in the sources, so the stream
 * is only consumed and closed, and the image passes through unchanged.
 */
public class EncryptedFilter extends GPUImageFilter {

    public void setInputStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
