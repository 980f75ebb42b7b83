/*
 * Draws a round color swatch inside the view's padded area: a solid or diagonal-gradient disc plus
 * a ring that changes with the selected state. setColor or setColors pick the fill and the white
 * flag. onSizeChanged derives the padded size and radius and rebuilds the gradient from them.
 * onDraw paints the disc, then the ring. The paints are created lazily by their getters and shared
 * across these steps.
 */
package com.lorrelio.manly_pro.weight;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;

@SuppressWarnings("unused")
public class ColorCircleViewPlus extends View {

    private Paint fillPaint;
    private Paint boardPaint;
    private Paint tempPaint;
    private Paint edgePaint;
    private LinearGradient gradient;

    private int startColor;
    private int endColor;

    /**
     * Content size without padding, and half the smaller side; all zero until onSizeChanged runs.
     */
    private float width, height, radius;

    private final int ringInset = 4;

    /**
     * True only for a solid Color.WHITE fill; drawFill then puts a grey outline under the disc.
     */
    private boolean isWhite = false;

    public ColorCircleViewPlus(Context context) {
        super(context);
    }

    public ColorCircleViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorCircleViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorCircleViewPlus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Paint getPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.WHITE);
        }
        return fillPaint;
    }

    /**
     * Its color and width are reset on every drawBoard call, because that method reuses this one
     * paint for both the blue ring and the white ring.
     */
    private Paint getBoardPaint() {
        if (boardPaint == null) {
            boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boardPaint.setStyle(Paint.Style.STROKE);
            boardPaint.setStrokeWidth(DensityUtils.dpToPx(3));
            boardPaint.setColor(AppContext.getResources2().getColor(R.color.color_0089ff));
        }
        return boardPaint;
    }

    private Paint getTempPaint() {
        if (tempPaint == null) {
            tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempPaint.setStyle(Paint.Style.FILL);
            tempPaint.setColor(AppContext.getColor2(R.color.color_0089ff));
        }
        return tempPaint;
    }

    private Paint getEdgePaint() {
        if (edgePaint == null) {
            edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            edgePaint.setStyle(Paint.Style.STROKE);
            edgePaint.setStrokeWidth(1);
            edgePaint.setColor(0xffaeaeae);
        }
        return edgePaint;
    }

    public void setColor(int color) {
        startColor = color;
        endColor = color;
        if (color == Color.WHITE) {
            isWhite = true;
        } else {
            isWhite = false;
        }
        getPaint().setColor(color);
        // Clears a gradient left by an earlier setColors call, since a shader takes precedence
        // over the paint color.
        getPaint().setShader(null);
        invalidate();
    }

    public void setColors(int startColor, int endColor) {
        // Equal colors go through setColor, so a white pair still gets the outline and no gradient
        // is built.
        if (startColor == endColor) {
            setColor(startColor);
        } else {
            this.startColor = startColor;
            this.endColor = endColor;
            isWhite = false;
            updateGradient();
            getPaint().setShader(gradient);
            invalidate();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selection only changes how drawBoard paints, so a redraw is requested.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 100x80 view with 10px padding on every side gives width 80, height 60 and
        // radius 30.
        width = getWidth() - getPaddingLeft() - getPaddingRight();
        height = getHeight() - getPaddingTop() - getPaddingBottom();
        radius = Math.min(width, height) / 2f;
        getPaint().setStrokeWidth(radius * 15 / 40);
        getTempPaint().setStrokeWidth(radius * 15 / 40);
        // The endpoints depend on width and height, so a gradient that setColors built before
        // layout, with every endpoint at 0, is replaced here with one sized to the view.
        updateGradient();
        if (gradient != null) {
            getPaint().setShader(gradient);
            invalidate();
        }
    }

    private void updateGradient() {
        if (startColor == endColor) {
            gradient = null;
        } else {
            float centerX = width / 2f;
            float centerY = height / 2f;
            // Endpoints lie on the top-left to bottom-right diagonal at center times (1 -
            // 1/sqrt(2)) and (1 + 1/sqrt(2)). For an 80x80 box the gradient runs from (11.7, 11.7)
            // to (68.3, 68.3), where that diagonal meets the radius-40 circle.
            float x0 = centerX * (float) (1 - 1 / Math.sqrt(2));
            float y0 = centerY * (float) (1 - 1 / Math.sqrt(2));
            float x1 = centerX * (float) (1 + 1 / Math.sqrt(2));
            float y1 = centerY * (float) (1 + 1 / Math.sqrt(2));
            gradient = new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = canvas.getSaveCount();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getRight() - getLeft() - getPaddingRight(), getBottom() - getTop() - getPaddingBottom());
        // Shifts the origin to the content box, which is the frame the padding-free width, height
        // and gradient were computed in.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        drawFill(canvas);
        drawBoard(canvas);
        canvas.restoreToCount(count);
    }

    private void drawFill(Canvas canvas) {
        if (canvas != null ) {
            // The white fill, at the same radius - 4 px, covers the inner half of the 1px grey
            // stroke and leaves a thin outline.
            if (isWhite) {
                canvas.drawCircle(width / 2f, height / 2f, radius - 4, getEdgePaint());
                canvas.drawCircle(width / 2f, height / 2f, radius - 4, getPaint());
            } else {
                getPaint().setStyle(Paint.Style.FILL);
                canvas.drawCircle(width / 2f, height / 2f, radius - 4, getPaint());
            }
        }
    }

    private void drawBoard(Canvas canvas) {
        if (canvas != null) {
            if (isSelected()) {
                /*蓝色圈*/
                getBoardPaint().setColor(AppContext.getResources2().getColor(R.color.color_0089ff));
                getBoardPaint().setStrokeWidth(DensityUtils.dpToPx(3));
                // A stroke is centered on its path, so this 3dp ring has its outer edge exactly on
                // the radius. At 2px per dp and radius 30, it spans 24 to 30px.
                canvas.drawCircle(width / 2f, height / 2f, radius - DensityUtils.dpToPx(1.5f), getBoardPaint());
                /*白色圈*/
                getBoardPaint().setColor(AppContext.getResources2().getColor(R.color.bg_white));
                getBoardPaint().setStrokeWidth(DensityUtils.dpToPx(1.5f));
                // This ring spans 2.75dp to 4.25dp inside the edge, so it is drawn over the inner
                // rim of the blue ring and the rim of the fill.
                canvas.drawCircle(width / 2f, height / 2f, radius - DensityUtils.dpToPx(3.5f), getBoardPaint());
            } else {
                getBoardPaint().setColor(AppContext.getResources2().getColor(R.color.bg_white));
                getBoardPaint().setStrokeWidth(DensityUtils.dpToPx(1.5f));
                // Unselected, only a thin white ring is drawn, on the same radius - 4 px circle as
                // the fill.
                canvas.drawCircle(width / 2f, height / 2f, radius - 4, getBoardPaint());
            }
        }
    }
}
