/*
 * Sets up an EGL10 display with a single 8-bit RGBA, ES2-renderable config and a context, then
 * makes window or pbuffer surfaces from that same config. Callers construct it, create a surface,
 * call makeCurrent on the thread that will draw, and call swapBuffers after drawing. Surfaces are
 * destroyed one at a time, and release tears down the context and display last. The display,
 * config and context are shared by every surface method, so none of them work after release.
 */
package cn.beltevo.slamtexture.waaaaahhh.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * One EGL display, config and context (EGL10). Surfaces are made against it and made current on
 * the calling thread.
 */
public class EglCore {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final EGL10 egl;
    private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    private EGLContext context = EGL10.EGL_NO_CONTEXT;
    private EGLConfig config;

    /**
     * A null sharedContext becomes EGL_NO_CONTEXT, so the new context shares no objects. Failures
     * throw RuntimeException, some with eglGetError's code in hex.
     */
    public EglCore(EGLContext sharedContext, int version) {
        if (sharedContext == null) {
            sharedContext = EGL10.EGL_NO_CONTEXT;
        }
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL display");
        }
        if (!egl.eglInitialize(display, new int[2])) {
            // Resetting the display here means a later release skips teardown of a display that
            // never initialized.
            display = EGL10.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL");
        }
        // Asks for 8 bits per channel, including alpha, and ES2 rendering. Any pair list like this
        // must end with EGL_NONE.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one matching config is requested. A true return with numConfigs[0] of 0 still means
        // no config matched.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find an EGL config for version " + version);
        }
        config = configs[0];
        // The caller's version is sent as the client-version attribute; the config still only
        // requires the ES2 bit.
        int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE};
        context = egl.eglCreateContext(display, config, sharedContext, contextAttribs);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    public EGLContext getContext() {
        return context;
    }

    public EGLSurface createWindowSurface(Object surface) {
        // The EGL_NONE-only list passes no surface attributes.
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, new int[]{EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
        EGLSurface eglSurface = egl.eglCreatePbufferSurface(display, config, attribs);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for both drawing and reading.
        if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    /**
     * Unlike the other calls, a failure here is reported as false instead of an exception.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return egl.eglSwapBuffers(display, eglSurface);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        egl.eglQuerySurface(display, eglSurface, what, value);
        return value[0];
    }

    public void destroySurface(EGLSurface eglSurface) {
        egl.eglDestroySurface(display, eglSurface);
    }

    public void release() {
        if (display != EGL10.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
        // These fields are reset in every case, so a second release call does nothing.
        display = EGL10.EGL_NO_DISPLAY;
        context = EGL10.EGL_NO_CONTEXT;
        config = null;
    }
}
