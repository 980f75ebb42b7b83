/*
 * Base of passes that sample two textures through a subclass-supplied fragment shader paired with
 * gpuimage's pass-through vertex shader. create links once and looks up the position and
 * texture-coordinate attributes and the two sampler uniforms; release deletes the program so the
 * next create links again. Drawing is left to subclasses.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

/**
 * A two-texture pass whose fragment shader comes from getSource() (hex). onInit() links it.
 */
public abstract class OpenGlFilter extends BaseFilter {
    private int program = 0;
    /**
     * Protected so subclass draw methods can enable the attributes and bind textures to units
     * through them.
     */
    protected Attribute vertexAttribute = new Attribute("position");
    protected Attribute textureCoordinateAttribute = new Attribute("inputTextureCoordinate");
    protected TextureUniform unit1Texture = new TextureUniform("inputImageTexture");
    protected TextureUniform unit2Texture = new TextureUniform("inputImageTexture2");

    public abstract String getSource();

    public abstract void draw(int frameBufferId, int color, int sourceTextureId, int targetTextureId, int[] viewport,
                              FloatBuffer vertexCoordinateBuffer, FloatBuffer textureCoordinateBuffer);

    @Override
    public void create() {
        // A failed link leaves program at 0, so the next create tries again.
        if (program == 0) {
            onInit();
        }
    }

    public void onInit() {
        program = createProgramWithFragment(getSource());
        vertexAttribute.bindProgram(program);
        textureCoordinateAttribute.bindProgram(program);
        unit1Texture.bindProgram(program);
        unit2Texture.bindProgram(program);
    }

    @Override
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    public int getProgram() {
        return program;
    }
}
