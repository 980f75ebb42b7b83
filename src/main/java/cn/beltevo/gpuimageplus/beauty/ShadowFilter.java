package cn.beltevo.gpuimageplus.beauty;

/**
 * The shadow look: a lookup filter fed with the shadow LUT.
 */
public class ShadowFilter extends LutFilter {
}
