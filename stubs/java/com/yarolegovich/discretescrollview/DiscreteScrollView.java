/*
 * Stand-in for com.yarolegovich.discretescrollview.DiscreteScrollView (DiscreteScrollView library,
 * not served): a horizontal RecyclerView that settles one item in the centre, reports it as the
 * current item and scales the items by their distance from the centre. Written from the calls of
 * PoseSelectFragment only.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

/**
 * Smooth scroll time grows with distance: with 150 ms per item and 300 px items, a 750 px scroll
 * takes ceil(150 × 750 / 300) = 375 ms; currentItem changes only when scrolling goes idle, so it
 * reads 0 until the first settle.
 */
public class DiscreteScrollView extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private ScaleTransformer itemTransformer;
    private int transitionTimeMillis = 150;
    private int currentItem;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
                        if (itemWidth <= 0) return transitionTimeMillis;
                        return (int) Math.ceil((double) transitionTimeMillis * Math.abs(dx) / itemWidth);
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }

                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        });
        snapHelper.attachToRecyclerView(this);
    }

    /**
     * The adapter position of the item in the centre, as of the last time scrolling stopped.
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * How long a smooth scroll over one item takes.
     */
    public void setItemTransitionTimeMillis(int millis) {
        transitionTimeMillis = millis;
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyTransformer();
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_IDLE) {
            View centre = snapHelper.findSnapView(getLayoutManager());
            if (centre != null) {
                int position = getChildAdapterPosition(centre);
                if (position != NO_POSITION) currentItem = position;
            }
        }
        super.onScrollStateChanged(state);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyTransformer();
    }

    private void applyTransformer() {
        if (itemTransformer == null) return;
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getWidth();
            if (width == 0) continue;
            float childCentre = (child.getLeft() + child.getRight()) / 2f;
            itemTransformer.transformItem(child, (childCentre - centre) / width);
        }
    }
}
