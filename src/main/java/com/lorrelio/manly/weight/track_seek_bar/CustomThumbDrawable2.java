/*
 * Draws a thumb as a filled rounded rectangle followed by an outline of the same shape, with the
 * fill switching from the normal to the pressed color while the state includes state_pressed. The
 * constructor reads the colors and then calls initResources, which sets the bounds and creates the
 * paint only after ViewInflater.getBitmap returns a non-null bitmap. Both draw and setAlpha use
 * that paint. The intrinsic sizes come back swapped against the field names: width is 52 dp and
 * height 30 dp.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.DensityUtil;

class CustomThumbDrawable2 extends Drawable {

    private final int thumbWidth = DensityUtil.dp2px(30.0F);
    private final int thumbHeight = DensityUtil.dp2px(52.0F);
    private int resId;
    private Bitmap bitmap;
    private int normalColor;
    private int pressedColor;
    private int strokeColor;
    private RectF thumbRect = new RectF();
    private Paint paint;
    private Paint strokePaint;


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Same color lookup and fallback as CustomThumbDrawable's no-argument constructor.
     */
    public CustomThumbDrawable2() {
        try {
            this.pressedColor = ViewInflater.getColor(R.color.seek_bar_text_selected);
            this.normalColor = ViewInflater.getColor(R.color.bg_white);
            this.strokeColor = ViewInflater.getColor(R.color.seek_bar_text_selected);
        } catch (Exception ex) {
            pressedColor = 0xff198cff;
            normalColor = 0xffffffff;
            strokeColor = 0x0ff198cf;
        }
        initResources();
    }

    /**
     * Returns early with only a log line when no bitmap is found, leaving paint unset.
     */
    private void initResources() {
        bitmap = ViewInflater.getBitmap(resId);
        if (bitmap == null) {
            Log.i("CustomThumbDrawable2", "---log---CustomThumbDrawable2 bitmap null>");
            return;
        }
        setBounds(0, 0, thumbWidth, thumbHeight);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(DensityUtil.dp2px(2.0F));
        paint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DensityUtil.dp2px(4.0F));
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public int getIntrinsicWidth() {
        return thumbHeight;
    }

    @Override
    public int getIntrinsicHeight() {
        return thumbWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(normalColor);
        for (int state : getState()) {
            if (state == android.R.attr.state_pressed) {
                paint.setColor(pressedColor);
            }
        }
        int width = getBounds().width();
        int height = getBounds().height();
        int centerX = width / 2;
        int centerY = height / 2;
        int radius = (int) ((width > height ? centerY : centerX) - paint.getStrokeWidth() / 2);
        paint.setStyle(Paint.Style.FILL);
        // The fill is drawn with no filter; the stored filter is applied only to the outline.
        paint.setColorFilter(null);
        // Example at density 1 with bounds 0,0 to 30,52: centerX 15, centerY 26, intrinsic width
        // 52, height 30 and stroke 2 give thumbRect left -10, top 12, right 40, bottom 40, with
        // corner radius 26.
        thumbRect.left = getBounds().left + centerX - getIntrinsicWidth() / 2.0f + paint.getStrokeWidth() / 2;
        thumbRect.top = centerY - getIntrinsicHeight() / 2.0f + paint.getStrokeWidth() / 2;
        thumbRect.right = centerX + getBounds().left + getIntrinsicWidth() / 2.0f - paint.getStrokeWidth() / 2;
        thumbRect.bottom = centerY + getIntrinsicHeight() / 2.0f - paint.getStrokeWidth() / 2;
        canvas.drawRoundRect(thumbRect, getIntrinsicWidth() / 2.0f, getIntrinsicWidth() / 2.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        // Because the filter was cleared before the fill, a null stored filter leaves the outline
        // unfiltered too.
        if (colorFilter != null) {
            paint.setColorFilter(colorFilter);
        }
        canvas.drawRoundRect(thumbRect, getIntrinsicWidth() / 2.0f, getIntrinsicWidth() / 2.0f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    private ColorFilter colorFilter;

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
