package cn.beltevo.gpuimageplus.beauty;

/**
 * The beauty look: skin smoothing at a level.
 */
public class BeautyFilter extends SkinSmoothFilter {

    /**
     * level (0..1) scales the smoothing blend params.
     */
    public void setParams(float level, float params) {
        setParams(level * params);
    }
}
