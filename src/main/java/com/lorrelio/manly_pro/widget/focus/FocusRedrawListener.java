package com.lorrelio.manly_pro.widget.focus;

/**
 * A view whose look depends on its focus: told to redraw when it gains or loses it.
 */
public interface FocusRedrawListener {
    void refresh();
}
