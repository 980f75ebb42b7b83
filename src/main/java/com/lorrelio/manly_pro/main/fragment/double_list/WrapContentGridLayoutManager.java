/*
 * Grid layout manager that catches IndexOutOfBoundsException during layout and scrolling, logs it
 * and carries on instead of letting it reach the caller.
 */
package com.lorrelio.manly_pro.main.fragment.double_list;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

public class WrapContentGridLayoutManager extends GridLayoutManager {


    /**
     * The constructors only forward their arguments to GridLayoutManager.
     */
    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A failed pass is logged and abandoned, leaving the children that were laid out before the
     * exception.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("onLayoutChildren", "WrapContentGridLayoutManager onLayoutChildren() meet a error in RecyclerView");
        }
    }

    /**
     * On failure it returns 0, telling RecyclerView that no distance was scrolled for this step.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = 0;
        try {
            scroll = super.scrollVerticallyBy(dy, recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("scrollVerticallyBy", "WrapContentLinearLayoutManager scrollVerticallyBy() meet a error in RecyclerView");
        }
        return scroll;
    }

    /**
     * Same handling as the vertical case: a caught failure reports 0 pixels scrolled.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = 0;
        try {
            scroll = super.scrollHorizontallyBy(dx, recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("scrollVerticallyBy", "WrapContentLinearLayoutManager scrollVerticallyBy() meet a error in RecyclerView");
        }
        return scroll;
    }
}
