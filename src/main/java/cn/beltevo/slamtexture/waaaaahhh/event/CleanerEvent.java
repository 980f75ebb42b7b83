/*
 * Removes marked regions from a photo by running native inpainting (PedestrianDet.test) over a
 * list of ESInpaintNode on background threads, then shows the result on the GL thread. doCleaner
 * pushes each node list onto an UndoStack and starts a worker thread. restore and redo move
 * through that stack and re-run the cleaning on the kept source bitmap. Each worker result goes
 * through setBitmapIfLatest and setBitmap into the volatile bitmap. glDuel then turns that bitmap
 * into a texture and draws it full screen. mRequestId makes sure that only the newest request's
 * result reaches the screen.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcel;
import android.util.Log;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoStack;

import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.dmodule.PedestrianDet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CleanerEvent implements GlQueneEvent {

    private FreedomRender mFreedomRender;
    private File path;

    public CleanerEvent(FreedomRender freedomRender, File path) {
        mFreedomRender = freedomRender;
        this.path = path;
    }

    /**
     * Source image, copied from the first bitmap passed to doCleaner; later calls never replace
     * it. restore and redo need it set first.
     */
    private Bitmap bmp;

    @Override
    public GlQueneEvent newCopy() {
        return new CleanerEvent(getFreedomRender(), path);
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }


    /**
     * Hand-off slot from worker threads to the GL thread; volatile so glDuel sees the newest
     * result.
     */
    private volatile Bitmap bitmap;
    private BitmapFrameTexture mBitmapFrameTexture;
    /**
     * Each request takes the next id. A result is applied only if its id is still the latest. For
     * example, if doCleaner takes id 1 and redo takes id 2, a late result for id 1 is dropped.
     */
    private final AtomicInteger mRequestId = new AtomicInteger();

    @Override
    public void glDuel(DoubleFrameBuffer frameBuffer) {
        // A new pending bitmap makes the current texture stale, so its GL resource is released
        // before it is rebuilt.
        if (bitmap != null && mBitmapFrameTexture != null) {
            if (mBitmapFrameTexture.getTextureId() != -1) {
                mBitmapFrameTexture.glRelease();
            }
            mBitmapFrameTexture = null;
        }
        if (mBitmapFrameTexture == null) {
            // With no texture and nothing pending yet, nothing is drawn this frame.
            if (bitmap == null) return;
            mBitmapFrameTexture = BitmapFrameTexture.newInstance(bitmap, mFreedomRender.getCopyPass(), false, true);
            // Cleared once uploaded, so later frames reuse the texture until another result
            // arrives.
            bitmap = null;
        }
        if (mBitmapFrameTexture.needInit()) {
            mBitmapFrameTexture.glInit();
        }
        mFreedomRender.getCopyPass().draw(
                frameBuffer.getRenderTexture().getFrameBufferId(),
                mBitmapFrameTexture.getTextureId(),
                frameBuffer.getRenderTexture().getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords)
        );
    }

    @Override
    public void restore() {
        Log.e("msc", "bmp.id = " + bmp.toString());
        // Steps the history back, then re-cleans the source with the node list now on top of the
        // stack.
        mRedoUndoProxy.undo();
        List<ESInpaintNode> nodes = mRedoUndoProxy.peek();
        final int id = mRequestId.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result from a worker thread is applied only if no newer request has started.
                Bitmap cleaned = cleanerNative(nodes, bmp);
                setBitmapIfLatest(id, cleaned);
            }
        }).start();
    }

    private final UndoStack<List<ESInpaintNode>> mRedoUndoProxy = new UndoStack<>(false, null);

    protected CleanerEvent(Parcel in) {
        // Restores only the node list written by writeToParcel; render, path and the history are
        // not restored.
        in.readList(list, ESInpaintNode.class.getClassLoader());
    }

    public synchronized void redo() {
        Log.e("msc", "bmp.id = " + bmp.toString());
        List<ESInpaintNode> current = mRedoUndoProxy.peek();
        // Re-cleans the source with the node list that redo returns.
        List<ESInpaintNode> nodes = mRedoUndoProxy.redo();
        final int id = mRequestId.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap cleaned = cleanerNative(nodes, bmp);
                setBitmapIfLatest(id, cleaned);
            }
        }).start();
    }


    /**
     * Returns the nodes last given to doCleaner, not the list restored from the history.
     */
    public synchronized List<ESInpaintNode> undo() {
        restore();
        return list;
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return mRedoUndoProxy;
    }

    public void setBitmap(Bitmap bitmap) {
        // Called from worker threads. glDuel releases the old texture and rebuilds it from this
        // bitmap.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        getFreedomRender().requestRender();
    }

    /**
     * Synchronized so that the id check and the store happen together under the instance lock.
     */
    private synchronized void setBitmapIfLatest(int id, Bitmap bitmap) {
        if (id == mRequestId.get()) {
            setBitmap(bitmap);
        }
    }

    private final List<ESInpaintNode> list = new ArrayList<>();

    public void doCleaner(final List<ESInpaintNode> nodes, final Bitmap bmp, final CleanCallback callback) {
        list.clear();
        // list keeps the last nodes for getNodeList and for parceling, while a separate copy goes
        // onto the history so later clears don't change it.
        list.addAll(nodes);
        if (this.bmp == null) {
            this.bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        Log.e("msc", "bmp.id = " + this.bmp.toString());
        List<ESInpaintNode> copy = new ArrayList<>();
        copy.addAll(nodes);
        mRedoUndoProxy.push(copy);
        callback.onStart();
        final int id = mRequestId.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This pass uses the bitmap passed in this call, while restore and redo use the
                // stored source.
                Bitmap cleaned = cleanerNative(nodes, bmp);
                Log.e("msc", "test.id = " + cleaned.toString());
                setBitmapIfLatest(id, cleaned);
                // onStart runs on the calling thread; onFinish runs on the worker thread after the
                // result is handed on.
                callback.onFinish();
            }
        }).start();
    }

    public Bitmap cleanerNative(List<ESInpaintNode> list, Bitmap bitmap) {
        // A null or empty node list returns the input bitmap unchanged. Otherwise the nodes are
        // applied to a mutable ARGB_8888 copy, and the result of PedestrianDet.test is returned.
        if (list != null && list.size() > 0) {
            ESInpaintNode[] esInpaintNodes = new ESInpaintNode[list.size()];
            Bitmap mutableCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            PedestrianDet pedestrianDet = new PedestrianDet();
            bitmap = pedestrianDet.test(mutableCopy, list.toArray(esInpaintNodes));
        }
        return bitmap;
    }


    public void clearNode() {
        list.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    public static final Creator<CleanerEvent> CREATOR = new Creator<CleanerEvent>() {
        @Override
        public CleanerEvent createFromParcel(Parcel in) {
            return new CleanerEvent(in);
        }

        @Override
        public CleanerEvent[] newArray(int size) {
            return new CleanerEvent[size];
        }
    };

    public List<ESInpaintNode> getNodeList(Bitmap bmp) {
        List<ESInpaintNode> scaledNodes = new ArrayList<>();
        for (ESInpaintNode node : list) {
            Log.e("msc", bmp.getWidth() + "  " + bmp.getHeight() + "  " + node.getBitmapWidth() + "  " + node.getBitmapHeight());
            // Rescales each node from its own bitmap size to bmp, flipping Y, and changes the
            // nodes in place. For example, (100, 50) on a 200x100 bitmap moved onto 400x300
            // becomes (200, 150). The radius is scaled by the width ratio only, so 10 becomes 20.
            node.setPoint(new PointF(bmp.getWidth() * (node.getPointFX() / node.getBitmapWidth()), bmp.getHeight() * (1 - (node.getPointFY() / node.getBitmapHeight()))));
            Log.e("msc", node.getRadio() + " ---> ");
            node.setRadio(node.getRadio() * ((float)bmp.getWidth() / node.getBitmapWidth()));
            Log.e("msc", node.getRadio() + "  ");
            scaledNodes.add(node);
        }
        return scaledNodes;
    }

    public interface CleanCallback {
        void onStart();

        void onFinish();
    }

    /**
     * Brackets one stroke of a tool: begin() before it, end() after it.
     */
    public interface Transaction {
        void begin();

        void end();
    }
}
