/*
 * Keeps a pair of same-size textures: a render texture that is GL-initialized on resize, and a
 * draw target whose GL setup waits until the first draw. draw copies the render texture into the
 * target's framebuffer through a CopyPass, using a full-screen quad and that target's viewport.
 * drawTexture does the same copy between any two FrameTextures. resize must be called before draw
 * or getTextureId, because both textures are null until then.
 */
package cn.beltevo.slamtexture.render;

import android.opengl.GLES20;

import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.filter.CopyPass;

public class DoubleFrameBuffer {
    /**
     * Both sizes stay -1 until the first resize.
     */
    private int width = -1;
    private int height = -1;
    private FrameTexture renderTexture;
    private FrameTexture frameBuffer;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public FrameTexture getRenderTexture() {
        return renderTexture;
    }

    public FrameTexture getFrameBuffer() {
        return frameBuffer;
    }

    public int getTextureId() {
        return frameBuffer.getTextureId();
    }

    /**
     * resize creates the target without glInit, so a texture id of -1 here triggers its GL setup
     * on the first draw after each resize.
     */
    public void draw(CopyPass pass) {
        if (frameBuffer.getTextureId() == -1) {
            frameBuffer.glInit();
        }
        GLES20.glUseProgram(pass.getProgram());
        pass.draw(frameBuffer.getFrameBufferId(),
                renderTexture.getTextureId(),
                frameBuffer.getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords));
    }

    /**
     * Unlike draw, this does no lazy setup, so dest must already have a valid framebuffer.
     */
    public static void drawTexture(CopyPass pass, FrameTexture source, FrameTexture dest) {
        GLES20.glUseProgram(pass.getProgram());
        pass.draw(dest.getFrameBufferId(),
                source.getTextureId(),
                dest.getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords));
    }

    /**
     * Both old textures are released first so that repeated resizes do not leak GL objects.
     */
    public void resize(int width,int height) {
        releaseAll();
        this.width = width;
        this.height = height;
        //create
        renderTexture = FrameTexture.newInstance(width, height);
        renderTexture.glInit();
        frameBuffer = FrameTexture.newInstance(width, height);
    }

    @Deprecated
    public void recycle() {

    }

    /**
     * Releases only the draw target; the render texture keeps its GL objects.
     */
    public void releaseBack() {
        releaseTexture(frameBuffer);
    }

    public void releaseAll() {
        releaseTexture(renderTexture);
        releaseTexture(frameBuffer);
    }

    private void releaseTexture(FrameTexture texture) {
        if (texture != null) {
            texture.glRelease();
        }
    }
}
