package com.lorrelio.manly_pro.widget.focus;

import android.view.View;

/**
 * Focus of one overlay view. At most one view has it: requesting it takes it from the last
 * holder (ActiveViewHolder), and both are redrawn.
 */
public class FocusHelper {
    private final FocusRedrawListener owner;

    public FocusHelper(FocusRedrawListener owner) {
        this.owner = owner;
    }

    public boolean hasFocus() {
        return ActiveViewHolder.activeView != null && ActiveViewHolder.activeView == owner;
    }

    public void requestFocus() {
        if (hasFocus()) {
            return;
        }
        ActiveViewHolder.clear();
        if (owner instanceof View) {
            ActiveViewHolder.activeView = (View) owner;
        }
        owner.refresh();
    }

    public void clearFocus() {
        if (hasFocus()) {
            ActiveViewHolder.clear();
        }
    }
}
