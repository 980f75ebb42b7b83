/*
 * Clips the image to a rounded rectangle the size of the view. The clip is rebuilt on every draw,
 * so the corners are cut without changing the drawable itself. The radius is fixed once, at
 * construction.
 */
package com.lorrelio.manly_pro.widget.roundedimageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a rectangle with rounded corners.
 */
@SuppressLint("AppCompatCustomView")
public class RoundedImageView extends ImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final float cornerRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 8 density-independent pixels converted to pixels, so at density 2.0 it is
        // 16 px. The field is final, so a later density change is not picked up.
        cornerRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds come from the current size on each draw, so a resize needs no extra hook.
        // reset() drops the previous frame's outline before the new one is added.
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // The save/restore pair limits the clip to this view's own image drawing. The canvas
        // leaves this method as it came.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
