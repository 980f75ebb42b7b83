/*
 * Pairs an empty texture of fixed size with a framebuffer that renders into it, so passes can draw
 * into the texture and later sample it.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import cn.beltevo.slamtexture.render.MyGl;

/**
 * A texture with a framebuffer drawing into it, of one size. Ids are -1 until glInit.
 */
public class FrameTexture implements Texture {
    private final int width;
    private final int height;
    private int textureId = -1;
    private int frameBufferId = -1;

    protected FrameTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static FrameTexture newInstance(float width, float height) {
        // Sizes are rounded to the nearest int, e.g. 640.5 by 479.4 becomes 641 by 479.
        return new FrameTexture(Math.round(width), Math.round(height));
    }

    @Override
    public void glInit() {
        if (!needInit()) {
            return;
        }
        textureId = MyGl.createEmptyTexture(width, height);
        frameBufferId = MyGl.createFramebuffers(textureId)[0];
        // Binding framebuffer 0 afterwards leaves the default target current, so later draws do
        // not land in this texture by accident.
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void glRelease() {
        // The ids take whatever the delete helpers return; needInit is true again only if that is
        // -1.
        frameBufferId = MyGl.deleteFramebuffers(frameBufferId);
        textureId = MyGl.deleteTextures(textureId);
    }

    public boolean needInit() {
        return textureId == -1;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int[] getViewPort() {
        // In glViewport order x, y, width, height; a new array on each call.
        return new int[]{0, 0, width, height};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
