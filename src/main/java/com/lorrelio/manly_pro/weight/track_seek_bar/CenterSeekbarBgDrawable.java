/*
 * Draws the full background track as one horizontal line through the vertical centre of the
 * bounds. The line is inset at each end by TrackSeekBar.thumbRadius and uses a round-capped 4dp
 * stroke in a single colour.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorrelio.manly_pro.utils.DensityUtils;

class CenterSeekbarBgDrawable extends Drawable {
  private Paint paint;

  public CenterSeekbarBgDrawable() {
    // This colour is used when no colour is given; TrackSeekBar always passes its own colour
    // through the other constructor.
    this(0x26000000);
  }

  public CenterSeekbarBgDrawable(int color) {
    paint = new Paint();
    paint.setStrokeWidth(DensityUtils.dpToPx(4));
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(color);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Integer division means an odd height puts the line half a pixel above the true centre.
    int cy = bounds.top + bounds.height()/2;
    // 两边各空出一个thumb的半径
    int xStart = bounds.left + TrackSeekBar.thumbRadius;
    int xEnd = bounds.right - TrackSeekBar.thumbRadius;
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
    // Height is one thumb diameter, so the round caps and the progress drawable's start dot fit
    // inside.
    return TrackSeekBar.thumbRadius * 2;
  }
}
