/*
 * Shows the engine's latest preview texture in another surface, copying it through the engine's
 * copy pass into framebuffer 0, optionally cropped. It counts as dirty after a request or crop
 * change, or whenever the engine's frame count differs from the one last drawn, so new engine
 * frames redraw it without a request.
 */
package cn.beltevo.slamtexture.waaaaahhh.render.gl;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.gl.Renderer;

/**
 * Draws the engine's current preview frame into a second view (PerviewTextureView), on the
 * engine's GL thread.
 */
public class PreviewRender implements Renderer {
    private final FreedomRender render;
    private volatile boolean dirty = true;
    private int drawnFrame = -1;
    private int viewportWidth;
    private int viewportHeight;
    private volatile float[] cropTexCoords;

    public PreviewRender(FreedomRender render) {
        this.render = render;
    }

    /**
     * Shows only the part of the preview inside points: four corners in [0,1] of the photo with y
     * down, in the order top-left, bottom-left, top-right, bottom-right. Null shows it whole.
     */
    public void setCropPoints(float[] points) {
        // Corners are reordered to bottom-left, bottom-right, top-left, top-right and y is flipped
        // to GL's upward texture axis: the whole photo, {0,0, 0,1, 1,0, 1,1}, becomes {0,0, 1,0,
        // 0,1, 1,1}. points needs at least 8 values.
        cropTexCoords = points == null ? null : new float[]{
                points[2], 1f - points[3], points[6], 1f - points[7],
                points[0], 1f - points[1], points[4], 1f - points[5]};
        dirty = true;
    }

    public void requestRender() {
        dirty = true;
        render.requestRender();
    }

    @Override
    public void setSurfaceSize(int width, int height) {
    }

    @Override
    public void invalidate() {
        requestRender();
    }

    @Override
    public void prepare() {
        render.prepare();
    }

    @Override
    public boolean isDirty() {
        return dirty || drawnFrame != render.getFrameCount();
    }

    @Override
    public int getViewportWidth() {
        return viewportWidth;
    }

    @Override
    public int getViewportHeight() {
        return viewportHeight;
    }

    @Override
    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    @Override
    public void draw() {
        // Clearing the flag before drawing means a request that arrives during the draw marks it
        // dirty again rather than being lost.
        dirty = false;
        drawnFrame = render.getFrameCount();
        // With no texture yet nothing is drawn, but the flag and frame count are already recorded.
        if (render.getPreviewFrame().getRenderTexture() == null) {
            return;
        }
        float[] texCoords = cropTexCoords;
        render.getCopyPass().draw(0, render.getPreviewFrame().getRenderTexture().getTextureId(),
                new int[]{0, 0, viewportWidth, viewportHeight},
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(texCoords == null ? MyGl.standardTexCoords : texCoords));
    }
}
