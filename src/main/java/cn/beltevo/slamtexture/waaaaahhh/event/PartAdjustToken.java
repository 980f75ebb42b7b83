/*
 * Holds eight face-adjustment parameters and applies them in one full-screen pass of the
 * renderer's face pass over a double frame buffer. glDuel first draws the buffer with the warp
 * filter, then runs the face pass from the buffer's frame-buffer texture into its render texture
 * with the parameters. It keeps no undo state, and restore does nothing.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.render.gl.FreedomRender;

public class PartAdjustToken implements Parcelable, GlQueneEvent {

    public PartAdjustToken(FreedomRender freedomRender) {
        // All eight values start at 0.5, the neutral point, so a fresh token's pass applies only
        // neutral values.
        mCurrentParams = new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, .5f};
        mFreedomRender = freedomRender;
    }

    /**
     * Returns the live array, so callers change the parameters in place and the next glDuel uses
     * them.
     */
    public float[] getCurrentParams() {
        return mCurrentParams;
    }

    // 各项调整参数，0.5 为零点
    private final float[] mCurrentParams;

    private FreedomRender mFreedomRender;

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        mFreedomRender = freedomRender;
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy shares the renderer but gets its own array, so later edits to one token don't
        // affect the other.
        PartAdjustToken copy = new PartAdjustToken(mFreedomRender);
        System.arraycopy(mCurrentParams, 0, copy.mCurrentParams, 0, copy.mCurrentParams.length);
        return copy;
    }

    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {
        doubleFrameBuffer.draw(getFreedomRender().getWarpFilter());//使用该fbo
        getFreedomRender().getFacePass().draw(doubleFrameBuffer.getRenderTexture().getFrameBufferId(),
                doubleFrameBuffer.getFrameBuffer().getTextureId(),
                mCurrentParams,
                doubleFrameBuffer.getWidth(),
                doubleFrameBuffer.getHeight(),
                doubleFrameBuffer.getRenderTexture().getViewPort(),
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(MyGl.standardTexCoords));
    }

    @Override
    public void restore() {

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the parameters are written; a token made by CREATOR has no renderer until
     * setFreedomRender is called.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.mCurrentParams);
    }

    protected PartAdjustToken(Parcel in) {
        this.mCurrentParams = in.createFloatArray();
    }

    public static final Creator<PartAdjustToken> CREATOR = new Creator<PartAdjustToken>() {
        @Override
        public PartAdjustToken createFromParcel(Parcel source) {
            return new PartAdjustToken(source);
        }

        @Override
        public PartAdjustToken[] newArray(int size) {
            return new PartAdjustToken[size];
        }
    };
}
