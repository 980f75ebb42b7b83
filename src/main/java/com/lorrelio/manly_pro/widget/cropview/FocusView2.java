/*
 * Draws a circle for type 1, and two full-width horizontal lines for any other type. Each move
 * adds the finger's change since the previous event, as a fraction of the view, to the centre,
 * then redraws and passes the listener the shape's current points and size. Touch moves only the
 * centre; the radius and band half-height never change here. The points are recomputed from the
 * current view size on each call, so before layout they are all zero.
 */
package com.lorrelio.manly_pro.widget.cropview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles of the focus (blur) tool over the picture. Type 1 is a circle (centre and a point on
 * its edge), type 2 a band between two lines (a point on each line and the band's centre).
 * Positions are kept in fractions of the view and handed out in view pixels (the engine's focus
 * effects map view pixels); dragging moves the shape and reports it.
 */
public class FocusView2 extends View {

    public interface FocusListener {
        void onFocusMoved(int type, float maxR, float[]... points);
    }

    /**
     * 1 selects the circle; onDraw and onTouchEvent treat every other value as the band.
     */
    private int currentType = 1;
    private final float[] center = {0.5f, 0.5f};
    /**
     * A fraction of the view width. onDraw scales it by the width alone, so the circle stays
     * round.
     */
    private float radius = 0.25f;
    /**
     * Half the gap between the two lines, as a fraction of the view height.
     */
    private float bandHalf = 0.1f;
    private FocusListener listener;
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FocusView2(Context context) {
        this(context, null);
    }

    public FocusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    public void setCurrentType(int type) {
        this.currentType = type;
        invalidate();
    }

    public void setOnFocusChangeListener(FocusListener listener) {
        this.listener = listener;
    }

    public List<float[]> getCurrentCirclePosition() {
        List<float[]> list = new ArrayList<>();
        list.add(new float[]{center[0] * getWidth(), center[1] * getHeight()});
        // The edge point to the right of the centre: with centre 0.5, radius 0.25 and a 1000 px
        // wide view, x is 750.
        list.add(new float[]{(center[0] + radius) * getWidth(), center[1] * getHeight()});
        return list;
    }

    public List<float[]> getCurrentLinePosition() {
        List<float[]> list = new ArrayList<>();
        // Three points on the vertical through the centre, in this order: upper line, lower line,
        // centre.
        list.add(new float[]{center[0] * getWidth(), (center[1] - bandHalf) * getHeight()});
        list.add(new float[]{center[0] * getWidth(), (center[1] + bandHalf) * getHeight()});
        list.add(new float[]{center[0] * getWidth(), center[1] * getHeight()});
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (currentType == 1) {
            canvas.drawCircle(center[0] * w, center[1] * h, radius * w, paint);
        } else {
            canvas.drawLine(0, (center[1] - bandHalf) * h, w, (center[1] - bandHalf) * h, paint);
            canvas.drawLine(0, (center[1] + bandHalf) * h, w, (center[1] + bandHalf) * h, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped to 0..1, so the centre stays inside the view while the circle or band
                // may reach past the edges.
                center[0] = Math.min(Math.max(center[0] + x - lastX, 0), 1);
                center[1] = Math.min(Math.max(center[1] + y - lastY, 0), 1);
                lastX = x;
                lastY = y;
                invalidate();
                if (listener != null) {
                    if (currentType == 1) {
                        List<float[]> p = getCurrentCirclePosition();
                        // maxR is the radius or band half-height as a fraction, while the points
                        // are in pixels.
                        listener.onFocusMoved(currentType, radius, p.get(0), p.get(1));
                    } else {
                        List<float[]> p = getCurrentLinePosition();
                        listener.onFocusMoved(currentType, bandHalf, p.get(0), p.get(1), p.get(2));
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
