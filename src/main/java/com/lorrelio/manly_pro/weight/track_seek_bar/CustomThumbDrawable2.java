/*
 * Draws a pill-shaped thumb of fixed 52dp by 30dp size centred in its bounds. It first fills a
 * rounded rectangle in normalColor, or pressedColor while pressed, then outlines the same shape in
 * strokeColor with the same paint. Colours come from app resources, with literal fallbacks if a
 * lookup throws. Construction loads a bitmap through AppContext.getBitmap2; default bounds are set
 * only when that bitmap is non-null.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;

class CustomThumbDrawable2 extends Drawable {
    private int pressedColor;
    private int normalColor ;
    private int strokeColor ;
    private Bitmap bitmap ;
    private int bitmapResId ;
    /**
     * Pixel sizes computed once per instance. The intrinsic size pairs them crosswise: intrinsic
     * width is the 52dp value and intrinsic height the 30dp value.
     */
    private final int width  =  DensityUtils.dpToPx(30);
    private final int height  =  DensityUtils.dpToPx(52) ;

    private Paint fillPaint;
    private Paint strokePaint;
    private ColorFilter colorFilter;
    private RectF rect = new RectF();

    public CustomThumbDrawable2() {
        try {
            pressedColor = AppContext.getColor2(R.color.seek_bar_text_selected) ;
            normalColor = AppContext.getColor2(R.color.bg_white) ;
            strokeColor = AppContext.getColor2(R.color.seek_bar_text_selected) ;
        }catch (Exception e){
            pressedColor = 0xff198cff ;
            normalColor = Color.WHITE ;
            strokeColor = 0xff198cff ;
        }
        initPaint();

    }


    @Override
    public boolean isStateful() {
        return true;
    }

    private void initPaint() {

        // The fill paint is always created. Bounds and the stroke paint are set only when
        // getBitmap2 returns a bitmap. A null result only writes a log line.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeWidth(DensityUtils.dpToPx(2));
        fillPaint.setAntiAlias(true);
        bitmap = AppContext.getBitmap2(bitmapResId) ;
        if (bitmap == null){
            Log.i("CustomThumbDrawable2", "---log---CustomThumbDrawable2 bitmap null>");

        }else {
            setBounds(0, 0, width, height);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStrokeWidth(DensityUtils.dpToPx(4));
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }

    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

    }

    @Override
    public int getIntrinsicWidth() {
        return height;
    }

    @Override
    public int getIntrinsicHeight() {
        return width;
    }

    @Override
    public void draw(Canvas canvas) {

        fillPaint.setColor(normalColor);
        int[] states = getState();
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                fillPaint.setColor(pressedColor);
            }
        }
        int width = getBounds().width();
        int height = getBounds().height();
        int cx = width / 2;
        int cy = height / 2;
        int radius = (int)((width > height ? cy : cx) - fillPaint.getStrokeWidth() / 2);
        fillPaint.setStyle(Paint.Style.FILL);
        // The fill pass is always drawn without a filter, so an outside colour filter affects only
        // the outline.
        fillPaint.setColorFilter(null);

        // The rect is the intrinsic size centred on the bounds centre, inset by half the 2dp
        // stroke so the outline stays inside. For example, bounds 0..52dp wide give left = 26 - 26
        // + 1 = 1dp and right = 26 + 26 - 1 = 51dp.
        rect.left = getBounds().left + cx - getIntrinsicWidth() / 2.0f + fillPaint.getStrokeWidth() / 2;
        rect.top =  getBounds().top + cy - getIntrinsicHeight() / 2.0f + fillPaint.getStrokeWidth() / 2 ;
        rect.right =cx + getBounds().left + getIntrinsicWidth() / 2.0f - fillPaint.getStrokeWidth() / 2;
        rect.bottom =  getBounds().top + cy + getIntrinsicHeight() / 2.0f - fillPaint.getStrokeWidth() / 2;
        // Corner radius is half the intrinsic width, 26dp; the outline below uses the same rect
        // and radius so both passes line up.
        canvas.drawRoundRect(rect, getIntrinsicWidth() / 2.0f, getIntrinsicWidth() / 2.0f, fillPaint);

        // 画边框
        fillPaint.setStyle(Paint.Style.STROKE);

        // This reuses the fill paint, so colour, style and filter must be reset at the start of
        // the next draw, which the opening lines do.
        fillPaint.setColor(strokeColor);
        // The filter is set here but not cleared; the null set before the fill pass resets it on
        // every draw.
        if (colorFilter != null) {
            fillPaint.setColorFilter(colorFilter);
        }
        canvas.drawRoundRect(rect, getIntrinsicWidth() / 2.0f, getIntrinsicWidth() / 2.0f, fillPaint);

    }

    @Override
    public void setAlpha(int i) {
        fillPaint.setAlpha(i);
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
