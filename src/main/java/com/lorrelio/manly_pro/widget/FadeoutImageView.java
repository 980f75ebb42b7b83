/*
 * A plain ImageView subclass with no behaviour of its own. Its three constructors pass straight to
 * ImageView, so it can be built in code or from layout XML.
 */
package com.lorrelio.manly_pro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The still picture layer over the GL preview.
 */
public class FadeoutImageView extends ImageView {
    public FadeoutImageView(Context context) {
        super(context);
    }

    public FadeoutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeoutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
