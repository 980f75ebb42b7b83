/*
 * Shows a draggable circle overlay: a white ring with a drag icon on it. Touching the icon resizes
 * the circle, and touching inside the circle moves its center. Stroke and icon size are divided by
 * the scale of a ZoomRelativeLayout grandparent. getCircleCenter and getCircleRadius report the
 * circle as fractions of the view size, and saveState records those values. Touch handling calls
 * the PinChangeListener when a single-pointer event finds them changed.
 */
package com.lorrelio.manly_pro.weight;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.GeometryUtils;
import com.lorrelio.manly_pro.utils.ScreenUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ExpandView extends View implements Contract {

    private Drawable dragIcon;
    /**
     * In view pixels. The center starts at the screen middle and moves to the view middle on the
     * first layout.
     */
    private PointF center;
    private float radius;

    private Paint ringPaint;

    private final int iconSize = DensityUtils.dpToPx(9);
    private final float defaultRadius = DensityUtils.dpToPx(40);

    public ExpandView(Context context) {
        super(context);
        init(context);
    }

    public ExpandView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExpandView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        radius = defaultRadius;
        dragIcon = getContext().getResources().getDrawable(R.drawable.ic_textsticker_dragger);
        if (dragIcon != null) {
            // These bounds are replaced on every drawHandle call.
            dragIcon.setBounds(0, 0, iconSize * 4, iconSize * 4);
        }
        ringPaint = new Paint();
        ringPaint.setStrokeWidth(2);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setAntiAlias(true);
        center = new PointF(ScreenUtils.getScreenWidth() / 2, ScreenUtils.getScreenHeight() / 2);
    }

    /**
     * Lets onLayout recenter only once, so later layouts keep a dragged center.
     */
    private boolean needsCenter = true;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsCenter) {
            needsCenter = false;
            center.x = (right - left - getPaddingLeft() - getPaddingRight()) / 2;
            center.y = (bottom - top - getPaddingTop() - getPaddingBottom()) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRing(canvas);
        drawHandle(canvas);
    }

    private void drawHandle(Canvas canvas) {
        float s = getParentScale();
        // the handle sits on the ring at 50 degrees
        float hx = (float) (center.x + radius * Math.cos(0.8726646259971648));
        float hy = (float) (center.y + radius * Math.sin(0.8726646259971648));
        int count = canvas.save();
        canvas.translate(hx, hy);
        // The bounds are centered on the handle point with half-size iconSize*2/s. At scale 2,
        // that 18dp half-size becomes 9dp in view units.
        dragIcon.setBounds((int) (-iconSize * 2 / s), (int) (-iconSize * 2 / s)
                , (int) (iconSize * 2 / s), (int) (iconSize * 2 / s));
        dragIcon.draw(canvas);
        canvas.restoreToCount(count);
    }

    private void drawRing(Canvas canvas) {
        float s = getParentScale();
        ringPaint.setStrokeWidth(2 / s);
        canvas.drawCircle(center.x, center.y, radius, ringPaint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // Hiding puts back the placeholder, so the next comparison is made against it rather
            // than against the last save.
            savedState = new float[]{-1000, -1000, 0};
        }
    }

    /**
     * This stores the same normalized values getCircleCenter and getCircleRadius return, so hasStateChanged
     * compares like with like.
     */
    public void saveState() {
        float r = getCircleRadius();
        PointF p = getCircleCenter();
        savedState = new float[]{p.x, p.y, r};
    }

    public void resetState() {
        savedState = new float[]{-1000, -1000, 0};
    }

    /**
     * Compares normalized center x, center y and radius with savedState by exact float equality,
     * and returns true at the first difference.
     */
    public boolean hasStateChanged() {
        boolean result = false;
        float r = getCircleRadius();
        PointF p = getCircleCenter();
        float[] position = new float[]{p.x, p.y, r};
        for (int i = 0; i < position.length; i++) {
            if (position[i] != savedState[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    private float[] savedState = {-1000, -1000, 0};

    /**
     * The no-op default lets onTouchEvent call the listener without a null check.
     */
    private PinChangeListener pinCallback = new PinChangeListener() {
        @Override
        public void onPinChanged() {

        }
    };

    public void setNeedPinCallback(PinChangeListener pinCallback) {
        this.pinCallback = pinCallback;
    }

    boolean onHandle = false;
    float parentScale = 1f;
    PointF downPoint = new PointF();
    PointF lastPoint = new PointF();
    /**
     * Finger distance from the center, minus the radius, at the moment the handle is pressed.
     */
    float dragOffset;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                parentScale = getParentScale();
                float downX = toLocalX(event.getX());
                float downY = toLocalY(event.getY());
                float hx = (float) (center.x + radius * Math.cos(0.8726646259971648));
                float hy = (float) (center.y + radius * Math.sin(0.8726646259971648));
                onHandle = false;
                downPoint.set(downX, downY);
                lastPoint.set(downX, downY);
                // The hit area is the icon's drawn half-size. The offset stops the radius from
                // jumping to the finger. With radius 100 and a press at distance 104, the offset
                // is 4; moving the finger to distance 130 then gives radius 126.
                if (GeometryUtils.distance(hx, hy, downX, downY) < iconSize * 2 / parentScale) {
                    onHandle = true;
                    dragOffset = GeometryUtils.distance(center.x, center.y, downX, downY) - radius;
                } else if (!(GeometryUtils.distance(center.x, center.y, downX, downY) < radius)) {
                    // Returning false on the down event means the view does not receive the rest
                    // of this gesture.
                    result = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onHandle) {
                    dragRadius(event);
                } else {
                    dragCenter(event);
                }
                // Updated after dragging, so the next dragCenter sees only the movement since this
                // event.
                lastPoint.set(toLocalX(event.getX()), toLocalY(event.getY()));
            // With no break, a move also reaches this check, so the listener can fire during a
            // drag as well as on release.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                //只有在单指时才回调
                if (event.getPointerCount() == 1 && hasStateChanged()) {
                    pinCallback.onPinChanged();
                }
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    private void dragRadius(MotionEvent event) {
        radius = GeometryUtils.distance(toLocalX(event.getX()), toLocalY(event.getY()), center.x, center.y) - dragOffset;
        invalidate();
    }

    private void dragCenter(MotionEvent event) {
        float x = toLocalX(event.getX());
        float y = toLocalY(event.getY());
        // Adds the finger's movement since lastPoint rather than snapping to the finger, which
        // keeps the grab offset.
        center.set(x + center.x - lastPoint.x, y + center.y - lastPoint.y);
        invalidate();
    }

    private float toLocalX(float x) {
        return x;
    }

    private float toLocalY(float y) {
        return y;
    }

    /**
     * Only a ZoomRelativeLayout two levels up counts; any other hierarchy gives 1.
     */
    private float getParentScale() {
        if (getParent() != null && getParent().getParent() instanceof ZoomRelativeLayout) {
            return ((ZoomRelativeLayout) getParent().getParent()).getCurrentScale();
        }
        return 1f;
    }

    public PointF getCircleCenter() {
        PointF point = new PointF(0.5f, 0.5f);
        if (getWidth() != 0 && getHeight() != 0) {
            // y is flipped so that 0 is the bottom. For example, width 400, height 800 and center
            // (100, 200) give (0.25, 0.75).
            point.set(center.x / getWidth(), 1 - center.y / getHeight());
        }
        return point;
    }

    public float getCircleRadius() {
        if (getWidth() == 0 || getHeight() == 0) {
            return 0.2f;
        } else {
            // Both axes use the width: radius 80 in a 400-wide view gives 0.2, which is also the
            // value returned before the view has a size.
            return radius / getWidth();
        }
    }

    public interface PinChangeListener {

        void onPinChanged();
    }

}
