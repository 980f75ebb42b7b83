/*
 * Draws the seek bar thumb as a bitmap resource stretched into a rectangle centered horizontally
 * on the bounds, sized from the 32 by 52 dp intrinsic size less the 2 dp stroke width. The bitmap
 * is decoded on the first draw call and kept for later draws. Each draw sets the paint color to
 * the pressed color while the state list holds state_pressed, and to the normal color otherwise.
 * It also applies the color filter last passed to setColorFilter.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.DensityUtil;

class CustomThumbDrawable extends Drawable {

    private int normalColor;
    private int pressedColor;
    private int outlineColor;
    private RectF thumbRect = new RectF();
    private Paint paint;
    private Bitmap bitmap;


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the view pass its drawable state, which draw scans for
        // state_pressed.
        return true;
    }

    /**
     * Reads all three colors from resources; if any lookup throws, all three are set to fixed
     * fallback values.
     */
    public CustomThumbDrawable() {
        try {
            this.pressedColor = ViewInflater.getColor(R.color.seek_bar_text_selected);
            this.normalColor = ViewInflater.getColor(R.color.bg_white);
            this.outlineColor = ViewInflater.getColor(R.color.seek_bar_text_selected);
        } catch (Exception ex) {
            pressedColor = 0xff198cff;
            normalColor = 0xffffffff;
            outlineColor = 0x0ff198cf;
        }
        initPaint();
    }

    /**
     * The pressed color comes from resources with the same fallback; the two arguments become the
     * normal and outline colors.
     */
    public CustomThumbDrawable(@ColorInt int color, @ColorInt int color3) {
        try {
            this.pressedColor = ViewInflater.getColor(R.color.seek_bar_text_selected);
        } catch (Exception ex) {
            pressedColor = 0xff198cff;
        }
        this.normalColor = color;
        this.outlineColor = color3;
        initPaint();
    }

    /**
     * Arguments map in order to the normal, pressed and outline colors; TrackSeekBar's theme 0
     * passes fill, border and shadow colors here.
     */
    public CustomThumbDrawable(@ColorInt int backgroundColor, @ColorInt int outlineColor1, @ColorInt int outlineColor2) {
        this.normalColor = backgroundColor;
        this.pressedColor = outlineColor1;
        this.outlineColor = outlineColor2;
        initPaint();
    }

    /**
     * Gives the drawable default 32 by 52 dp bounds and a 2 dp stroke width, which draw uses only
     * to shrink the target rectangle.
     */
    private void initPaint() {
        setBounds(0, 0, DensityUtil.dp2px(32.0F), DensityUtil.dp2px(52.0F));
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(DensityUtil.dp2px(2.0F));
        paint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicWidth() {
        return DensityUtil.dp2px(32.0F);
    }

    @Override
    public int getIntrinsicHeight() {
        return DensityUtil.dp2px(52.0F);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(ViewInflater.getResources(), R.drawable.edit_lagananniu);
        }
        Rect reactSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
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
        paint.setColorFilter(colorFilter);
        // Example at density 1 with bounds 100,0 to 132,52: centerX 16, centerY 26 and stroke 2
        // give thumbRect left 101, top 1, right 131, bottom 51. The top and bottom use centerY
        // alone, without getBounds().top.
        thumbRect.left = getBounds().left + centerX - getIntrinsicWidth() / 2.0f + paint.getStrokeWidth() / 2;
        thumbRect.top = centerY - getIntrinsicHeight() / 2.0f + paint.getStrokeWidth() / 2;
        thumbRect.right = centerX + getBounds().left + getIntrinsicWidth() / 2.0f - paint.getStrokeWidth() / 2;
        thumbRect.bottom = centerY + getIntrinsicHeight() / 2.0f - paint.getStrokeWidth() / 2;
        canvas.drawBitmap(bitmap, reactSrc, thumbRect, paint);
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
