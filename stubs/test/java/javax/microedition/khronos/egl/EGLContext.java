/*
 * Stand-in for the platform's javax.microedition.khronos.egl.EGLContext on the test host. Its
 * EGL10 (getEGL) is the native com.google.android.gles_jni.EGLImpl, which Robolectric cannot load
 * (javax.* classes are not instrumented, so it fails with UnsatisfiedLinkError). This class, ahead
 * of android-all on the test classpath, hands out a plain Java EGL10 instead: it answers a display,
 * a config, contexts and window/pbuffer surfaces (with their sizes), and keeps the current context
 * per thread. Nothing is drawn.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new HostEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class HostConfig extends EGLConfig {
    }

    private static final class HostEgl implements EGL10 {
        private static final int EGL_SUCCESS = 0x3000;
        private final EGLDisplay display = new EGLDisplayImpl(1L);
        private final EGLConfig config = new HostConfig();
        private final AtomicLong nextHandle = new AtomicLong(100);
        private final Map<EGLSurface, int[]> surfaces = new HashMap<>();
        private final ThreadLocal<EGLContext> currentContext = new ThreadLocal<>();
        private final ThreadLocal<EGLSurface> currentSurface = new ThreadLocal<>();

        @Override
        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
                                       int[] numConfig) {
            // One fixed config is handed out whatever attribList asks for, where EGL returns only
            // the configs that match the attributes, possibly none.
            if (configs != null && configSize > 0) {
                configs[0] = config;
            }
            if (numConfig != null) {
                numConfig[0] = 1;
            }
            return true;
        }

        @Override
        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
            return true;
        }

        @Override
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                           int[] attribList) {
            return new EGLContextImpl(nextHandle.incrementAndGet());
        }

        @Override
        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
            int[] size = new int[2];
            for (int i = 0; attribList != null && i + 1 < attribList.length; i += 2) {
                if (attribList[i] == EGL_WIDTH) {
                    size[0] = attribList[i + 1];
                } else if (attribList[i] == EGL_HEIGHT) {
                    size[1] = attribList[i + 1];
                }
            }
            return newSurface(size);
        }

        @Override
        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
                                                 int[] attribList) {
            return newSurface(new int[2]);
        }

        @Override
        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
                                                 int[] attribList) {
            // The surface is 0x0 whatever the size of the native window, so eglQuerySurface
            // reports 0 for its width and height, unlike EGL, whose window surface takes the size
            // of the window.
            return newSurface(new int[2]);
        }

        private EGLSurface newSurface(int[] size) {
            EGLSurface surface = new EGLSurfaceImpl(nextHandle.incrementAndGet());
            synchronized (surfaces) {
                surfaces.put(surface, size);
            }
            return surface;
        }

        @Override
        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        @Override
        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            synchronized (surfaces) {
                return surfaces.remove(surface) != null;
            }
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // A fixed 8 for each colour channel and 0 for every other attribute, where EGL reports
            // the chosen config's own values.
            value[0] = attribute == EGL_RED_SIZE || attribute == EGL_GREEN_SIZE || attribute == EGL_BLUE_SIZE
                    || attribute == EGL_ALPHA_SIZE ? 8 : 0;
            return true;
        }

        @Override
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
            return eglChooseConfig(display, null, configs, configSize, numConfig);
        }

        @Override
        public EGLContext eglGetCurrentContext() {
            EGLContext context = currentContext.get();
            return context == null ? EGL_NO_CONTEXT : context;
        }

        @Override
        public EGLDisplay eglGetCurrentDisplay() {
            return currentContext.get() == null ? EGL_NO_DISPLAY : display;
        }

        @Override
        public EGLSurface eglGetCurrentSurface(int readDraw) {
            // readDraw is ignored here, so the draw surface set by eglMakeCurrent also comes back
            // for EGL_READ, unlike EGL, which keeps the read surface apart.
            EGLSurface surface = currentSurface.get();
            return surface == null ? EGL_NO_SURFACE : surface;
        }

        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        @Override
        public int eglGetError() {
            // Always EGL_SUCCESS, even after a call here returned false, unlike EGL, which reports
            // the last error.
            return EGL_SUCCESS;
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        @Override
        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            if (context == null || context.equals(EGL_NO_CONTEXT)) {
                currentContext.remove();
                currentSurface.remove();
                return true;
            }
            synchronized (surfaces) {
                if (!surfaces.containsKey(draw)) {
                    return false;
                }
            }
            currentContext.set(context);
            currentSurface.set(draw);
            return true;
        }

        @Override
        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            value[0] = 0;
            return true;
        }

        @Override
        public String eglQueryString(EGLDisplay display, int name) {
            return name == EGL_VERSION ? "1.4" : "";
        }

        @Override
        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            int[] size;
            synchronized (surfaces) {
                size = surfaces.get(surface);
            }
            if (size == null) {
                return false;
            }
            value[0] = attribute == EGL_WIDTH ? size[0] : attribute == EGL_HEIGHT ? size[1] : 0;
            return true;
        }

        @Override
        public boolean eglReleaseThread() {
            currentContext.remove();
            currentSurface.remove();
            return true;
        }

        @Override
        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            synchronized (surfaces) {
                return surfaces.containsKey(surface);
            }
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }

        @Override
        public boolean eglWaitGL() {
            return true;
        }

        @Override
        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }
    }
}
