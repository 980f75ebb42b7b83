/*
 * Keeps the zoom as a scale, a pivot and a translation in this layout, and applyTransform pushes
 * them onto every child's view properties, so neither the layout nor the children's positions
 * change size or place. Two-finger events are taken from the children by onInterceptTouchEvent and
 * fed to a ScaleGestureDetector, whose onScale calls zoomTo. dispatchTouchEvent sees every event
 * before the children do, and that is where the tap is detected.
 */
package com.lorrelio.manly_pro.weight;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Holds the picture and its overlays and lets the user zoom them with two fingers. Children are
 * scaled and moved together; overlays read getCurrentScale to keep their handles a fixed size.
 * A tap that does not move is reported as a "vertical click".
 */
public class ZoomRelativeLayout extends RelativeLayout {

    public interface OnVerticalClickListener {
        void onVerticalClick();
    }

    /**
     * 1 means no zoom; zoomTo never stores a value below 1, and resetZoom sets it back to 1.
     */
    private float currentScale = 1f;
    /**
     * These accumulate the shift that cancels each pivot move, so the content does not jump when
     * the focus changes.
     */
    private float zoomTransX, zoomTransY;
    private final PointF pivot = new PointF();
    private boolean canZoom = true;
    private float contentFrameRatio = 0;
    private OnVerticalClickListener verticalClickListener;
    private ScaleGestureDetector scaleDetector;
    private float downX, downY;
    /**
     * True from the first finger down until a second finger lands or the finger moves past
     * touchSlop on either axis.
     */
    private boolean tapCandidate;
    private int touchSlop;

    public ZoomRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous scale event, so multiplying by it
                // builds up the total scale.
                zoomTo(currentScale * detector.getScaleFactor(), new PointF(detector.getFocusX(), detector.getFocusY()));
                return true;
            }
        });
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCanZoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    public void setOnVerticalClickListener(OnVerticalClickListener listener) {
        this.verticalClickListener = listener;
    }

    /**
     * Width/height ratio of the picture inside this layout (0 = fills it).
     */
    public void setContentFrameRatio(float ratio) {
        this.contentFrameRatio = ratio;
    }

    /**
     * The picture's frame in this layout, in fractions of its width and height: the largest
     * rectangle of the content ratio, centred.
     */
    public RectF getContentRatioFrame() {
        float w = getWidth();
        float h = getHeight();
        // With no ratio, or no size yet because layout has not run, the frame is the whole area.
        if (contentFrameRatio <= 0 || w <= 0 || h <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        // Example: a 1000x500 layout with ratio 1.0 gives 2 > 1, so fw = 500/1000 = 0.5 and the
        // frame is (0.25, 0, 0.75, 1).
        if (w / h > contentFrameRatio) {
            float fw = h * contentFrameRatio / w;
            return new RectF((1 - fw) / 2, 0, (1 + fw) / 2, 1);
        } else {
            float fh = w / contentFrameRatio / h;
            return new RectF(0, (1 - fh) / 2, 1, (1 + fh) / 2);
        }
    }

    public void setZoomTransX(float x) {
        zoomTransX = x;
        applyTransform();
    }

    public void setZoomTransY(float y) {
        zoomTransY = y;
        applyTransform();
    }

    /**
     * Scales the content around focus (in this layout's pixels); never below 1.
     */
    public void zoomTo(float scale, PointF focus) {
        if (focus != null) {
            // With scale s, moving the pivot from c to c' shifts the content by (1-s)(c'-c), and
            // adding (s-1)(c'-c) here cancels that shift. Example: at s = 2, moving the pivot from
            // (0,0) to (100,0) adds 100 to transX.
            zoomTransX += (focus.x - pivot.x) * (currentScale - 1f);
            zoomTransY += (focus.y - pivot.y) * (currentScale - 1f);
            pivot.set(focus.x, focus.y);
        }
        // The clamp comes after the translation update, so pinching below 1 stops at 1 but keeps
        // the translation that has built up.
        currentScale = Math.max(1f, scale);
        applyTransform();
    }

    public void resetZoom() {
        currentScale = 1f;
        zoomTransX = 0;
        zoomTransY = 0;
        applyTransform();
    }

    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The pivot is converted to each child's own coordinates, so children at different
            // positions all scale about the same point of the layout.
            child.setPivotX(pivot.x - child.getLeft());
            child.setPivotY(pivot.y - child.getTop());
            child.setScaleX(currentScale);
            child.setScaleY(currentScale);
            child.setTranslationX(zoomTransX);
            child.setTranslationY(zoomTransY);
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tapCandidate = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    tapCandidate = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // This fires before the children receive the UP, whether or not a child then
                // consumes it.
                if (tapCandidate && verticalClickListener != null) {
                    verticalClickListener.onVerticalClick();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With zoom enabled, any event with more than one finger is intercepted: the children get
        // a cancel and this layout's onTouchEvent gets the rest of the gesture.
        return canZoom && ev.getPointerCount() > 1 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once only one finger remains, events go to RelativeLayout's own handling instead of the
        // detector.
        if (canZoom && event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
