/*
 * A RelativeLayout that pairs a title text view with an icon, and makes the whole container a
 * toggle that rotates the icon by 180 degrees on each expand or collapse. onFinishInflate finds
 * both children. The click handling comes from whichever of setOnClickListener or
 * setOnBucketClickListener was called last, since each one replaces the other's listener.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

import de.morrox.fontinator.FontTextView;

/**
 * 包含一个标题和一个可旋转图标的容器
 */
public class BucketView extends RelativeLayout {
    private FontTextView title;
    private ImageView icon;
    private boolean expanded = false;
    /**
     * Tracks the target rotation in degrees, starting from the icon's inflated rotation. Each
     * toggle adds 180, so 0 becomes 180, then 360, and so on.
     */
    private float iconTarget;
    private OnBucketClickListener bucketListener;
    private OnClickListener clickListener;

    public BucketView(Context context) {
        super(context);
        init();
    }

    public BucketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BucketView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BucketView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
        // Dropping the bucket listener means a plain click listener replaces any expand/collapse
        // callbacks.
        this.bucketListener = null;
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
                // The toggle runs before the caller's listener, so the listener sees the new
                // expanded state.
                if (null != clickListener) clickListener.onClick(v);
            }
        });

    }

    public void setOnBucketClickListener(OnBucketClickListener l) {
        this.bucketListener = l;
        // The internal toggle listener takes the clickListener slot, so any earlier plain listener
        // is no longer called.
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                    if (null != bucketListener) bucketListener.onCollapse();
                } else {
                    expand();
                    if (null != bucketListener) bucketListener.onExpand();
                }
            }
        };
        super.setOnClickListener(clickListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The type match is a fallback. Any TextView child is cast to FontTextView, so it must
            // actually be one.
            if (child instanceof TextView) title = (FontTextView) child;
            else if (child instanceof ImageView) icon = (ImageView) child;

            // The id match runs after the type match, so a child with the title or icon id wins
            // over whichever child matched by type.
            if (child.getId() == R.id.bucketview_title) title = (FontTextView) child;
            else if (child.getId() == R.id.bucketview_icon) icon = (ImageView) child;

        }
        // Starting from the current rotation keeps an icon inflated at 90 degrees turning from 90
        // to 270.
        if (null != icon) iconTarget = icon.getRotation();
    }

    public FontTextView getTitleView() {
        return title;
    }

    public void setRotateIconColor(int color) {
        // This needs an icon child. SRC_ATOP tints only the drawable's opaque pixels.
        Drawable drawable = icon.getDrawable();
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setTitle(String param) {
        title.setText(param);
    }

    /**
     * Expand and collapse both add 180 degrees to the last target rotation, so the icon flips each
     * time rather than returning to a fixed angle.
     */
    public void expand() {
        expanded = true;
        if (null != icon)
            icon.animate()
                    .setDuration(300)
                    .rotation(iconTarget += 180)
                    .start();
    }

    public void collapse() {
        // Collapsing while already collapsed does nothing, so the icon stays where it is.
        if (!expanded) return;
        expanded = false;
        if (null != icon)
            icon.animate()
                    .setDuration(300)
                    .rotation(iconTarget += 180)
                    .start();
    }

    public interface OnBucketClickListener {
        void onExpand();

        void onCollapse();
    }
}
