/*
 * Wraps one EGL window surface made for a SurfaceTexture, routing every call through the shared
 * EglCore. Width and height are queried from EGL on each call rather than stored, so they follow
 * the surface's current size.
 */
package cn.beltevo.slamtexture.waaaaahhh.egl;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL window surface of one SurfaceTexture.
 */
public class EglSurface {
    private EglCore eglCore;
    private EGLSurface eglSurface;

    public EglSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL10.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL10.EGL_HEIGHT);
    }

    public void release() {
        // Nulling the handle makes a second release a no-op instead of destroying the surface
        // twice.
        if (eglSurface != null) {
            eglCore.destroySurface(eglSurface);
            eglSurface = null;
        }
    }
}
