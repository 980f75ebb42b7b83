package cn.beltevo.slamtexture.waaaaahhh.filter;

import java.nio.FloatBuffer;
import java.util.List;

import cn.beltevo.slamtexture.render.MyGl;

/**
 * The engine's warp, blend, beard and mesh passes. Their shaders are not in the sources, so each
 * call copies its input texture into the target framebuffer.
 */
public class TexturePass extends CopyPass {

    /**
     * Warp: the edit texture through the mask onto the current one. Copies the current texture.
     */
    public void draw(int frameBufferId, int editTextureId, int currentTextureId, int maskTextureId, int[] viewport,
                     FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        draw(frameBufferId, currentTextureId, viewport, vertexBuffer, texCoordBuffer);
    }

    /**
     * The filtered texture over the original one, weighted by progress.
     */
    public void drawBlend(int frameBufferId, int filteredTextureId, int originalTextureId, float progress, int[] viewport,
                          FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        draw(frameBufferId, originalTextureId, viewport, vertexBuffer, texCoordBuffer);
        draw(frameBufferId, filteredTextureId, progress, viewport, vertexBuffer, texCoordBuffer);
    }

    /**
     * The beard mesh (glCoords, uvCoords) of the beard texture over the current one.
     */
    public void drawBeard(int frameBufferId, int currentTextureId, int blurTextureId, int beardTextureId, Object event,
                          int[] viewport, float[] glCoords, float[] uvCoords, int vertexCount, List<float[]> points) {
        draw(frameBufferId, currentTextureId, viewport, MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords));
        drawArrays(frameBufferId, beardTextureId, 1f, viewport, MyGl.createFloatBuffer(glCoords),
                MyGl.createFloatBuffer(uvCoords), vertexCount);
    }
}
