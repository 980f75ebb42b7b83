/*
 * Draws the seek bar thumb as a filled pill: a rounded rectangle whose corner radius is half its
 * width, 14dp by 32dp by default. It is coloured normalColor, or pressedColor while the state set
 * contains state_pressed. Alpha and a colour filter set from outside are stored in fields and
 * applied on every draw.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;

class CustomThumbDrawable extends Drawable {
  @ColorInt
  private int pressedColor = AppContext.getColor2(R.color.maincollage_text_selected);
  @ColorInt
  private int normalColor = AppContext.getColor2(R.color.white);
  @ColorInt
  private int accentColor = AppContext.getColor2(R.color.maincollage_text_selected);
  private Paint paint;
  private ColorFilter colorFilter;
  private int alpha = 255;

  public CustomThumbDrawable() {
    initPaint();
  }

  public CustomThumbDrawable(@ColorInt int normalColor, @ColorInt int accentColor) {
    this.normalColor = normalColor;
    this.accentColor = accentColor;
    initPaint();

  }
  public CustomThumbDrawable(@ColorInt int normalColor, @ColorInt int pressedColor, @ColorInt int accentColor) {
    this.normalColor = normalColor;
    this.pressedColor = pressedColor;
    this.accentColor = accentColor;
    initPaint();

  }

  @Override
  public boolean isStateful() {
    // Returning true makes the host pass its state set, which draw reads for state_pressed.
    return true;
  }

  private void initPaint(){
    // Sets a 14x32dp size before the host lays the drawable out.
    setBounds(0, 0, DensityUtils.dpToPx(14), DensityUtils.dpToPx(32));
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStrokeWidth(DensityUtils.dpToPx(2));
    paint.setAntiAlias(true);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);

  }

  @Override
  public int getIntrinsicWidth() {
    return DensityUtils.dpToPx(14);
  }

  @Override
  public int getIntrinsicHeight() {
    return DensityUtils.dpToPx(32);
  }

  @Override
  public void draw(Canvas canvas) {
    paint.setColor(normalColor);
    int[] states = getState();
    for (int state : states) {
      if (state == android.R.attr.state_pressed) {
        paint.setColor(pressedColor);
      }
    }
    // Scales the colour's own alpha by the stored alpha. For example, a colour alpha of 255 with
    // setAlpha(128) gives 255 * 128 / 255 = 128. setColor runs first on every draw, so the scaling
    // does not compound from frame to frame.
    paint.setAlpha(paint.getAlpha() * alpha / 255);
    int width = getBounds().width();
    int height = getBounds().height();
    int cx = width/2;
    int cy = height/2;
    int radius = (int)((width > height ? cy : cx) - paint.getStrokeWidth()/2);
    paint.setStyle(Paint.Style.FILL);
    paint.setColorFilter(colorFilter);
    // Corner radii are half the bounds width, so with the default 14dp width the ends are 7dp
    // semicircles.
    canvas.drawRoundRect(new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom), (getBounds().right - getBounds().left) / 2, (getBounds().right - getBounds().left) / 2, paint);
  }

  @Override
  public void setAlpha(int i) {
    alpha = i;
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
