package cn.beltevo.slamtexture.render;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Gives the engine the gpuimage filter for a filter id.
 */
public interface RenderConfig {
    GPUImageFilter getFilter(int id);
}
