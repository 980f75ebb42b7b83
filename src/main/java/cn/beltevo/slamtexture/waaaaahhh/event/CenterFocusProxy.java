/*
 * Draws a focus effect that keeps a circle sharp and blurs the rest. The circle is given by a
 * centre point and a point on its edge, and the blur by a strength mK. The public constructor and
 * the point setters convert screen points through the ViewTransform into normalized coordinates
 * with Y flipped. When glDuel runs, it copies the frame, blurs it with strength mK, and has the
 * edge pass mix the sharp and blurred textures around the circle. Parcel writing and reading keep
 * the order centre, edge point, strength.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.render.MyGl;

import java.util.Arrays;

public class CenterFocusProxy implements GlQueneEvent {

    /**
     * Centre and edge point are stored already normalized; getters return these arrays themselves,
     * not copies.
     */
    private float[] mCenterPoint;
    private float[] mRadiusPoint;
    private float mK;
    private ViewTransform mHelper;


    private FreedomRender mFreedomRender;

    @Override
    public FreedomRender getFreedomRender() {
        return mFreedomRender;
    }

    @Override
    public void setFreedomRender(FreedomRender freedomRender) {
        this.mFreedomRender = freedomRender;
    }

    @Deprecated
    public float getK() {
        return mK;
    }

    /**
     * Maps progress t to a blur strength by passing the bounds .01 and .4 with t to MyGl.lerp.
     */
    public void setProgress(float t) {
        mK = MyGl.lerp(.01f, .4f, t);
    }

    private CenterFocusProxy() {

    }

    /**
     * The helper is kept because the point setters need it; only this constructor assigns it.
     */
    public CenterFocusProxy(final FreedomRender render, float t, float[] centerPoint, float[] radiusPoint, ViewTransform helper) {
        mFreedomRender = render;
        setProgress(t);
        mHelper = helper;
        mCenterPoint = helper.toNormalizedFlipY(centerPoint);
        mRadiusPoint = helper.toNormalizedFlipY(radiusPoint);
    }

    public float[] getCenterPoint() {
        return mCenterPoint;
    }

    public float[] getRadiusPoint() {
        return mRadiusPoint;
    }

    public void setCenterPoint(float[] centerPoint) {
        mCenterPoint = mHelper.toNormalizedFlipY(centerPoint);
    }

    public void setRadiusPoint(float[] radiusPoint) {
        mRadiusPoint = mHelper.toNormalizedFlipY(radiusPoint);
    }

    public void setK(float k) {
        mK = k;
    }

    @Override
    public GlQueneEvent newCopy() {
        // Clones both point arrays so the copy and this event never share them; render and helper
        // are left unset on the copy.
        CenterFocusProxy proxy = new CenterFocusProxy();
        proxy.setK(getK());
        // points are already normalized, so they are copied as they are
        proxy.mCenterPoint = mCenterPoint.clone();
        proxy.mRadiusPoint = mRadiusPoint.clone();
        return proxy;
    }

    @Override
    public void restore() {

    }

    @Override
    public String toString() {
        return "CenterFocusProxy{" +
                "mCenterPoint=" + Arrays.toString(mCenterPoint) +
                ", mRadiusPoint=" + Arrays.toString(mRadiusPoint) +
                ", mK=" + mK +
                '}';
    }

    @Override
    public UndoRedoBase getRedoUndoAnnouncer() {
        // This event has no undo/redo model to announce.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.mCenterPoint);
        dest.writeFloatArray(this.mRadiusPoint);
        dest.writeFloat(this.mK);
    }

    public static final Creator<CenterFocusProxy> CREATOR = new Creator<CenterFocusProxy>() {
        @Override
        public CenterFocusProxy createFromParcel(Parcel in) {
            return new CenterFocusProxy(in);
        }

        @Override
        public CenterFocusProxy[] newArray(int size) {
            return new CenterFocusProxy[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them; render and helper are not
     * restored.
     */
    protected CenterFocusProxy(Parcel in) {
        this.mCenterPoint = in.createFloatArray();
        this.mRadiusPoint = in.createFloatArray();
        this.mK = in.readFloat();
    }

    /**
     * Reused on every frame to avoid allocation; glDuel is synchronized, so two glDuel calls on
     * one instance never fill it at once.
     */
    private final transient float[] tempScale = new float[2];

    @Override
    public synchronized void glDuel(DoubleFrameBuffer frameBuffer) {
        final float k = getK();
        // The blur below takes the render texture after this copy pass has drawn, so the copy must
        // come first.
        frameBuffer.draw(getFreedomRender().getCopyPass());
        final float[] tempScale = this.tempScale;
        // Scales the shorter side so the circle stays round: a 1920x1080 buffer gives [1, 0.5625],
        // and 1080x1920 gives [0.5625, 1]. A square buffer takes the else branch and gives [1, 1].
        if (frameBuffer.getWidth() > frameBuffer.getHeight()) {
            tempScale[0] = 1;
            tempScale[1] = frameBuffer.getHeight() / (float) frameBuffer.getWidth();
        } else {
            tempScale[0] = frameBuffer.getWidth() / (float) frameBuffer.getHeight();
            tempScale[1] = 1;
        }
        getFreedomRender().applyBlur(k, frameBuffer.getRenderTexture().getTextureId());
        getFreedomRender().getEdgePass().draw(
                frameBuffer.getRenderTexture().getFrameBufferId(),
                frameBuffer.getTextureId(),
                getFreedomRender().getBlurPyramid().getTextureId(),
                frameBuffer.getRenderTexture().getViewPort(),
                getCenterPoint(), getRadiusPoint(), tempScale
        );
        frameBuffer.recycle();
    }
}
