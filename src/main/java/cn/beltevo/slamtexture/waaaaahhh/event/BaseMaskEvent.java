/*
 * Records a mask as a stack of stroke paths and queues its texture updates on the renderer through
 * postRunnable. A path's rectangles are drawn by the point pass into the stroke texture;
 * committing a path copies the preview frame, blends it with the stroke and clears the stroke.
 * Undo pops a path and replays the rest onto cleared targets, redo commits the live stroke and
 * redraws the redone path, and glDuel merges preview and live stroke into the full texture before
 * the subclass's glBlend.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class BaseMaskEvent implements Parcelable, GlQueneEvent {
    /**
     * Aliases the UndoStack's own undo stack, so parcel writes and reads see exactly the paths
     * that undo and redo work on.
     */
    protected final Stack<PathProxy> mProxies;
    private transient final UndoStack<PathProxy> mPathProxyRedoUndoProxy = new UndoStack<>(false, null);

    /**
     * Each incoming path is copied, so later edits do not reach the caller's list; the renderer
     * stays null until setFreedomRender, which addPoint, newPath, restore, undo and redo all need.
     */
    public BaseMaskEvent(List<PathProxy> proxys){
        mProxies = mPathProxyRedoUndoProxy.getUndoStack();
        mPathProxyRedoUndoProxy.getUndoStack().clear();
        for (PathProxy proxy : proxys) {
            mPathProxyRedoUndoProxy.getUndoStack().add(proxy.copy());
        }
    }

    /**
     * False from the moment restore queues its replay until that replay finishes; undo and redo
     * return null meanwhile, so no second change starts on half-rebuilt textures.
     */
    private volatile boolean mPathProxyRedoUndoProxyComplete = true;
    private transient FreedomRender mFreedomRender;

    public BaseMaskEvent(FreedomRender freedomRender) {
        mProxies = mPathProxyRedoUndoProxy.getUndoStack();
        setFreedomRender(freedomRender);
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    /**
     * Extends the top path by one rectangle between the two points and paints only that rectangle
     * into the stroke texture, so a path must have been pushed by newPath or add.
     */
    public void addPoint(final PointF pref, final PointF endPoint) {
        PathProxy path = getCurrentPath();
        final PathProxy.PathRect rect = path.addRect(pref, endPoint, renderer().getLayoutHelper());
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                renderer().getPointPass().draw(renderer().getStrokeTexture().getFrameBufferId(), renderer().getStrokeTexture().getViewPort(), rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), path.getThickness());
            }
        });
    }


    public void newPath(final int blend, final float thickness, final PointF centerSurfaceCoords, final List<PointF> preSurfaceCoords) {
        // Checked before the push below, so preview (opaque black), stroke and full textures are
        // cleared only when the stack had nothing to undo.
        if(!mPathProxyRedoUndoProxy.canUndo())
            mFreedomRender.postRunnable(new Runnable() {
                @Override
                public void run() {
                    renderer().getClearPass().draw(renderer().getPreviewFrame().getRenderTexture().getFrameBufferId(),renderer().getPreviewFrame().getRenderTexture().getViewPort(),new float[]{0,0,0,1});
                    renderer().getClearPass().draw(renderer().getStrokeTexture().getFrameBufferId(),renderer().getStrokeTexture().getViewPort(),new float[]{0,0,0,0});
                    renderer().getClearPass().draw(renderer().getFullTexture().getFrameBufferId(),renderer().getFullTexture().getViewPort(),new float[]{0,0,0,0});
                }
            });
        final PathProxy proxy = new PathProxy(blend,centerSurfaceCoords, preSurfaceCoords, thickness, mFreedomRender.getLayoutHelper());
        mPathProxyRedoUndoProxy.push(proxy);
        // Commits the previous path: preview copied to its back, blended with the stroke into the
        // preview framebuffer, stroke cleared for the new rectangles. Runnables run in posting
        // order, so for a first path this follows the clear.
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                renderer().getPreviewFrame().draw(renderer().getCopyPass());
                renderer().getPathBlendPass().draw(renderer().getPreviewFrame().getRenderTexture().getFrameBufferId(), renderer().getPreviewFrame().getTextureId(), renderer().getStrokeTexture().getTextureId(), renderer().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                renderer().getPreviewFrame().recycle();
                renderer().getClearPass().draw(renderer().getStrokeTexture().getFrameBufferId(),renderer().getStrokeTexture().getViewPort(),new float[]{0,0,0,0});
            }
        });
    }
    @Override
    public void restore() {
        mPathProxyRedoUndoProxyComplete = false;
        // Snapshot taken now, so the posted replay iterates a fixed list even if the stack changes
        // before it runs.
        final List<PathProxy> proxies = new ArrayList<>(mPathProxyRedoUndoProxy.getUndoStack());
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                renderer().getClearPass().draw(renderer().getPreviewFrame().getRenderTexture().getFrameBufferId(), renderer().getPreviewFrame().getRenderTexture().getViewPort(), new float[]{0, 0, 0, 1});
                renderer().getClearPass().draw(renderer().getStrokeTexture().getFrameBufferId(), renderer().getStrokeTexture().getViewPort(), new float[]{0, 0, 0, 0});
                renderer().getClearPass().draw(renderer().getFullTexture().getFrameBufferId(), renderer().getFullTexture().getViewPort(), new float[]{0, 0, 0, 0});
                // Each path is drawn, blended into the preview and cleared from the stroke before
                // the next, so afterwards every path, the top one included, lives in the preview
                // and the stroke is empty.
                for (PathProxy proxy : proxies) {
                    for (PathProxy.PathRect rect : proxy.getRects()) {
                        renderer().getPointPass().draw(renderer().getStrokeTexture().getFrameBufferId(), renderer().getStrokeTexture().getViewPort(), rect.getScale(), MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())), proxy.getThickness());
                    }
                    renderer().getPreviewFrame().draw(renderer().getCopyPass());
                    renderer().getPathBlendPass().draw(renderer().getPreviewFrame().getRenderTexture().getFrameBufferId(), renderer().getPreviewFrame().getTextureId(), renderer().getStrokeTexture().getTextureId(), renderer().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                    renderer().getClearPass().draw(renderer().getStrokeTexture().getFrameBufferId(), renderer().getStrokeTexture().getViewPort(), new float[]{0, 0, 0, 0});
                }
                mPathProxyRedoUndoProxyComplete = true;
            }
        });
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mPathProxyRedoUndoProxy;
    }

    /**
     * The posted work commits the current stroke into the preview, then redraws the redone path's
     * rectangles into the emptied stroke, leaving it live like a path still being drawn.
     */
    public PathProxy redo() {

        if (!mPathProxyRedoUndoProxyComplete) return null;
        PathProxy proxy = mPathProxyRedoUndoProxy.redo();
        final PathProxy target = proxy;
        mFreedomRender.postRunnable(new Runnable() {
            @Override
            public void run() {
                renderer().getPreviewFrame().draw(renderer().getCopyPass());
                renderer().getPathBlendPass().draw(renderer().getPreviewFrame().getRenderTexture().getFrameBufferId(), renderer().getPreviewFrame().getTextureId(), renderer().getStrokeTexture().getTextureId(), renderer().getPreviewFrame().getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
                renderer().getPreviewFrame().recycle();
                renderer().getClearPass().draw(renderer().getStrokeTexture().getFrameBufferId(),renderer().getStrokeTexture().getViewPort(),new float[]{0,0,0,0});
                for (PathProxy.PathRect rect : target.getRects()) {
                    renderer().getPointPass().draw(renderer().getStrokeTexture().getFrameBufferId(),renderer().getStrokeTexture().getViewPort(),rect.getScale(),MyGl.createFloatBuffer(ViewTransform.toClipSpace(rect.getVertex())),target.getThickness());
                }
            }
        });
        return proxy;
    }

    /**
     * Pops the top path, then rebuilds every texture from the remaining paths through restore.
     */
    public PathProxy undo() {

        if (!mPathProxyRedoUndoProxyComplete) return null;
        PathProxy proxy = mPathProxyRedoUndoProxy.undo();
        restore();
        return proxy;
    }

    public PathProxy getCurrentPath() {
        return mPathProxyRedoUndoProxy.peek();
    }

    private FreedomRender renderer() {
        return getFreedomRender();
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        renderer().getPathBlendPass().draw(renderer().getFullTexture().getFrameBufferId(), renderer().getPreviewFrame().getRenderTexture().getTextureId(), renderer().getStrokeTexture().getTextureId(), renderer().getFullTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
        doubleFrameBuffer.draw(renderer().getCopyPass());
        glBlend(doubleFrameBuffer);
        doubleFrameBuffer.recycle();
    }

    public abstract void glBlend(DoubleFrameBuffer doubleFrameBuffer);

    /**
     * Pushes a ready-made path without the clear and commit runnables that newPath posts.
     */
    public synchronized void add(PathProxy proxy) {
        mPathProxyRedoUndoProxy.push(proxy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<PathProxy> paths = new ArrayList<>();
        paths.addAll(mProxies);
        dest.writeList(paths);
    }

    protected BaseMaskEvent(Parcel in) {
        // Re-aliases mProxies to this instance's UndoStack and reads the paths into it, using
        // PathProxy's class loader for the elements.
        mProxies = mPathProxyRedoUndoProxy.getUndoStack();
        mProxies.clear();
        in.readList(mProxies, PathProxy.class.getClassLoader());
    }
}
