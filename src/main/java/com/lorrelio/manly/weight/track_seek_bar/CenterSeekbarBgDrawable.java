/*
 * Draws the unfilled track of the seek bar: one horizontal, round-capped 4 dp line across the
 * vertical middle of its bounds, stopping TrackSeekBar.trackInset short of each end. TrackSeekBar
 * places it as the bottom layer under CenterSeekbarProgressDrawable.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorrelio.manly.utils.DensityUtil;

class CenterSeekbarBgDrawable extends Drawable {
    private Paint paint;

    public CenterSeekbarBgDrawable() {
        // Same value as TrackSeekBar's defaultBackgroundColor.
        this(0x26000000);
    }

    public CenterSeekbarBgDrawable(int bgColor) {
        paint = new Paint();
        paint.setStrokeWidth(DensityUtil.dp2px(4.0F));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(bgColor);

        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // The line sits at the vertical center, so with bounds top 0 and height 6 it is drawn at y
        // 3.
        int centerY = rect.top + rect.height() / 2;
        canvas.drawLine(rect.left + TrackSeekBar.trackInset, centerY, rect.right - TrackSeekBar.trackInset, centerY, paint);
    }

    @Override
    public void setAlpha(int alpha) {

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
        // Twice the inset, so 6 dp of height for the 3 dp inset.
        return TrackSeekBar.trackInset * 2;
    }
}
