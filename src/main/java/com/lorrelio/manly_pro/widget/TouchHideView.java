package com.lorrelio.manly_pro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that tells its listener when a finger goes down on it (onPress(true)) and when it is
 * lifted or the touch is cancelled (onPress(false)), so a picture above it can be shown while held.
 */
public class TouchHideView extends ImageView {

    public interface OnPressListener {
        void onPress(boolean pressed);
    }

    private OnPressListener onPressListener;

    public TouchHideView(Context context) {
        super(context);
    }

    public TouchHideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchHideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPressListener(OnPressListener listener) {
        this.onPressListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onPressListener != null) onPressListener.onPress(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onPressListener != null) onPressListener.onPress(false);
                return true;
            default:
                return true;
        }
    }
}
