/*
 * A transparent TextureView that draws through a render thread it does not own. setFreedomRender
 * wraps the given FreedomRender in a PreviewRender, installs it on the view's surface listener and
 * asks for a frame. Attaching to a window registers that listener with the FreedomRender's render
 * thread. setFreedomRender therefore has to be called before requestRender and before the view is
 * attached, since both use the fields it sets.
 */
package cn.beltevo.slamtexture.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.render.gl.PreviewRender;

public class PerviewTextureView extends TextureView {
    private RenderThread.TextureSurface surfaceListener;
    private PreviewRender previewRender;
    private FreedomRender render;
    private boolean initialized = false;

    public PerviewTextureView(Context context) {
        super(context);
        initView();
    }

    public PerviewTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PerviewTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PerviewTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Every constructor calls this method; the flag keeps the listener from being created
        // twice.
        if (!initialized) {
            initialized = true;
            surfaceListener = new RenderThread.TextureSurface();
            setSurfaceTextureListener(surfaceListener);
            // The view is not opaque, so pixels the renderer leaves transparent show whatever lies
            // behind the view.
            setOpaque(false);
        }

    }

    public PreviewRender getPreviewRender() {
        return previewRender;
    }

    public void setFreedomRender(FreedomRender render) {
        this.render = render;
        // Each call builds a new PreviewRender, which replaces the previous one on the listener.
        previewRender = new PreviewRender(render);
        surfaceListener.setRenderer(previewRender);
        requestRender();
    }

    public void requestRender() {
        previewRender.requestRender();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        render.getRenderThread().addSurface(surfaceListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
