/*
 * Records the rendered screen as a PNG, together with the view state at that moment (size,
 * rotation, clip rectangle and adjust parameters) and the events merged into it. glCreateSaveEvent
 * runs on the GL thread. It copies the events under a lock on the list, clears their undo
 * listeners, reads the screen's pixels and hands the bitmap to the image loader. glDuel redraws
 * that snapshot: it uses a live texture if there is one, or uploads a cached bitmap, or else loads
 * the file in the background and reposts itself to the render thread. Every path ends by releasing
 * the texture and bitmap cache. Parcelling carries the files and state, but not the bitmap,
 * texture, render or listener.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.entity.Texture;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SaveEvent implements GlQueneEvent {
    private transient FreedomRender mFreedomRender;
    /**
     * Bitmap and texture are a short-lived cache that glClearCache empties after each glDuel.
     */
    private transient Bitmap mBitmap;
    private transient Texture mTexture;

    private List<GlQueneEvent> mMergedEvents = new ArrayList<>();
    private File mScreenFile;
    private File mSavedFile;
    private float mDegree;
    private float[] mClipRect;
    /**
     * These hold the pixel size of the screen frame at capture time, and they are what
     * restoreGlobal applies as the view size.
     */
    private float mWidth;
    private float mHeight;
    private float[] mAdjustParams;

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Both arrays are cloned so later changes by the caller do not alter the saved state, but the
     * events list is kept as passed.
     */
    public SaveEvent(List<GlQueneEvent> events, File screenFile, File savedFile, float[] adjustParams, float degree, float[] clipRect) {
        mMergedEvents = events;
        mScreenFile = screenFile;
        mSavedFile = savedFile;
        mAdjustParams = adjustParams.clone();
        mDegree = degree;
        mClipRect = clipRect.clone();
    }

    /**
     * @return null
     */
    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    public float[] getAdjustParams() {
        return mAdjustParams;
    }

    public float getDegree() {
        return mDegree;
    }

    public float[] getClipRect() {
        return mClipRect;
    }

    public File getSavedFile() {
        return mSavedFile;
    }

    public File getScreenFile() {
        return mScreenFile;
    }


    public static SaveEvent glCreateSaveEvent(FreedomRender freedomRender, List<GlQueneEvent> transformEvents, FrameTexture screen, File saveDirectory) {
        List<GlQueneEvent> pool = new LinkedList<>();
        // Copying under the list's lock gives the pool a consistent view; each event that has an
        // undo announcer has its listener cleared.
        synchronized (transformEvents) {
            for (GlQueneEvent glQueneEvent : transformEvents) {
                pool.add(glQueneEvent);
                if (glQueneEvent.getRedoUndoAnnouncer() != null) {
                    glQueneEvent.getRedoUndoAnnouncer().setListener(null);
                }
            }
        }
        SaveEvent saveEvent = null;
        // For an empty event list the method returns null and writes no file.
        if (pool.size() != 0) {
            Bitmap bitmap = glGetBmp(screen);
            File fileScreen = new File(saveDirectory, System.currentTimeMillis() % 10000000 + "@screen@" + Math.round(Math.random() * 100) + ".png");
            File fileSaved = new File(saveDirectory, System.currentTimeMillis() % 10000000 + "@saved@" + Math.round(Math.random() * 100) + ".png");
            ViewTransform helper = freedomRender.getLayoutHelper();
            saveEvent = new SaveEvent(pool, fileScreen, fileSaved, freedomRender.getAdjustParams(), freedomRender.getLayoutHelper().getDegree(), new float[]{helper.getClipRect().left, helper.getClipRect().top, helper.getClipRect().right, helper.getClipRect().bottom});
            saveEvent.mFreedomRender = freedomRender;
            // Set after construction, so the constructor leaves width and height at 0.
            saveEvent.mWidth = screen.getWidth();
            saveEvent.mHeight = screen.getHeight();
            saveEvent.getFreedomRender().getImageLoader().saveBitmap(bitmap, fileScreen);
        }
        return saveEvent;

    }

    private static Bitmap glGetBmp(FrameTexture screenFrame) {//在gl线程中立即读出像素数据
        // One int per RGBA pixel. The sizes are rounded the same way in the buffer, the read and
        // the bitmap, so all three agree.
        IntBuffer buf = IntBuffer.allocate(Math.round(screenFrame.getWidth()) * Math.round(screenFrame.getHeight()));
        // Binds the screen's framebuffer so glReadPixels reads from it; a current GL context is
        // needed.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, screenFrame.getFrameBufferId());
        GLES20.glReadPixels(0, 0, Math.round(screenFrame.getWidth()), Math.round(screenFrame.getHeight()),
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(Math.round(screenFrame.getWidth()), Math.round(screenFrame.getHeight()), Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        return bmp;

    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void glDuel(final DoubleFrameBuffer frameBuffer) {
        // Three cases in order: reuse a live texture, upload a cached bitmap once and drop it, or
        // load the PNG in the background.
        if (mTexture != null && mTexture.getTextureId() != -1) {
            glRestoreTexture(frameBuffer.getRenderTexture());
        } else if (mBitmap != null) {
            BitmapFrameTexture texture = BitmapFrameTexture.newInstance(mBitmap, getFreedomRender().getCopyPass(), false, true);
            mTexture = texture;
            texture.glInit();
            mBitmap = null;
            glRestoreTexture(frameBuffer.getRenderTexture());
        } else {
            loadResource(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The redraw is reposted only when the message's what is -1; otherwise nothing
                    // is drawn.
                    if (msg.what == -1) {
                        getFreedomRender().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                glDuel(frameBuffer);
                            }
                        });
                    }
                    return false;
                }
            });
        }
        // This runs on every path, so the texture is released after drawing and the next glDuel
        // loads it again.
        glClearCache();
    }

    public void glClearCache() {
        if (mTexture != null && mTexture.getTextureId() != -1) {
            mTexture.glRelease();
        }
        mTexture = null;
        mBitmap = null;
    }

    @WorkerThread
    public void loadResource(final Handler.Callback callback) {
        // No load starts while a live texture or a cached bitmap exists.
        if ((mTexture == null || mTexture.getTextureId() == -1) && mBitmap == null) {
            getFreedomRender().getImageLoader().loadBitmap(mScreenFile, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    // The bitmap is stored before the callback runs, so the reposted glDuel takes
                    // the bitmap branch.
                    mBitmap = msg.obj == null ? null : (Bitmap) msg.obj;
                    callback.handleMessage(msg);
                    return false;
                }
            });

        }
    }

    /**
     * 恢复保存时的全局状态
     */
    public void restoreGlobal() {
        // The saved view size goes in first, then degree, adjust parameters and clip rectangle.
        getFreedomRender().getLayoutHelper().setViewSize(new float[]{getWidth(), getHeight()});
        getFreedomRender().getLayoutHelper().setDegree(mDegree);
        getFreedomRender().setAdjustParams(mAdjustParams);

        getFreedomRender().getLayoutHelper().setClipRect(mClipRect);

    }


    private void glRestoreTexture(final FrameTexture output) {
        // The global state is restored before the snapshot is drawn onto the output as a
        // full-screen quad.
        restoreGlobal();
        getFreedomRender().getCopyPass().draw(output.getFrameBufferId(), mTexture.getTextureId(),
                output.getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords));
        // The listener fires only after setViewSizeChanged; the flag is not cleared here, so later
        // restores notify again.
        if (mViewSizeChangedListener != null && isViewSizeChanged) {
            mViewSizeChangedListener.onViewSizeChanged(getFreedomRender().getLayoutHelper().getViewRatio());
        }
    }


    @Override
    public GlQueneEvent newCopy() {
        // Width and height are set after construction; the copy has no render.
        SaveEvent copy = new SaveEvent(mMergedEvents, mScreenFile, mSavedFile, mAdjustParams, mDegree, mClipRect);
        copy.mWidth = mWidth;
        copy.mHeight = mHeight;
        return copy;
    }

    /**
     * Nothing to do here, since this event has no undo state.
     */
    @Override
    public void restore() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeList(mMergedEvents);
        dest.writeSerializable(mScreenFile);
        dest.writeSerializable(mSavedFile);
        dest.writeFloatArray(mAdjustParams);
        dest.writeFloat(mDegree);
        dest.writeFloatArray(mClipRect);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
    }

    /**
     * Neither field is parcelled, so a restored or copied event has no listener and the flag is
     * false.
     */
    private ViewSizeListener mViewSizeChangedListener;
    private boolean isViewSizeChanged;

    public void setViewSizeChanged() {
        isViewSizeChanged = true;
    }

    public void setViewSizeChangedListener(ViewSizeListener listener) {
        mViewSizeChangedListener = listener;
    }

    protected SaveEvent(Parcel in) {
        // Reads in the same order writeToParcel writes; the transient fields stay null until set.
        mMergedEvents = in.readArrayList(GlQueneEvent.class.getClassLoader());
        mScreenFile = (File) in.readSerializable();
        mSavedFile = (File) in.readSerializable();
        mAdjustParams = in.createFloatArray();
        mDegree = in.readFloat();
        mClipRect = in.createFloatArray();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    public static final Parcelable.Creator<SaveEvent> CREATOR = new Parcelable.Creator<SaveEvent>() {
        @Override
        public SaveEvent createFromParcel(Parcel in) {
            return new SaveEvent(in);
        }

        @Override
        public SaveEvent[] newArray(int size) {
            return new SaveEvent[size];
        }
    };

    public interface ViewSizeListener {
        void onViewSizeChanged(float ratio);
    }
}
