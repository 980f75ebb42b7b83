/*
 * Keeps a lazily made, synchronized singleton list of weak references to GPUImage instances, which
 * register when constructed and unregister through release(). release(context) deletes and drops
 * each image made with that exact context. Every scan also prunes cleared references.
 */
package cn.beltevo.gpuimageplus.util;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.beltevo.gpuimageplus.GPUImage;

/**
 * Keeps the GPUImage instances alive (weakly); release(context) drops the images of the ones
 * made for that context.
 */
public class GpuImageManager {
    private static GpuImageManager instance;
    /**
     * Weak references let an image be collected while still listed.
     */
    private final List<WeakReference<GPUImage>> images = new ArrayList<>();

    private GpuImageManager() {
    }

    public static synchronized GpuImageManager getInstance() {
        if (instance == null) {
            instance = new GpuImageManager();
        }
        return instance;
    }

    public synchronized void register(GPUImage image) {
        images.add(new WeakReference<>(image));
    }

    public synchronized void unregister(GPUImage image) {
        Iterator<WeakReference<GPUImage>> it = images.iterator();
        while (it.hasNext()) {
            GPUImage registered = it.next().get();
            // Every matching entry goes, so a repeated registration is also removed.
            if (registered == null || registered == image) {
                it.remove();
            }
        }
    }

    public synchronized void release(Context context) {
        Iterator<WeakReference<GPUImage>> it = images.iterator();
        while (it.hasNext()) {
            GPUImage image = it.next().get();
            if (image == null) {
                it.remove();
            } else if (image.getContext() == context) {
                image.deleteImage();
                it.remove();
            }
        }
    }
}
