/*
 * Draws one bitmap, looked up by its integer id, as the background of a render frame when the
 * event runs on the GL queue. glDuel builds a texture from the bitmap, copies it through the
 * render's copy pass, then releases it at once. Only the id is written to a Parcel or kept by
 * newCopy, so the render must be given again with setFreedomRender before glDuel runs.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.BitmapFrameTexture;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

public class BgSetEvent implements Parcelable,GlQueneEvent {
    private int mBmpId;
    /**
     * Not written to the Parcel and not set by the id-only constructors, so rebuilt or copied
     * events hold null here until setFreedomRender.
     */
    private transient FreedomRender mFreedomRender;
    private transient BitmapFrameTexture mBitmapFrameTexture;
    private Bitmap mBitmap;
    public BgSetEvent(int mBmpId,FreedomRender freedomRender) {
        this.mBmpId = mBmpId;
        mFreedomRender = freedomRender;
    }
    public BgSetEvent(int bmpId){
        this.mBmpId = bmpId;
    }

    @Override
    public void restore() {

    }

    public int getBmpId() {
        return mBmpId;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    /**
     * The texture is built lazily from a held bitmap, or else from the render's bitmap source for
     * mBmpId. It is drawn into the frame's framebuffer over the frame's own viewport.
     */
    public void glDuel(DoubleFrameBuffer renderFrame, float[] textureCoords) {
        if (mBitmapFrameTexture == null) {
            Bitmap b;
            if (mBitmap != null) {
                b = mBitmap;
                // Cleared after one use, so a later call reads the bitmap source again.
                mBitmap = null;
            } else {
                b = getFreedomRender().getBitmapSource().getBitmap(mBmpId);
            }
            mBitmapFrameTexture = BitmapFrameTexture.newInstance(b, getFreedomRender().getCopyPass(), false, false);
        }
        if (mBitmapFrameTexture.needInit()) {
            mBitmapFrameTexture.glInit();
        }

        getFreedomRender().getCopyPass().draw(renderFrame.getRenderTexture().getFrameBufferId(), mBitmapFrameTexture.getTextureId(), renderFrame.getRenderTexture().getViewPort(), MyGl.createFloatBuffer(MyGl.fullScreenVertices),MyGl.createFloatBuffer(textureCoords));
        // Released and nulled after every draw, so no GL texture outlives the call and the next
        // call rebuilds it.
        mBitmapFrameTexture.glRelease();
        mBitmapFrameTexture = null;
    }

    @Override
    public void glDuel(DoubleFrameBuffer renderFrame) {
        // MyGl.standardTexCoords maps the whole bitmap onto the full-screen quad.
        glDuel(renderFrame, MyGl.standardTexCoords);
    }

    @Override
    public GlQueneEvent newCopy() {
        // Copies only the id; the render and any texture stay behind.
        return new BgSetEvent(mBmpId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBmpId);
    }

    protected BgSetEvent(Parcel in) {
        mBmpId = in.readInt();
    }

    public static final Creator<BgSetEvent> CREATOR = new Creator<BgSetEvent>() {
        @Override
        public BgSetEvent createFromParcel(Parcel source) {return new BgSetEvent(source);}

        @Override
        public BgSetEvent[] newArray(int size) {return new BgSetEvent[size];}
    };

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        // Exposes no undo stack, unlike BrushEvent, which returns its path stack here.
        return null;
    }
}
