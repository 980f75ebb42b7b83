/*
 * Turns touches into single-tap and swipe callbacks and can draw one outlined circle. Every
 * constructor calls initGestures, which sets up a white 4 px stroke paint and a GestureDetector.
 * onTouchEvent hands each event to that detector, whose callbacks forward to the GestureListener
 * set through setOnActionListener. setCircle stores the circle and triggers a redraw, and onDraw
 * paints it.
 */
package com.lorrelio.manly_pro.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureView extends View{
    /**
     * May be null; each callback checks it before use.
     */
    private GestureListener listener;

    private GestureDetector detector;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds x, y and radius in that order, as onDraw reads them; null means no circle is drawn.
     */
    private int[] circle;

    public void setOnActionListener(GestureListener listener){
        this.listener = listener;
    }

    public void setCircle(int[] circle){
        this.circle = circle;
        invalidate();
    }

    public interface GestureListener{
        void onSwipe(int direction);
        void onSingleTap(MotionEvent e);
    }
    public GestureView(Context context) {
        super(context);
        initGestures(context);

    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    public GestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GestureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestures(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(circle != null){
            canvas.drawCircle(circle[0],circle[1], circle[2], paint);
        }
    }

    private void initGestures(Context context){
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        detector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes onTouchEvent claim the gesture, so the
                // view keeps receiving the moves and the up event that taps and flings depend on.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(listener != null){
                    listener.onSingleTap(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) { }

            // Reports 1 for a rightward fling, 0 for leftward and 2 for upward. A horizontal swipe
            // needs more than 200 px of horizontal travel and a horizontal speed above the
            // vertical one; for example, 250 px of travel with velocityX 1200 and velocityY 300
            // reports 1. A vertical swipe needs the vertical speed to dominate, more than 200 px
            // of vertical travel and a negative velocityY, so downward flings report nothing. Only
            // the horizontal case returns true.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // 水平滑动 (minimum swipe distance: 200 px)
                        if (Math.abs(e1.getX() - e2.getX()) > 200 && Math.abs(velocityX) > Math.abs(velocityY)) {
                            // 判断滑动方向
                            if (velocityX > 0) {
                                // 向右滑动
                        if(listener != null){
                            listener.onSwipe(1);
                        }

                            } else {
                                // 向左滑动
                        if(listener != null){
                            listener.onSwipe(0);
                        }
                            }
                            return true;
                        }

                //垂直滑动
                        if (Math.abs(velocityY) > Math.abs(velocityX)){
                            // 判断滑动方向
                            if (Math.abs(e1.getY() - e2.getY()) > 200) {
                                if (velocityY < 0) {
                                    // 向上滑动
                                    if (listener != null) {
                                        listener.onSwipe(2);
                                    }
                                }
                            }
                        }

                        return false;

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result decides whether the view consumes the event.
        return detector.onTouchEvent(event);
    }
}
