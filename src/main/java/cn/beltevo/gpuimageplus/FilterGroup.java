package cn.beltevo.gpuimageplus;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * gpuimage's filter group that draws its result into a given framebuffer (setFrameBuffer)
 * instead of whatever is bound.
 */
public class FilterGroup extends GPUImageFilterGroup {
    private int frameBuffer = 0;

    public void setFrameBuffer(int frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
