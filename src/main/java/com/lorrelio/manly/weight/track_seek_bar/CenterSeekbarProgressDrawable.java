/*
 * Draws the filled part of the track as a line from a fixed start point to the current level, plus
 * a short vertical tick at the start when that start is not at the left end. Both ends are
 * measured along the width left after trimming TrackSeekBar.trackInset from each side. The start
 * comes from the fraction given at construction and the end from the drawable level, where 10000
 * means the full width.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorrelio.manly.utils.DensityUtil;

class CenterSeekbarProgressDrawable extends Drawable {
    private float fraction;
    private Paint paint;

    @Override
    protected boolean onLevelChange(int level) {
        return super.onLevelChange(level);
    }

    public CenterSeekbarProgressDrawable(float trackStartFraction, int color) {
        this.fraction = trackStartFraction;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(DensityUtil.dp2px(4.0F));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        int centerY = rect.top + rect.height() / 2;
        int x1 = (int) (rect.left + TrackSeekBar.trackInset  + (rect.width() - TrackSeekBar.trackInset * 2) * (this.fraction));// 滑块前线的起点
        // Example: bounds left 0, width 206 and inset 3 leave 200 px; fraction 0.5 puts x1 at 103
        // and level 2500 puts x2 at 53, so the line runs leftward when the level is below the
        // start.
        int x2 = (int) ((rect.width() - TrackSeekBar.trackInset * 2) * getLevel() / 10000f + (float) (rect.left + TrackSeekBar.trackInset));// 滑块A前线的终点

        canvas.drawLine(x1, centerY, x2, centerY, paint);
        // The tick reaches 3 dp above and below the center line.
        if (fraction != 0) {
            canvas.drawLine(x1, centerY - DensityUtil.dp2px(3.0F), x1, centerY + DensityUtil.dp2px(3.0F), paint);
        }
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
        return TrackSeekBar.trackInset * 2;
    }
}
