/*
 * Linear layout manager that catches IndexOutOfBoundsException during layout and scrolling, logs
 * it and carries on instead of letting it reach the caller.
 */
package com.lorrelio.manly_pro.main.fragment.double_list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * The constructors only forward their arguments to LinearLayoutManager.
     */
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
            Log.e("onLayoutChildren", "WrapContentLinearLayoutManager onLayoutChildren() meet a error in RecyclerView");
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
