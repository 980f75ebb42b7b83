package cn.beltevo.slamtexture.waaaaahhh.filter;

import java.nio.FloatBuffer;

/**
 * A pass that paints a stroke (a run of point quads) into a framebuffer.
 */
public abstract class StrokeRenderer extends BaseFilter {
    public abstract void draw(int frameBufferHandle, int[] viewport, float scale, FloatBuffer vertexCoordsBuffer, float opacity);
}
