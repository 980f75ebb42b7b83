/*
 * A transparent TextureView that owns its RenderThread. It starts the thread when attached and
 * quits it when detached, and builds a fresh thread on the next attach because a Java Thread
 * cannot be started twice. setMyGlRender installs a Renderer on the view's surface listener and
 * points it at the current thread; a thread rebuilt later is handed to that same renderer.
 */
package cn.beltevo.slamtexture.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.beltevo.slamtexture.waaaaahhh.render.Renderer;

public class WaaaTextureView extends TextureView {
    private RenderThread glThread;
    private RenderThread.TextureSurface surfaceListener;
    private boolean initialized = false;
    /**
     * Set on detach and cleared on the next attach; it tells onAttachedToWindow to replace the
     * thread that was quit.
     */
    private boolean threadQuit = false;
    private Renderer renderer;

    public WaaaTextureView(Context context) {
        super(context);
        initView();
    }

    public WaaaTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WaaaTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WaaaTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        if (!initialized) {
            initialized = true;
            surfaceListener = new RenderThread.TextureSurface();
            glThread = new RenderThread();
            setSurfaceTextureListener(surfaceListener);
            setOpaque(false);
        }
    }

    /**
     * Returns the current thread. After a detach and re-attach this is a different object from the
     * one returned before.
     */
    public RenderThread getGLTextureThread() {
        return glThread;
    }

    /**
     * The renderer is kept so that a replacement thread can be handed to it in onAttachedToWindow.
     */
    public void setMyGlRender(Renderer render) {
        renderer = render;
        surfaceListener.setRenderer(render);
        render.setRenderThread(glThread);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The surface is added before the thread starts. The thread is created in initView, and
        // created again here if it was quit on an earlier detach.
        if (threadQuit) {
            threadQuit = false;
            glThread = new RenderThread();
            if (renderer != null) {
                renderer.setRenderThread(glThread);
            }
        }
        glThread.addSurface(surfaceListener);
        // Only a thread in the NEW state is started; calling start on a thread that is running or
        // has finished throws IllegalThreadStateException.
        if (glThread.getState() == Thread.State.NEW) {
            glThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The thread is quit on every detach, and the flag makes the next attach build a new one.
        glThread.quit();
        threadQuit = true;
    }
}
