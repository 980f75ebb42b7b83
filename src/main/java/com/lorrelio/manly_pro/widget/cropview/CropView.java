package com.lorrelio.manly_pro.widget.cropview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop frame over the picture. The rectangle is kept in fractions of the view (0..1); while
 * cropping is enabled its corners can be dragged, held to the ratio of the crop mode.
 */
public class CropView extends View {

    public enum CropMode {
        FREE(0), SQUARE(1f), RATIO_4_5(4f / 5f), RATIO_4_3(4f / 3f), RATIO_2_1(2f), RATIO_2_3(2f / 3f),
        RATIO_16_9(16f / 9f), RATIO_9_16(9f / 16f), RATIO_3_4(3f / 4f);

        final float ratio;

        CropMode(float ratio) {
            this.ratio = ratio;
        }
    }

    private static final float MIN_SIZE = 0.1f;
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    private CropMode cropMode = CropMode.FREE;
    private boolean cropEnabled = true;
    private boolean flip;
    private boolean mirrored;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeCorner = -1;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x90000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
        if (mode.ratio > 0 && getWidth() > 0 && getHeight() > 0) {
            // the largest rectangle of that ratio inside the current one, on its centre
            float viewRatio = (float) getWidth() / getHeight();
            float w = cropRect.width(), h = w * viewRatio / mode.ratio;
            if (h > cropRect.height()) {
                w = w * cropRect.height() / h;
                h = cropRect.height();
            }
            float cx = cropRect.centerX();
            float cy = cropRect.centerY();
            cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        }
        invalidate();
    }

    /**
     * The clip of the frame the view shows. A clip running right to left (left > right) is a
     * mirrored photo: the view shows it mirrored, and later rects (a turn hands its clip's bounds)
     * are mirrored onto the view until it is shown again.
     */
    public void setLastCropRect(RectF rect) {
        if (rect != null) {
            mirrored |= rect.left > rect.right;
            cropRect.set(mirrored ? mirror(rect) : rect);
            if (mirrored) {
                // a turn hands the clip's bounds, which mirror into right-to-left edges
                cropRect.sort();
            }
        }
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // shown for a new crop or turn, the view reads the mirror from the layout's clip again
        mirrored = false;
    }

    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
        invalidate();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    /**
     * The crop rectangle in fractions of the picture. When the flip is set (the photo flipped from
     * how the view was handed it) or the view shows a mirrored photo, but not both, it is mirrored
     * horizontally with its x edges swapped (left > right), which marks the mirrored photo.
     */
    public RectF getCroppedRatioRectWithFlip() {
        return flip != mirrored ? mirror(cropRect) : new RectF(cropRect);
    }

    /**
     * The rect mirrored about the vertical middle, its x edges swapped.
     */
    private static RectF mirror(RectF rect) {
        return new RectF(1 - rect.left, rect.top, 1 - rect.right, rect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropEnabled) {
            return;
        }
        float w = getWidth(), h = getHeight();
        RectF r = new RectF(cropRect.left * w, cropRect.top * h, cropRect.right * w, cropRect.bottom * h);
        canvas.drawRect(0, 0, w, r.top, shadePaint);
        canvas.drawRect(0, r.bottom, w, h, shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, shadePaint);
        canvas.drawRect(r, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeCorner = nearestCorner(x, y);
                return activeCorner != -1;
            case MotionEvent.ACTION_MOVE:
                if (activeCorner != -1) {
                    moveCorner(activeCorner, Math.min(Math.max(x, 0), 1), Math.min(Math.max(y, 0), 1));
                    invalidate();
                }
                return true;
            default:
                activeCorner = -1;
                return true;
        }
    }

    private int nearestCorner(float x, float y) {
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(corners[i][0] - x) < 0.08f && Math.abs(corners[i][1] - y) < 0.08f) {
                return i;
            }
        }
        return -1;
    }

    private void moveCorner(int corner, float x, float y) {
        RectF r = new RectF(cropRect);
        if (corner == 0 || corner == 3) r.left = Math.min(x, r.right - MIN_SIZE);
        else r.right = Math.max(x, r.left + MIN_SIZE);
        if (corner == 0 || corner == 1) r.top = Math.min(y, r.bottom - MIN_SIZE);
        else r.bottom = Math.max(y, r.top + MIN_SIZE);
        if (cropMode.ratio > 0) {
            // keep the ratio: the height follows the width
            float h = r.width() * getWidth() / cropMode.ratio / getHeight();
            if (corner == 0 || corner == 1) r.top = r.bottom - h;
            else r.bottom = r.top + h;
            if (r.top < 0 || r.bottom > 1) {
                return;
            }
        }
        cropRect.set(r);
    }
}
