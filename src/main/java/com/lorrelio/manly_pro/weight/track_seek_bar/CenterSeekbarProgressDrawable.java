/*
 * Draws the filled part of the track as a line from a fixed start position to the position given
 * by the drawable's level, so the fill can begin mid-track. Both positions map a 0–1 fraction onto
 * the span between the thumbRadius insets at each end. A non-zero start also gets a dot of radius
 * thumbRadius at the start point. The paint holds either one colour or a horizontal gradient.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.lorrelio.manly_pro.home.ImageSizes;
import com.lorrelio.manly_pro.utils.DensityUtils;

class CenterSeekbarProgressDrawable extends Drawable {
  private Paint paint;
  /**
   * Start position as a fraction of the usable track width; it is set only in the constructors.
   */
  private float fraction;

  @Override
  protected boolean onLevelChange(int level) {
    return super.onLevelChange(level);
  }

  public CenterSeekbarProgressDrawable(float startFraction, int color) {
    fraction = startFraction;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth(DensityUtils.dpToPx(4));
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(color);
  }
  public CenterSeekbarProgressDrawable(float startFraction, int startColor, int endColor) {
    fraction = startFraction;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth(DensityUtils.dpToPx(4));
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // The gradient runs from x=0 to the screen width in the canvas's coordinates, not across the
    // bounds, so the colour at a point depends on where the track sits.
    LinearGradient lg = new LinearGradient(0, 0, ImageSizes.getScreenWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
    paint.setShader(lg);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    int cy = bounds.top + bounds.height()/2;
    // 两边各空出一个thumb的半径
    int xStart = (int)(bounds.left + TrackSeekBar.thumbRadius + (bounds.width() - TrackSeekBar.thumbRadius*2) * fraction);
    // getLevel() is read as 0..10000. For example, width 200, thumbRadius 6 and level 5000 give
    // xEnd = left + 6 + 188 * 0.5 = left + 100. When the level falls left of the start, xEnd is
    // below xStart and the line runs leftward, so the fill grows either way from the start.
    int xEnd = (int)(bounds.left + TrackSeekBar.thumbRadius + (bounds.width() - TrackSeekBar.thumbRadius*2) * getLevel()/10000f);
    // With a zero start no dot is drawn, so the fill looks like ordinary left-anchored progress.
    if (fraction != 0)
      canvas.drawCircle(xStart, cy, TrackSeekBar.thumbRadius, paint);
    canvas.drawLine(xStart, cy, xEnd, cy, paint);
  }

  @Override
  public void setAlpha(int i) {

  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {

  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public int getIntrinsicWidth() {
    return super.getIntrinsicWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    return TrackSeekBar.thumbRadius * 2;
  }
}
