/*
 * Runs one GL thread that draws Renderers onto TextureView surfaces. TextureSurface takes the
 * view's SurfaceTexture callbacks on the UI thread and builds the matching EGL window surface
 * later, on this thread. run sleeps until a surface is added or quit is called, makes an EglCore,
 * and loops in renderFrames. When renderFrames returns true (stopped) the surfaces and the core
 * are released and the thread ends; when it returns false (no surfaces) run goes back to waiting.
 * Frames are kept at least 14 ms apart, and redrawPending together with lock decides when the loop
 * sleeps or wakes.
 */
package cn.beltevo.slamtexture.render;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

import cn.beltevo.slamtexture.waaaaahhh.egl.EglCore;
import cn.beltevo.slamtexture.waaaaahhh.egl.EglSurface;
import cn.beltevo.slamtexture.waaaaahhh.gl.Renderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL10;

public class RenderThread extends Thread {

    public static class TextureSurface implements TextureView.SurfaceTextureListener {
        private int width;
        private int height;
        private EglSurface eglSurface;
        private Renderer renderer;
        private SurfaceTexture texture;
        /**
         * surface is the latest one handed over by the view; texture is the one the current EGL
         * surface is built on. createEglSurface brings them into line on the render thread.
         */
        private SurfaceTexture surface;

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public void createEglSurface(EglCore eglCore) {
            // When the view has handed over a different SurfaceTexture, or none, the old EGL
            // surface is dropped. If the new one is null, no EGL surface exists until a new one
            // arrives.
            if(this.surface != this.texture) {
                if(this.eglSurface != null) {
                    this.eglSurface.release();
                    this.eglSurface = null;
                }

                this.texture = this.surface;
            }

            if(this.eglSurface == null && this.texture != null) {
                this.eglSurface = new EglSurface(eglCore, this.texture);
            }

        }

