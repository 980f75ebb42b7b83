package cn.beltevo.slamtexture.waaaaahhh.filter;

import java.nio.FloatBuffer;

/**
 * The colour adjustment pass (adjust values, size). No adjustment shader is in the sources: it
 * copies the texture through.
 */
public class ColorAdjustFilter extends CopyPass {

    public void initProgram() {
        create();
    }

    public void destroyProgram() {
        release();
    }

    public void draw(int frameBufferId, int textureId, float[] adjustValues, int width, int height, int[] viewport,
                     FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        draw(frameBufferId, textureId, viewport, vertexBuffer, texCoordBuffer);
    }
}
