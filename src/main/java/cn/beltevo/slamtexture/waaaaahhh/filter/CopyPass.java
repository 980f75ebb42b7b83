/*
 * Copies one texture into a framebuffer through gpuimage's pass-through shaders, with the caller's
 * vertex and texture coordinates. create must run on the GL thread before any draw: every draw
 * path checks the program and logs instead of drawing when it is 0. The plain draw clears the
 * target first; the alpha, mesh and indexed paths draw over what the framebuffer holds, the alpha
 * ones blending by a constant weight. Each path that draws ends by binding framebuffer 0.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import cn.beltevo.slamtexture.render.MyGl;

import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Copies a texture into a framebuffer through the given vertex and texture coordinates, with
 * gpuimage's pass-through shaders.
 */
public class CopyPass extends BaseFilter {
    private int program = 0;
    private final Attribute position = new Attribute("position");
    private final Attribute texCoord = new Attribute("inputTextureCoordinate");
    private final TextureUniform inputTexture = new TextureUniform("inputImageTexture");

    @Override
    public void create() {
        // Program 0 marks not created, so repeated create calls link only once and release lets
        // the next create link again.
        if (program == 0) {
            program = OpenGlUtils.loadProgram(GPUImageFilter.NO_FILTER_VERTEX_SHADER,
                    GPUImageFilter.NO_FILTER_FRAGMENT_SHADER);
            position.bindProgram(program);
            texCoord.bindProgram(program);
            inputTexture.bindProgram(program);
        }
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

    public void draw(int frameBufferId, int textureId, int[] viewport, FloatBuffer vertexBuffer,
                     FloatBuffer texCoordBuffer) {
        draw(frameBufferId, textureId, viewport, vertexBuffer, texCoordBuffer, true);
    }

    /**
     * Draws the quad strip (4 vertices) or, for longer buffers, triangles; clear first or not.
     */
    public void draw(int frameBufferId, int textureId, int[] viewport, FloatBuffer vertexBuffer,
                     FloatBuffer texCoordBuffer, boolean clear) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        setViewport(viewport);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            // Clearing to transparent black leaves any area the vertices do not cover fully
            // transparent.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        position.enable(vertexBuffer);
        texCoord.enable(texCoordBuffer);
        inputTexture.bindTexture(textureId, 0);
        // Two floats per vertex, counted from 0 to the limit since enable rewinds the buffer: 8
        // floats make 4 vertices drawn as a quad strip, 12 make 6 drawn as two separate triangles.
        int count = vertexBuffer.limit() / 2;
        GLES20.glDrawArrays(count == 4 ? GLES20.GL_TRIANGLE_STRIP : GLES20.GL_TRIANGLES, 0, count);
        texCoord.disable();
        position.disable();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Copies with x,y arrays instead of buffers.
     */
    public void draw(int frameBufferId, int textureId, float[] texCoords, float[] vertices, int[] viewport) {
        // Texture coordinates come before vertices here, the reverse of the buffer overloads.
        draw(frameBufferId, textureId, viewport, MyGl.createFloatBuffer(vertices), MyGl.createFloatBuffer(texCoords));
    }

    /**
     * Copies over what the framebuffer holds, weighted by alpha.
     */
    public void draw(int frameBufferId, int textureId, float alpha, int[] viewport, FloatBuffer vertexBuffer,
                     FloatBuffer texCoordBuffer) {
        drawArrays(frameBufferId, textureId, alpha, viewport, vertexBuffer, texCoordBuffer, vertexBuffer.limit() / 2);
    }

    /**
     * Draws vertexCount vertices as triangles over what the framebuffer holds.
     */
    public void drawMesh(int frameBufferId, int textureId, int[] viewport, FloatBuffer vertexBuffer,
                         FloatBuffer texCoordBuffer, int vertexCount) {
        if (!begin(frameBufferId, textureId, viewport, vertexBuffer, texCoordBuffer)) {
            return;
        }
        // This path enables no blending, so with blending off the triangles replace the pixels
        // they cover and the rest of the framebuffer is kept.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        end();
    }

    /**
     * Draws vertexCount vertices (a strip for 4, else triangles) over what the framebuffer holds,
     * weighted by alpha.
     */
    public void drawArrays(int frameBufferId, int textureId, float alpha, int[] viewport, FloatBuffer vertexBuffer,
                           FloatBuffer texCoordBuffer, int vertexCount) {
        if (!begin(frameBufferId, textureId, viewport, vertexBuffer, texCoordBuffer)) {
            return;
        }
        blendAlpha(alpha);
        // Same 4-vertex rule as the clearing draw, but the count is the caller's rather than
        // derived from the buffer.
        GLES20.glDrawArrays(vertexCount == 4 ? GLES20.GL_TRIANGLE_STRIP : GLES20.GL_TRIANGLES, 0, vertexCount);
        // Disabling blend after the draw keeps the constant-alpha mix out of later passes on the
        // same context.
        GLES20.glDisable(GLES20.GL_BLEND);
        end();
    }

    /**
     * Draws indexCount indexed vertices as triangles, weighted by alpha.
     */
    public void drawElements(int frameBufferId, int textureId, float alpha, int[] viewport, FloatBuffer vertexBuffer,
                             FloatBuffer texCoordBuffer, int indexCount, IntBuffer indices) {
        if (!begin(frameBufferId, textureId, viewport, vertexBuffer, texCoordBuffer)) {
            return;
        }
        blendAlpha(alpha);
        // Indices are read from the buffer's current position, so it is rewound like the vertex
        // buffers.
        indices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, indices);
        GLES20.glDisable(GLES20.GL_BLEND);
        end();
    }

    private void blendAlpha(float alpha) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Only the alpha of the blend colour is read by the constant-alpha factors, giving
        // src*alpha + dst*(1-alpha): with alpha 0.25 a pixel becomes a quarter new and three
        // quarters old; 1 replaces it, 0 leaves it.
        GLES20.glBlendColor(0f, 0f, 0f, alpha);
        GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
    }

    private boolean begin(int frameBufferId, int textureId, int[] viewport, FloatBuffer vertexBuffer,
                          FloatBuffer texCoordBuffer) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            // Returns before touching any GL state, so callers skip both the draw and end.
            return false;
        }
        GLES20.glUseProgram(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        setViewport(viewport);
        position.enable(vertexBuffer);
        texCoord.enable(texCoordBuffer);
        inputTexture.bindTexture(textureId, 0);
        return true;
    }

    private void end() {
        texCoord.disable();
        position.disable();
        // The program stays in use; only the attributes and the framebuffer binding are reset.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