        public void release() {
            if(this.eglSurface != null) {
                this.eglSurface.release();
                this.eglSurface = null;
            }

            // keepSurfaceTexture is static, so this choice is shared by every surface.
            if(!RenderThread.keepSurfaceTexture && this.texture != null) {
                this.texture.release();
                this.texture = null;
            }

        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            this.width = width;
            this.height = height;
            this.surface = surface;
            if(this.renderer != null) {
                this.renderer.setSurfaceSize(width, height);
                this.renderer.invalidate();
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            this.width = width;
            this.height = height;
            this.surface = surface;
            if(this.renderer != null) {
                this.renderer.setSurfaceSize(width, height);
                this.renderer.invalidate();
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            this.surface = null;
            if(RenderThread.keepSurfaceTexture) {
                Log.i("hhhhgltexture", "Allowing TextureView to release SurfaceTexture");
            } else {
                this.texture = null;
            }

            if(this.renderer != null) {
                this.renderer.invalidate();
            }

            // TextureView releases the SurfaceTexture itself when this returns true; when it
            // returns false, releasing it falls to the listener.
            return RenderThread.keepSurfaceTexture;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    public RenderThread() {
        super("TextureViewGL Renderer");
    }

    /**
     * The flag is set before the wake-up, so the woken loop sees the request.
     */
    public void requestRender() {
        this.redrawPending = true;
        this.notifyLoop();
    }

    /**
     * The contains check keeps a surface from being added twice. Adding a surface also asks for a
     * frame so it gets drawn.
     */
    public void addSurface(TextureSurface s) {
        if(!this.surfaces.contains(s)) {
            this.surfaces.add(s);
            this.requestRender();
        }

    }

    /**
     * Wakes whichever wait is blocking, the one in run or the one in renderFrames.
     */
    private void notifyLoop() {
        if(this.surfaces != null) {
            synchronized(this.lock) {
                this.lock.notify();
            }
        }

    }

    @Override
    public void run() {
        while(true) {
            synchronized(this.lock) {
                // An interrupt here is rethrown unchecked and ends the thread.
                while(!this.stopped && this.surfaces.size() == 0) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                if(this.stopped) {
                    break;
                }
            }

            // The core is made once and kept when renderFrames returns false, until the thread
            // exits.
            if(this.eglCore == null) {
                this.eglCore = new EglCore(EGL10.EGL_NO_CONTEXT, 2);
            }

            if(!this.renderFrames()) {
                continue;
            }

            // Surfaces are released before the core they were made with.
            for(TextureSurface s : this.surfaces) {
                s.release();
            }

            this.eglCore.release();
            this.eglCore = null;
            break;
        }

        Log.d("hhhhgltexture", "Renderer thread exiting");
    }

    private boolean renderFrames() {
        while(true) {
            log.log("\n start"+(this.redrawPending || this.paused));
            if(this.stopped) {
                return true;
            }

            if(this.surfaces.isEmpty()) {
                return false;
            }

            long now = SystemClock.elapsedRealtime();
            // 为true时本轮结束后等待下一次唤醒
            boolean waitAfterPass;
            // A request is taken when the pass starts, so one made during the pass is still there
            // at the wait below and the thread does not sleep through it.
            boolean requested;
            synchronized(this.lock) {
                requested = this.redrawPending;
                this.redrawPending = false;
            }
            // waitAfterPass true means the thread waits after this pass. While paused it stays
            // false, so frames keep coming every 14 ms.
            if(!requested && !this.paused) {
                waitAfterPass = true;
            } else {
                waitAfterPass = !this.paused;
                // Pacing: if the last frame was at 1000 ms and now is 1005 ms, the thread sleeps 9
                // ms. now is read again afterwards, even if the sleep is interrupted.
                if(now < this.lastFrameTime + 14L) {
                    try {
                        log.log("sleep"+(this.lastFrameTime + 14L - now));
                        Thread.sleep(this.lastFrameTime + 14L - now);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        now = SystemClock.elapsedRealtime();
                    }
                }

                this.lastFrameTime = now;

                for(TextureSurface s : this.surfaces) {
                    s.createEglSurface(this.eglCore);
                    EglSurface eglSurface = s.eglSurface;
                    if(eglSurface == null) {
                        log.log("eglsurface is null");
                        continue;
                    }

                    Renderer r = s.renderer;
                    SurfaceTexture surface = s.texture;
                    eglSurface.getWidth();
                    eglSurface.getHeight();
                    synchronized(this.lock) {
                        if(surface == null) {
                            log.log("surfacetexture is null");
                            continue;
                        }
                    }

                    try {
                        eglSurface.makeCurrent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.redrawPending = true;
                        waitAfterPass = false;
                        continue;
                    }

                    log.log("confirm surface");
                    MyGl.checkGlError("prepare");
                    if(r != null) {
                        log.log("confirm render");
                        MyGl.checkGlError("prepare");

                        // prepare runs on every pass, but draw runs only when the renderer is
                        // dirty or rendering is paused.
                        r.prepare();
                        if(!s.renderer.isDirty() && !this.paused) {
                            log.log("confirm lock");
                        } else {
                            // The viewport is reset only when the EGL surface size differs from
                            // the renderer's viewport, for example after a rotation.
                            boolean viewPortReset = eglSurface.getWidth() != r.getViewportWidth()
                                    || eglSurface.getHeight() != r.getViewportHeight();
                            if(viewPortReset) {
                                r.setViewport(eglSurface.getWidth(), eglSurface.getHeight());

                            }
                            MyGl.checkGlError("prepare");
                            log.log("confirm before draw");
                            r.draw();
                            log.log("confirm draw");
                            MyGl.checkGlError("prepare");
                            eglSurface.swapBuffers();
                            log.log("confirm swap");
                            // After a drawn frame one more pass is forced. That pass finds a
                            // renderer that is no longer dirty, draws nothing and then waits.
                            this.redrawPending = true;
                            waitAfterPass = false;
                        }
                        log.log("confirm end");
                    }
                }
            }

            if(waitAfterPass) {
                // Waits only when nothing was requested (nor quit) since the pass started.
                synchronized(this.lock) {
                    try {
                        if(!this.redrawPending && !this.stopped) {
                            this.lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Skips the lastFrameTime update below; on this path it was already set before
                    // the frames were drawn.
                    continue;
                }
            }
            this.lastFrameTime = now;
        }
    }

    /**
     * Setting the flag under the lock and notifying wakes a sleeping loop. renderFrames then
     * returns true and run releases everything and exits.
     */
    public void quit() {
        synchronized(this.lock) {
            this.stopped = true;
            this.lock.notify();
        }
    }

    private EglCore eglCore;

    private Object lock = new Object();
    private static volatile boolean keepSurfaceTexture = true;
    private boolean stopped;
    /**
     * Starts true, so the first pass that finds a surface takes a request.
     */
    private boolean redrawPending = true;
    private boolean paused = false;
    /**
     * Time of the last frame start, used for the 14 ms spacing.
     */
    private long lastFrameTime = 0L;
    // Views add their surfaces from the main thread while this thread walks the list.
    private List<TextureSurface> surfaces = new CopyOnWriteArrayList<>();
    private static DebugLog log = new DebugLog("---------frameh-------");

}
