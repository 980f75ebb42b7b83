package com.lorrelio.manly_pro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical container of the store's sub-type strip and material grid. It watches the drags that
 * pass through it, without taking them from its children: an upward drag of defaultTranslationY
 * pixels takes the progress from 0 to 1 (the strip collapsed), further drags keep reporting 1, and
 * releasing reports the end of the drag.
 */
public class StoreScrollLayout extends LinearLayout {
    private OnScrollListener scrollListener;
    /**
     * The drag distance, in pixels, over which the progress runs from 0 to 1.
     */
    private int defaultTranslationY;
    private final int touchSlop;
    private float touchDownY;
    private boolean dragging;
    private boolean fixed;
    private float progress;
    private float scale;

    public StoreScrollLayout(Context context) {
        this(context, null);
    }

    public StoreScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDefaultTranslationY(int defaultTranslationY) {
        this.defaultTranslationY = defaultTranslationY;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dragUp = touchDownY - ev.getRawY();
                if (!dragging && Math.abs(dragUp) > touchSlop) {
                    dragging = true;
                    if (scrollListener != null) {
                        scrollListener.onScrollStart();
                    }
                }
                if (dragging) {
                    onDrag(dragUp);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (scrollListener != null) {
                        scrollListener.onScrollRelease(progress, scale);
                    }
                    progress = 0;
                    setFixed(false);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @param dragUp how far the finger went up since it touched down; negative when it went down
     */
    private void onDrag(float dragUp) {
        // The scale is the unclamped ratio: e.g. 216 px up with a 144 px default gives 1.5, and
        // the progress 1.
        scale = defaultTranslationY > 0 ? dragUp / defaultTranslationY : 1f;
        progress = Math.max(0f, Math.min(1f, scale));
        if (scrollListener != null) {
            scrollListener.onScrollProgress(progress);
        }
        setFixed(progress == 1f);
    }

    private void setFixed(boolean isFixed) {
        if (fixed != isFixed) {
            fixed = isFixed;
            if (scrollListener != null) {
                scrollListener.onFixedChanged(isFixed);
            }
        }
    }

    public interface OnScrollListener {
        /**
         * @param position 0 at the start of an upward drag, 1 once it reached defaultTranslationY
         */
        void onScrollProgress(float position);

        void onScrollRelease(float dragProgress, float scaleProgress);

        /**
         * True when the drag reaches the end of the collapse, false when it leaves it or ends.
         */
        void onFixedChanged(boolean isFixed);

        void onScrollStart();
    }
}
