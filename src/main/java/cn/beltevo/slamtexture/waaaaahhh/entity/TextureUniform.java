package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.opengl.GLES20;

/**
 * A sampler uniform: bindTexture puts a texture on a unit and points the sampler at it.
 */
public class TextureUniform extends Uniform {
    public TextureUniform(String name) {
        super(name);
    }

    @Override
    int getUniformLocation(int program) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void bindTexture(int textureId, int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, unit);
    }
}
