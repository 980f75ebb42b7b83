/*
 * Lets a layout attribute name a Drawable class, which is created by reflection and installed as
 * the bar's indeterminate drawable. Whenever the view's size changes, the drawable's bounds are
 * stretched to cover the whole view instead of keeping its own intrinsic size. Every constructor
 * calls super first and then applyAttributes.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorrelio.manly_pro.R;

/**
 * 用于适应指定大小的进度条（可以自定义样式）
 */

public class AutoSizeProgressBar extends ProgressBar {
    public AutoSizeProgressBar(Context context) {
        super(context);
        // Without an AttributeSet, applyAttributes does nothing and the bar keeps the
        // indeterminate drawable ProgressBar set up.
        applyAttributes(context, null);
    }

    public AutoSizeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public AutoSizeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSizeProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (null != attrs) {
            // The TypedArray is released by the recycle call below, which runs whether or not the
            // drawable could be created.
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AutoSizeProgressBar);

            // 第一个属性：Drawable 的完整类名
            String drawableName = attr.getString(R.styleable.AutoSizeProgressBar_drawableClass);

            // A missing or empty attribute leaves the existing indeterminate drawable in place.
            if (!TextUtils.isEmpty(drawableName)) {
                try {
                    Class<?> cl = Class.forName(drawableName);

                    // The class must have a no-argument constructor that can be reached; otherwise
                    // the exception is printed and the default drawable stays.
                    Drawable drawable = (Drawable) cl.newInstance();

                    setIndeterminateDrawable(drawable);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            attr.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds are reset on every size change, so a view measured at 120×40 px draws its
        // drawable in exactly (0,0)-(120,40).
        if (null != getIndeterminateDrawable())
            getIndeterminateDrawable().setBounds(new Rect(0, 0, w, h));
    }
}
