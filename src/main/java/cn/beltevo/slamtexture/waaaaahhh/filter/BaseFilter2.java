/*
 * Composites a textured mesh over a background texture: draw links the program on first use, binds
 * the background to unit 0 and the sticker to unit 1, lets the subclass set its uniforms through
 * applyEvent, and draws a triangle strip. The program id is the ready flag: 0 means not linked,
 * and release returns it to 0 so the next draw links again.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

/**
 * Draws a textured mesh (a sticker) over a background texture. The fragment shader comes from
 * getShaderCode() (hex); onPrepare() links it on first draw; applyEvent sets per-event uniforms.
 */
public abstract class BaseFilter2 extends BaseFilter {
    private int program = 0;
    private final Attribute positionAttribute = new Attribute("position");
    private final Attribute texCoordAttribute = new Attribute("inputTextureCoordinate");
    private final TextureUniform backgroundTexture = new TextureUniform("inputImageTexture");
    private final TextureUniform stickerTexture = new TextureUniform("inputImageTexture2");

    public abstract String getShaderCode();

    public void applyEvent(Object event) {
    }

    protected boolean usesBlend() {
        return true;
    }

    public int getProgram() {
        return program;
    }

    @Override
    public void create() {
        // A failed link leaves program at 0, so every later draw tries linking again.
        if (program == 0) {
            onPrepare();
        }
    }

    public void onPrepare() {
        program = createProgramWithFragment(getShaderCode());
        positionAttribute.bindProgram(program);
        texCoordAttribute.bindProgram(program);
        backgroundTexture.bindProgram(program);
        stickerTexture.bindProgram(program);
    }

    @Override
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Draws vertexCount vertices (positions in clip space, texture coordinates of the sticker) as a
     * triangle strip into frameBufferId.
     */
    public void draw(int frameBufferId, int backgroundTextureId, int stickerTextureId, Object event, int[] viewport,
                     float[] clipCoords, float[] positions, int vertexCount) {
        // Linking lazily here means callers need not call create before the first draw, unlike
        // CopyPass.
        create();
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        setViewport(viewport);
        if (usesBlend()) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // This blend adds the source unscaled and keeps the destination scaled by one minus
            // source alpha, which expects colours premultiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        positionAttribute.enable(MyGl.createFloatBuffer(clipCoords));
        texCoordAttribute.enable(MyGl.createFloatBuffer(positions));
        backgroundTexture.bindTexture(backgroundTextureId, 0);
        stickerTexture.bindTexture(stickerTextureId, 1);
        // Runs after glUseProgram so any uniforms the subclass sets land in this program.
        applyEvent(event);
        // The framebuffer stays bound after the draw; nothing here rebinds 0 as CopyPass does.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        texCoordAttribute.disable();
        positionAttribute.disable();
        if (usesBlend()) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
