/*
 * Holds a rotation angle and a clip rectangle as a queue event and hands them to a reusable
 * ViewTransform. The event draws nothing on the GL thread and has no renderer. Its two values
 * round-trip through a Parcel.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

import java.util.Arrays;

public class RCToken implements GlQueneEvent {

    private float afterDegree;
    private float[] afterRect;

    private transient ViewTransform mXYHelper;
    /**
     * Creates the transform once, then overwrites its view size, clip rectangle and angle on every
     * call, so it always reflects the current values.
     */
    public ViewTransform getXYHelper(int checkWidth, int checkHeight) {
        if (mXYHelper == null) {
            mXYHelper = new ViewTransform();
        }
        mXYHelper.setViewSize(new float[] {checkWidth, checkHeight});
        mXYHelper.setClipRect(afterRect);
        mXYHelper.setDegree(afterDegree);
        return mXYHelper;
    }

    @Override
    public String toString() {
        return "RCToken{" +
                ", afterDegree=" + afterDegree +
                ", afterRect=" + Arrays.toString(afterRect) +
                '}';
    }

    public float getAfterDegree() {
        return afterDegree;
    }

    public void setAfterDegree(final float afterDegree) {
        this.afterDegree = afterDegree;
    }

    public float[] getAfterRect() {
        return afterRect;
    }

    public void setAfterRect(final float[] afterRect) {
        this.afterRect = afterRect;
    }

    public RCToken(final float afterDegree, final float[] afterRect) {
        this.afterDegree = afterDegree;
        this.afterRect = afterRect;
    }

    @Override
    public GlQueneEvent newCopy() {
        // The copy shares the same afterRect array object.
        return new RCToken(this.afterDegree, this.afterRect);
    }

    @Override
    public FreedomRender getFreedomRender() {
        return null;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {

    }

    @Override
    public void glDuel(DoubleFrameBuffer doubleFrameBuffer) {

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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match RCToken(Parcel): angle first, then the rectangle.
        dest.writeFloat(this.afterDegree);
        dest.writeFloatArray(this.afterRect);
    }

    protected RCToken(Parcel in) {
        this.afterDegree = in.readFloat();
        this.afterRect = in.createFloatArray();
    }

    public static final Parcelable.Creator<RCToken> CREATOR = new Parcelable.Creator<RCToken>() {
        @Override
        public RCToken createFromParcel(Parcel source) {
            return new RCToken(source);
        }

        @Override
        public RCToken[] newArray(int size) {
            return new RCToken[size];
        }
    };
}
