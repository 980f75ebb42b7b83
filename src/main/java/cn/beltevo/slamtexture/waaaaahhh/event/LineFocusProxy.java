/*
 * Holds a line-focus effect: three points converted to normalized, y-flipped coordinates by the
 * ViewTransform, plus a blur strength mK derived from a progress value. glDuel blurs the
 * destination at that strength and draws the focus pass from the copied frame and the blur
 * pyramid, correcting for aspect ratio. It keeps no undo history and restore does nothing, since
 * each glDuel recomputes the whole effect from these fields.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.os.Parcel;

import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;

public class LineFocusProxy implements GlQueneEvent {
  /**
   * Transient, so Java deserialization, which skips field initializers for this class, leaves it
   * null; glDuel falls back to a new array in that case.
   */
  private final transient float[] tempScale = new float[2];
  private float[] mFirstPoint;
  private float[] mSecondPoint;
  private float[] mRadiusPoint;
  private float mK;
  private ViewTransform mHelper;
  private FreedomRender mFreedomRender;

  @Deprecated public float getK() {
    return mK;
  }

  public void setProgress(float progress) {
    // Interpolates mK between .01 and .4 by progress; with a linear lerp, a progress of 0.5 gives
    // 0.205.
    this.mK = MyGl.lerp(.01f, .4f, progress);
  }

  /**
   * Setters need mHelper, which only the public constructor sets; copies and parceled instances
   * have none.
   */
  public void setFirstPoint(float[] firstPoint) {
    mFirstPoint = mHelper.toNormalizedFlipY(firstPoint);
  }

  public void setSecondPoint(float[] secondPoint) {
    mSecondPoint = mHelper.toNormalizedFlipY(secondPoint);
  }

  public void setRadiusPoint(float[] radiusPoint) {
    mRadiusPoint = mHelper.toNormalizedFlipY(radiusPoint);
  }

  private LineFocusProxy() {
  }

  public LineFocusProxy(FreedomRender freedomRender, float k, float[] firstPoint,
      float[] secondPoint, float[] radiusPoint, ViewTransform helper) {
    mFreedomRender = freedomRender;
    setProgress(k);
    this.mHelper = helper;
    mFirstPoint = helper.toNormalizedFlipY(firstPoint);
    mSecondPoint = helper.toNormalizedFlipY(secondPoint);
    mRadiusPoint = helper.toNormalizedFlipY(radiusPoint);
  }

  public float[] getFirstPoint() {
    return mFirstPoint;
  }

  public float[] getSecondPoint() {
    return mSecondPoint;
  }

  public float[] getRadiusPoint() {
    return mRadiusPoint;
  }

  @Override public UndoRedoBase getRedoUndoAnnouncer() {
    return null;
  }

  /**
   * Carries mK and cloned point arrays, so the copy is independent, but not the render or the
   * helper; setFreedomRender is needed before glDuel.
   */
  @Override public GlQueneEvent newCopy() {
    LineFocusProxy lineFocusProxy = new LineFocusProxy();
    lineFocusProxy.mK = getK();
    lineFocusProxy.mFirstPoint = mFirstPoint.clone();
    lineFocusProxy.mSecondPoint = mSecondPoint.clone();
    lineFocusProxy.mRadiusPoint = mRadiusPoint.clone();
    return lineFocusProxy;
  }

  @Override public FreedomRender getFreedomRender() {
    return mFreedomRender;
  }

  @Override public void setFreedomRender(FreedomRender freedomRender) {
    mFreedomRender = freedomRender;
  }

  protected LineFocusProxy(Parcel in) {
    this.mFirstPoint = in.createFloatArray();
    this.mSecondPoint = in.createFloatArray();
    this.mRadiusPoint = in.createFloatArray();
    mK = in.readFloat();
  }

  @Override public void glDuel(DoubleFrameBuffer dest) {
    final float k = getK();

    // Copied to the back before the draw reads dest.getTextureId(); recycle closes the pair afterwards.
    dest.draw(getFreedomRender().getCopyPass());
    float[] scale = this.tempScale != null ? this.tempScale : new float[2];

    // Scales the shorter axis down: 1920x1080 gives (1, 0.5625), 1080x1920 gives (0.5625, 1), and
    // a square falls to the else branch as (1, 1).
    if (dest.getWidth() > dest.getHeight()) {
      scale[0] = 1;
      scale[1] = (float) dest.getHeight() / dest.getWidth();
    } else {
      scale[0] = (float) dest.getWidth() / dest.getHeight();
      scale[1] = 1;
    }

    // Blurs from the render texture at strength k before the focus pass overwrites that texture's
    // framebuffer; the pass takes the copy made above as its sharp input.
    getFreedomRender().applyBlur(k, dest.getRenderTexture().getTextureId());
    getFreedomRender().getLineFocusPass()
        .drawFrame(dest.getRenderTexture().getFrameBufferId(), dest.getTextureId(),
            getFreedomRender().getBlurPyramid().getTextureId(),
            dest.getRenderTexture().getViewPort(), getFirstPoint(), getSecondPoint(),
            getRadiusPoint(), scale);
    dest.recycle();
  }

  @Override public void restore() {

  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The order must match the Parcel constructor: the three point arrays, then mK.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloatArray(this.mFirstPoint);
    dest.writeFloatArray(this.mSecondPoint);
    dest.writeFloatArray(this.mRadiusPoint);
    dest.writeFloat(mK);
  }

  public static final Creator<LineFocusProxy> CREATOR = new Creator<LineFocusProxy>() {
    @Override public LineFocusProxy createFromParcel(Parcel source) {
      return new LineFocusProxy(source);
    }

    @Override public LineFocusProxy[] newArray(int size) {
      return new LineFocusProxy[size];
    }
  };
}
