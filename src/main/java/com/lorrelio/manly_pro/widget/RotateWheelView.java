/*
 * Shows a horizontal ruler of fading ticks that scrolls with a horizontal drag and turns the drag
 * into an angle from -180 to 180 degrees, reported to OnAngleChangeListener with one decimal.
 * onScroll moves scrollOffset and angle together, and setRotate sets both from an angle, keeping
 * scrollOffset at twice one tick step times angle. onDraw only uses scrollOffset modulo one step,
 * so the ruler looks endless while the indicator dot stays over the middle.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.utils.DensityUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RotateWheelView extends View {
    private Paint paint;
    private float scrollOffset;
    private float angle;
    private final int tickWidth = DensityUtils.dpToPx(2f);
    private final int tickHeight = DensityUtils.dpToPx(32f);
    private final int tickGap = DensityUtils.dpToPx(10f);
    private final int indicatorRadius = DensityUtils.dpToPx(3f);
    private final int indicatorOffset = DensityUtils.dpToPx(10f);
    private final int indicatorColor = Color.parseColor("#cacaca");
    private final int tickColor = Color.parseColor("#cacaca");
    private float lastTouchX;
    private final Rect clipBounds = new Rect();
    String tag ="rotate";

    // listener
    private OnAngleChangeListener scrollingListener;

    public RotateWheelView(Context context) {
        this(context, null);
    }

    public RotateWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(21)
    public RotateWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public void setScrollingListener(OnAngleChangeListener listener){
        this.scrollingListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps move events coming after the down.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                onScroll(event);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(clipBounds);

        // Number of tick steps that fit across the clipped width.
        int count = clipBounds.width() / (tickWidth + tickGap);
        // Remainder within one step, so ticks shift by less than a step and the pattern repeats; a
        // negative offset shifts them the other way.
        float startOffset = scrollOffset % (tickGap + tickWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(tickColor);
        for(int i=0;i<count;i++){
            // fade the ticks in the outer quarters on both sides
            if(i < count / 4){
                // Alpha ramps from 0 to 255 across the outer quarters: with 40 ticks, tick 5 and
                // tick 35 each get 127.
                paint.setAlpha((int)((float)i/(count / 4) * 255));
            }else if(i > count * 3 /4){
                paint.setAlpha((int)((float)(count - i)/(count / 4) * 255));
            }else{
                paint.setAlpha(255);
            }

            canvas.drawLine(-startOffset+clipBounds.left +i * (tickWidth + tickGap), clipBounds.centerY()-(float)tickHeight / 2,
                    -startOffset+ clipBounds.left + i * (tickWidth + tickGap),
                    clipBounds.centerY() + (float)tickHeight/2, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(indicatorColor);
        // The dot sits over the middle tick's unshifted position, 10dp above the tick tops.
        canvas.drawCircle(clipBounds.left + (count / 2) * (tickWidth + tickGap),
                clipBounds.centerY() - (float)tickHeight/2 - indicatorOffset, indicatorRadius, paint);

    }

    private void onScroll(MotionEvent event) {
        float deltaX = event.getX() - lastTouchX;
        if(deltaX != 0){
            // Dragging right lowers the offset; lastTouchX only moves when x has changed.
            scrollOffset -= deltaX;
            postInvalidate();
            lastTouchX = event.getX();
            if(scrollingListener != null){
                scrollingListener.onAngleChanged(updateAngle(deltaX));
            }
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(tickWidth);
    }

    private float updateAngle(float deltaX) {
        float res=0;
        // At a limit, a drag further past it wraps to the other end, so the angle cycles through
        // 180 and -180.
        if(angle >= 180 && deltaX < 0){
            angle = -180;
        }else if(angle <= -180 && deltaX > 0){
            angle = 180;
        }

        // One tick step of drag changes the angle by half a degree, opposite to the drag: one step
        // to the left adds 0.5.
        angle -= deltaX / (tickWidth + tickGap)/ 2;

        if(angle >= 180){
            angle = 180;
        }else if (angle <= -180){
            angle = -180;
        }
        try {
            // Rounds to one decimal through a US-formatted string, so the '.' separator parses
            // with Float.valueOf in any device locale; 12.34 becomes 12.3.
            String s = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(angle);
            res = Float.valueOf(s);
        }catch(Exception e) {
            res = 0;
        }
        return res;
    }

    public void setRotate(float rotate) {
        // Normalises into -180..180: 270 becomes -90, 540 stays 180, and -200 becomes 160.
        float value = rotate % 360;
        if(value > 180){
            value = value - 360;
        }else if (value < -180){
            value = value +360;
        }
        angle = value;
        if(scrollingListener != null){
            scrollingListener.onAngleChanged(angle);
        }
        // Matches the drag relation in onScroll, so the ruler stands where a drag to this angle
        // would leave it.
        scrollOffset = 2 * (tickWidth + tickGap) * angle;
        invalidate();
    }

    public interface OnAngleChangeListener{
        void onAngleChanged(float angle);
    }
}
