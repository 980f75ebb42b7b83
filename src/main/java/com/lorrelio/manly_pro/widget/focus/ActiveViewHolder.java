package com.lorrelio.manly_pro.widget.focus;

import android.view.View;

/**
 * The overlay view (sticker, beard frame) that holds the editing focus, shared by the editor.
 */
public class ActiveViewHolder {
    public static View activeView;

    public static void clear() {
        if (activeView != null) {
            View last = activeView;
            activeView = null;
            if (last instanceof FocusRedrawListener) {
                ((FocusRedrawListener) last).refresh();
            }
        }
    }
}
