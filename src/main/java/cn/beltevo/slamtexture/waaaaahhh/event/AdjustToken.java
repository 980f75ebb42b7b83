/*
 * Carries an array of adjustment parameters as a queue event that can cross a Parcel. Every GL,
 * restore and renderer hook is empty or returns null, so the token only holds data, and
 * getCurrentParams hands out the array itself.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

public class AdjustToken implements GlQueneEvent {
    private float[] mCurrentParams;
    public AdjustToken(float[] currentParams) {
        mCurrentParams=currentParams;
    }

    public float[] getCurrentParams() {
        return mCurrentParams;
    }

    @Override
    public GlQueneEvent newCopy() {
        return new AdjustToken(mCurrentParams);
    }

    @Override
    public FreedomRender getFreedomRender() {
        return null;
    }

    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {

    }

    @Override
    public void restore() {

    }

    @Override
    public void setFreedomRender(FreedomRender mFreedomRender) {

    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.mCurrentParams);
    }

    protected AdjustToken(Parcel in) {
        this.mCurrentParams = in.createFloatArray();
    }

    public static final Parcelable.Creator<AdjustToken> CREATOR = new Parcelable.Creator<AdjustToken>() {
        @Override
        public AdjustToken createFromParcel(Parcel source) {
            return new AdjustToken(source);
        }

        @Override
        public AdjustToken[] newArray(int size) {
            return new AdjustToken[size];
        }
    };
}
