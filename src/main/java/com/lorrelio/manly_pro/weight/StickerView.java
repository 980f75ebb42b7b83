package com.lorrelio.manly_pro.weight;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import cn.beltevo.slamtexture.render.MyGl;

import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.GeometryUtils;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.widget.focus.FocusRedrawListener;
import com.lorrelio.manly_pro.widget.focus.FocusHelper;

/**
 * Draw an adjustable region of sticker
 */
@Deprecated
public class StickerView extends View implements Contract, FocusRedrawListener {


    /*

    Mode setting

     */

    /**
     * Operation modes of the sticker view
     */
    public enum Mode {

        // sticker只修改大小和位置
        SIZE,

        // sticker具有扭曲特效时显示
        SHAPE,

        ERASER,

        REERASER,

        PREVIEW,

        // 不显示任何调整框
        NONE,

    }

    /**
     * Default value of size points
     */
    public static final float[] defaultSizePoints = new float[]{
            0.25866666F, 0.444F,//top left
            0.24266666F, 0.858F,//bottom left
            0.656F, 0.462F,//top right
            0.59466666F, 0.834F//bottom right
    };


    /**
     * Default value of shape points
     */
    public static final float[] defaultShapePoints = new float[]{
            0.17066666F, 0.374F,//top left
            0.13066667F, 0.73F,//bottom left
            0.864F, 0.49F,//top right
            0.8106667F, 0.824F//bottom right
    };

    /**
     * Mode control
     */
    public static Mode mode = Mode.SIZE;


    /*

    Global gesture record
     */

    // mark if view is attached to window
    private boolean attached = false;

    // record if refresh is needed while view is attached to window
    private boolean needsRefresh = false;

    // the first pointer
    private int primaryPointer = -1;

    //the second pointer
    private int secondaryPointer = -1;

    // Note: remember to transform raw value into local value
    // before assigning to these record

    //initial/pre event record of primary pointer
    private float[] primaryPoint;

    //initial/pre event record of secondary pointer
    private float[] secondaryPoint;

    //center of the sticker
    private PointF center = new PointF();

    private Matrix pendingMatrix = new Matrix();

    // index of handle that has been grasped
    // -1 means nothing was hit
    // 0,1,2,3 refer to the four corners of sticker view
    // 4,5,6,7 refer to the middle of the four edges
    private int activeHandle = -1;


    private ValueAnimator animator;

    private float scale = 1.0f;

    /**
     * assisting control for focus control
     * {@link #needsRefresh}
     */
    private FocusHelper focusHelper;


    /**
     * stickerCallback for outer
     */
    private StickerCallback stickerCallback;


    /*

    Drawing data

     */

    private String tag = "stickerView";


    // Matrix of stepping transformation, applied to
    // stickerPoints and then reset
    private final Matrix transform = new Matrix();

    // float array to describe the four corners of rect
    // order: top-left, bottom-left, top-right, bottom-right
    private float[] stickerPoints = new float[8];


    // float array to describe the four corners scaled around the center for drawing
    private float[] drawPoints = new float[8];


    private float cachedScale = -10000f;

    private Paint paint = null;


    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public StickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public StickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StickerView(Context context, @Nullable AttributeSet attrs,
                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }


    /**
     * Refresh focus if requested and register the focus helper
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (needsRefresh) {
            focusHelper.requestFocus();
            needsRefresh = false;
        }
        // The focus helper receives events only while attached, and it is unregistered on detach.
        EventBus.getInstance().register(focusHelper);
        EventBus.getInstance().register(this);
    }

    /**
     * {@link #needsRefresh}
     */
    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        EventBus.getInstance().unregister(focusHelper);
        EventBus.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Common initialization for all constructors
     */
    private void initialize() {

        focusHelper = new FocusHelper(this);

        // The value goes 0→1→0 over 200 ms, so the drawn scale pulses from 1 up to 1.3 and back to
        // 1.
        animator = ValueAnimator.ofFloat(0f, 1f, 0);
        animator.setDuration(200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (float) animation.getAnimatedValue();
                StickerView.this.scale = 1f + factor * .3f;
                // The callback is optional, so it is only called once it has been set.
                if (getStickerCallback() != null) {
                    getStickerCallback().onPointsChanged(getPointArray());
                }
                invalidate();
            }
        });
    }


    private void startAnimation() {

        // Cancelling before starting makes a repeated request restart the pulse from the
        // beginning.
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.start();
    }


    public FocusHelper getStickerFocusHelper() {
        return focusHelper;
    }

    public View getStickerView() {
        return this;
    }


    /**
     * Focus control
     * <p>
     * here is no need to check if view is attached to window
     */
    @Override
    public void refresh() {
        invalidate();

    }

    public boolean containsPoint(float x, float y) {
        // Corners are passed as 0,1,3,2 (TL, BL, BR, TR) so the polygon follows the perimeter. The
        // storage order would trace a crossed shape.
        return GeometryUtils.isPointInPolygonVarargs(x, y,
                stickerPoints[0], stickerPoints[1],
                stickerPoints[2], stickerPoints[3],
                stickerPoints[6], stickerPoints[7],
                stickerPoints[4], stickerPoints[5]);
    }

    /**
     * Set sticker callback to get changed points when user try to adjust sticker
     *
     * @param stickerCallback the callback
     */
    public void setStickerCallback(StickerCallback stickerCallback) {
        this.stickerCallback = stickerCallback;
        if (this.stickerCallback != null) {
            // A newly set callback receives the current points at once.
            this.stickerCallback.onPointsChanged(getPointArray());
        }
    }


    /**
     * Get sticker callback
     *
     * @return the callback
     */
    public StickerCallback getStickerCallback() {
        return this.stickerCallback;
    }


    /**
     * @return sticker's four corners scaled for drawing
     * top-left/bottom-left/top-right/bottom-right
     */
    public float[] getPointArray() {
        return getDrawerPointArray();
    }


    /**
     * Set the sticker points
     * <p>
     * This resets the cached scale
     * Note : length of input should be 8
     *
     * @param points sticker points
     */
    public void setStickerPoint(float[] points) {

        if (points != null && points.length == 8) {
            // The input is copied so later changes by the caller do not move the sticker. Input of
            // any length other than 8 is ignored, though a redraw still happens. No callback is
            // sent.
            this.stickerPoints = points.clone();
            cachedScale = -10000f;
        }

        invalidate();


    }

    /**
     * Move the grasped handle by the user's event
     *
     * @param event this is the event
     */
    private void onPointerMove(MotionEvent event) {
        if (primaryPointer != -1 && activeHandle >= 0
                && event.getActionIndex() == primaryPointer
                && primaryPoint != null) {

            final float x = toLocalX(event.getX());
            final float y = toLocalY(event.getY());

            final float deltaX = x - primaryPoint[0];
            final float deltaY = y - primaryPoint[1];

            // user is moving one handler
            // if handler is on a corner, rotate and scale around the center
            // (or move the corner alone in shape/preview mode)
            // if handler is on an edge, stretch that edge
            if (activeHandle < 4) {

                if (mode == Mode.SIZE) {
                    // In SIZE mode a corner drag keeps the center fixed. Set 1 is the previous
                    // touch and its mirror through the center, and set 2 is the new touch and its
                    // mirror. Both segments are centered on the center, so the similarity only
                    // rotates and scales about it. For example, with the center at (100,100) and a
                    // touch moving from (150,100) to (200,100), the segment 50..150 maps onto
                    // 0..200, a scale of 2 about (100,100).
                    similarityMatrix(transform,
                            primaryPoint[0], primaryPoint[1],
                            center.x * 2f -
                                    primaryPoint[0], center.y * 2f - primaryPoint[1],

                            x, y,
                            center.x * 2f - x, center.y * 2f - y
                    );
                    applyTransform();
                } else if (mode == Mode.SHAPE || mode == Mode.PREVIEW) {
                    // In SHAPE and PREVIEW mode the corner moves alone by the step, which can make
                    // the quadrilateral non-rectangular.
                    stickerPoints[activeHandle * 2] += deltaX;
                    stickerPoints[activeHandle * 2 + 1] += deltaY;
                }


            } else {

                // oAnchor/dAnchor: corners of the opposite edge
                // lAnchor/rAnchor: corners of the grasped edge
                int oAnchor, dAnchor, lAnchor, rAnchor;

                // Corner storage order is TL=0, BL=1, TR=2, BR=3. Handle 4 is the top edge (0,2)
                // opposite the bottom (1,3). Handle 5 is the bottom edge opposite the top. Handle
                // 6 is the left edge (0,1) opposite the right (2,3). Any other value is the right
                // edge opposite the left.
                if (activeHandle == 4) {
                    oAnchor = 1;
                    dAnchor = 3;
                    lAnchor = 0;
                    rAnchor = 2;
                } else if (activeHandle == 5) {
                    oAnchor = 0;
                    dAnchor = 2;
                    lAnchor = 1;
                    rAnchor = 3;
                } else if (activeHandle == 6) {
                    oAnchor = 2;
                    dAnchor = 3;
                    lAnchor = 0;
                    rAnchor = 1;
                } else {
                    oAnchor = 0;
                    dAnchor = 1;
                    lAnchor = 2;
                    rAnchor = 3;
                }

                final float px = midpoint(stickerPoints[oAnchor * 2], stickerPoints[dAnchor * 2]);
                final float py = midpoint(stickerPoints[oAnchor * 2 + 1], stickerPoints[dAnchor * 2 + 1]);
                final float qx = midpoint(stickerPoints[lAnchor * 2], stickerPoints[rAnchor * 2]);
                final float qy = midpoint(stickerPoints[lAnchor * 2 + 1], stickerPoints[rAnchor * 2 + 1]);
                // This is the squared length of p→q. It is zero only when both edge midpoints
                // coincide, and then the move returns early with no callback and no redraw.
                final float mod = (float) Math.pow(Math.hypot(qx - px, qy - py), 2f);
                if (mod == 0f) {
                    return;
                }

                // Only the part of the finger step that lies along p→q moves the grasped edge, so
                // the edge slides straight away from or toward the opposite edge. The sideways
                // part is dropped. For example, with p=(0,0), q=(0,10) and a step of (3,4):
                // dot=40, mod=100, so t=(0,4).
                final float tx = (deltaX * (qx - px) + deltaY * (qy - py)) / mod * (qx - px);
                final float ty = (deltaX * (qx - px) + deltaY * (qy - py)) / mod * (qy - py);

                stickerPoints[lAnchor * 2] += tx;
                stickerPoints[lAnchor * 2 + 1] += ty;

                stickerPoints[rAnchor * 2] += tx;
                stickerPoints[rAnchor * 2 + 1] += ty;

                cachedScale = -10000f;
            }

            // notice output changed
            if (stickerCallback != null) {
                this.stickerCallback.onPointsChanged(getPointArray());
            }

            invalidate();
        }
    }


    /**
     * Translate selection by user's event
     *
     * @param event user's touch event
     */
    private void translateByEvent(MotionEvent event) {
        if (primaryPointer != -1
                && event.getActionIndex() == primaryPointer
                && primaryPoint != null) {
            this.transform.postTranslate(
                    toLocalX(event.getX()) - primaryPoint[0],
                    toLocalY(event.getY()) - primaryPoint[1]
            );
            this.applyTransform();
        }
    }

    private float resolveScale(ViewParent viewParent) {
        if (viewParent == null) {
            return 1f;
        }

        // The zoom of the nearest ZoomRelativeLayout ancestor is used. With none, the scale is 1.
        if (viewParent instanceof ZoomRelativeLayout) {
            return ((ZoomRelativeLayout) viewParent).getCurrentScale();
        }

        return resolveScale(viewParent.getParent());
    }

    private float getParentScale() {
        return resolveScale(getParent());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false lets eraser touches pass to the views underneath.
        if (mode == Mode.ERASER || mode == Mode.REERASER) {
            return false;
        }
        boolean result;
        try {

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    float parentScale = getParentScale();
                    if (event.getPointerCount() == 1) {

                        final float x = toLocalX(event.getX());
                        final float y = toLocalY(event.getY());

                        // clear previous event record
                        primaryPoint = null;
                        secondaryPoint = null;

                        // store current event info
                        primaryPointer = event.getActionIndex();
                        secondaryPointer = -1;
                        activeHandle = -1;
                        updateCenter();

                        // find if touch anchor...
                        if (mode == Mode.SIZE) {
                            // mid-top
                            if ((Math.hypot(midpoint(stickerPoints[0], stickerPoints[4]) - x,
                                    midpoint(stickerPoints[1], stickerPoints[5]) - y) < 40f / parentScale)) {
                                activeHandle = 4;
                            }

                            // mid-bottom
                            if ((Math.hypot(midpoint(stickerPoints[2], stickerPoints[6]) - x,
                                    midpoint(stickerPoints[3], stickerPoints[7]) - y) < 40f / parentScale)) {
                                activeHandle = 5;
                            }

                            // mid-left
                            if ((Math.hypot(midpoint(stickerPoints[0], stickerPoints[2]) - x,
                                    midpoint(stickerPoints[1], stickerPoints[3]) - y) < 40f / parentScale)) {
                                activeHandle = 6;
                            }

                            // mid-right
                            if ((Math.hypot(midpoint(stickerPoints[4], stickerPoints[6]) - x,
                                    midpoint(stickerPoints[5], stickerPoints[7]) - y) < 40f / parentScale)) {
                                activeHandle = 7;
                            }
                        }

                        // corners
                        for (int i = 0; i < 4; i++) {
                            if ((Math.hypot(stickerPoints[i * 2] - x,
                                    stickerPoints[i * 2 + 1] - y) < 40f / parentScale)) {
                                activeHandle = i;
                            }
                        }

                        // if user grasps the sticker, set the view to front
                        if (containsPoint(event.getX(), event.getY())) {
                            // This raises the sticker above its siblings so it draws on top and
                            // gets later touches first.
                            bringToFront();
                            if (!getStickerFocusHelper().hasFocus()) {
                                getStickerFocusHelper().requestFocus();
                                startAnimation();
                            }
                            result = true;
                        } else if (getStickerFocusHelper().hasFocus() && activeHandle != -1) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    if (secondaryPointer == -1) {
                        // second finger, don't log event until modified
                        secondaryPoint = null;
                        secondaryPointer = event.getActionIndex();
                    }
                    result = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Priority order is handle drag, then one-finger translate, then two-finger
                    // scale and rotate.
                    if (primaryPointer == -1) {
                        result = false;
                    } else if (activeHandle != -1) {
                        onPointerMove(event);
                        result = true;
                    } else if (secondaryPointer == -1) {
                        translateByEvent(event);
                        result = true;
                    } else {
                        scaleAndRotate(event);
                        result = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Indices are compared rather than pointer ids, so the primary is the pointer
                    // that was at index 0 on ACTION_DOWN.
                    if (primaryPointer == event.getActionIndex()) {
                        // primary pointer is up
                        primaryPointer = -1;
                        primaryPoint = null;
                        activeHandle = -1;
                        result = false;
                    } else {
                        if (secondaryPointer == event.getActionIndex()) {
                            secondaryPointer = -1;
                            secondaryPoint = null;
                        }
                        result = event.getActionIndex() != 1;
                    }
                    break;

                default:
                    result = true;
                    break;
            }
        } finally {

            // update pre-data
            if (primaryPointer != -1) {
                if (primaryPointer < event.getPointerCount()) {
                    primaryPoint = new float[]{
                            toLocalX(event.getX(primaryPointer)),
                            toLocalY(event.getY(primaryPointer))
                    };
                } else {
                    primaryPointer = -1;
                    primaryPoint = null;
                }
            }

            if (secondaryPointer != -1) {
                if (secondaryPointer < event.getPointerCount()) {
                    secondaryPoint = new float[]{
                            toLocalX(event.getX(secondaryPointer)),
                            toLocalY(event.getY(secondaryPointer))
                    };
                } else {
                    secondaryPointer = -1;
                    secondaryPoint = null;
                }
            }
        }

        return result;
    }

    /**
     * Convert X from screen coordinate to local coordinate
     * since getX return distance from left of view, not absolutely locate on
     * screen, so here is no need to calculate transformation
     *
     * @param screenX X-coordinate of screen
     * @return Local coordinate of view
     */
    private float toLocalX(float screenX) {
        return screenX;
    }


    /**
     * Convert Y from screen coordinate to local coordinate
     *
     * @param screenY Y-coordinate of screen
     * @return Local coordinate of view
     */
    private float toLocalY(float screenY) {
        return screenY;
    }


    private void updateCenter() {
        float ax = stickerPoints[0] + (stickerPoints[2] - stickerPoints[0]) / 2;
        float ay = stickerPoints[1] + (stickerPoints[3] - stickerPoints[1]) / 2;
        float bx = stickerPoints[4] + (stickerPoints[6] - stickerPoints[4]) / 2;
        float by = stickerPoints[5] + (stickerPoints[7] - stickerPoints[5]) / 2;
        float cx = stickerPoints[0] + (stickerPoints[4] - stickerPoints[0]) / 2;
        float cy = stickerPoints[1] + (stickerPoints[5] - stickerPoints[1]) / 2;
        float dx = stickerPoints[2] + (stickerPoints[6] - stickerPoints[2]) / 2;
        float dy = stickerPoints[3] + (stickerPoints[7] - stickerPoints[3]) / 2;

        // This intersects the line joining the left and right edge midpoints (a, b) with the line
        // joining the top and bottom midpoints (c, d). These bimedians of a quadrilateral bisect
        // each other, so the result is the mean of the four corners. The denominator is zero only
        // for a degenerate quadrilateral, giving a non-finite center.
        center.x = ((ax - bx) * (cx * dy - dx * cy) - (cx - dx) * (ax * by - bx * ay)) /
                ((cx - dx) * (ay - by) - (ax - bx) * (cy - dy));
        center.y = ((ay - by) * (cx * dy - dx * cy) - (ax * by - bx * ay) * (cy - dy)) /
                ((ay - by) * (cx - dx) - (ax - bx) * (cy - dy));
    }


    /**
     * Get drawable points (four corners scaled around the center)
     *
     * @return Drawable four corners
     */
    private float[] getDrawerPointArray() {
        // This center is the midpoint of the TL–BR diagonal, which is not the center from
        // updateCenter.
        float centerX = (stickerPoints[0] + stickerPoints[6]) / 2;
        float centerY = (stickerPoints[1] + stickerPoints[7]) / 2;
        float scale = this.scale;
        for (int i = 0; i < stickerPoints.length; i += 2) {
            drawPoints[i] = MyGl.lerp(centerX, stickerPoints[i], this.scale);
            drawPoints[i + 1] = MyGl.lerp(centerY, stickerPoints[i + 1], this.scale);
        }
        this.cachedScale = scale;
        // The same array instance is returned and overwritten on every call, including the
        // animation frames. Callbacks that keep the points must copy them.
        return this.drawPoints;
    }


    /**
     * Apply transform to stickerPoints, then reset the transform
     */
    private void applyTransform() {
        // Each gesture step is applied to the corners and then cleared, so transforms never
        // accumulate.
        transform.mapPoints(stickerPoints);
        cachedScale = -10000f;
        transform.reset();

        // notice output changed
        if (stickerCallback != null) {
            this.stickerCallback.onPointsChanged(getPointArray());
        }
        invalidate();
    }


    /**
     * Spin and stretch while user slide two fingers on screen
     *
     * @param event user's touch event
     */
    private void scaleAndRotate(MotionEvent event) {
        if (primaryPointer != -1
                && secondaryPointer != -1
                && primaryPoint != null
                && secondaryPoint != null) {
            similarityMatrix(transform,
                    primaryPoint[0], primaryPoint[1],
                    secondaryPoint[0], secondaryPoint[1],
                    toLocalX(event.getX(primaryPointer)), toLocalY(event.getY(primaryPointer)),
                    toLocalX(event.getX(secondaryPointer)), toLocalY(event.getY(secondaryPointer))
            );

            applyTransform();
        }
    }


    /**
     * Compute the transformation (rotation, uniform scale and translation)
     * that maps the segment of set 1 onto the segment of set 2.
     * If primary point equals secondary point of set 1, the result is identity.
     *
     * @param result output matrix
     * @param ax     primary point of set 1
     * @param ay     primary point of set 1
     * @param bx     secondary point of set 1
     * @param by     secondary point of set 1
     * @param cx     primary point of set 2
     * @param cy     primary point of set 2
     * @param dx     secondary point of set 2
     * @param dy     secondary point of set 2
     * @return calculated transformation matrix
     */
    private static Matrix similarityMatrix(Matrix result,
                                           float ax, float ay, float bx, float by,
                                           float cx, float cy, float dx, float dy) {
        result.reset();
        // When a equals b, norm would be zero, so identity is returned instead of dividing by
        // zero. When c equals d instead, cos and sin are zero and every point maps onto c.
        if (ax == bx && ay == by) {
            return result;
        }

        float abx = ax - bx;
        float aby = ay - by;
        float cdx = cx - dx;
        float cdy = cy - dy;
        // The squared length of a→b. Every matrix entry is divided by it, so the scale is
        // |cd|/|ab|. For example, a=(0,0), b=(1,0), c=(0,0), d=(2,0) gives norm=1, cos=2, sin=0
        // and tx=ty=0, which is a pure scale of 2.
        float norm = aby * aby + abx * abx;
        float cos = aby * cdy + abx * cdx;
        float sin = aby * cdx - abx * cdy;
        float tx = -(ay * bx - ax * by) * (cy - dy) - (ax * bx + ay * by) * (cx + dx)
                + (by * by + bx * bx) * cx + (ay * ay + ax * ax) * dx;
        float ty = -(ax * bx + ay * by) * (cy + dy) + (ay * bx - ax * by) * (cx - dx)
                + (by * by + bx * bx) * cy + (ay * ay + ax * ax) * dy;

        float[] values = {
                cos / norm, sin / norm, tx / norm,
                -sin / norm, cos / norm, ty / norm,
                0F, 0F, 1F
        };
        result.setValues(values);
        return result;
    }

    private Paint obtainPaint(int color) {
        // One Paint is shared, and its color is reset on each call. Each returned paint must be
        // used before the next obtainPaint.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }

        // The width is divided by the zoom so lines stay 2 px on screen. drawLine uses the stroke
        // width even with FILL style.
        paint.setStrokeWidth(2f / getParentScale());
        paint.setColor(color);
        return paint;
    }

    private void drawRotatedSquare(final Canvas canvas,
                                   final float ax, final float ay, final float bx, final float by,
                                   final int color, final int halfSide) {
        canvas.save();
        // The canvas is rotated by the edge angle about the edge midpoint, so the square lines up
        // with the edge.
        canvas.rotate((float) (Math.atan2(by - ay, bx - ax) * 180d / Math.PI),
                midpoint(ax, bx), midpoint(ay, by));
        canvas.drawRect(
                midpoint(ax, bx) - halfSide, midpoint(ay, by) - halfSide,
                midpoint(ax, bx) + halfSide, midpoint(ay, by) + halfSide,
                obtainPaint(color));
        canvas.restore();
    }

    private float midpoint(final float a, final float b) {
        return (a + b) / 2;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (getStickerFocusHelper().hasFocus()) {
            switch (mode) {
                case SIZE:
                    drawBorder(canvas);
                    drawSizeHandles(canvas);
                    break;
                case SHAPE:
                    drawBorder(canvas);
                    drawShapeHandles(canvas);
                    break;
                // PREVIEW shows only the corner handles, without a border.
                case PREVIEW:
                    drawShapeHandles(canvas);
                    break;
                case ERASER:
                case REERASER:
                case NONE:
                    break;
            }
        }
    }


    private final int handleFillColor = Color.WHITE;
    private final int handleStrokeColor = 0xFF007DFE;
    private final float smallRadius = DensityUtils.dpToPx(4F);
    private final float mediumRadius = DensityUtils.dpToPx(5F);
    private final float largeRadius = DensityUtils.dpToPx(6F);
    private final float extraLargeRadius = DensityUtils.dpToPx(7F);

    private void drawBorder(Canvas canvas) {
        final float[] data = getDrawerPointArray();
        drawBorderLine(canvas, data[0], data[1], data[2], data[3], handleFillColor);
        drawBorderLine(canvas, data[0], data[1], data[4], data[5], handleFillColor);
        drawBorderLine(canvas, data[6], data[7], data[2], data[3], handleFillColor);
        drawBorderLine(canvas, data[6], data[7], data[4], data[5], handleFillColor);
    }

    private void drawSizeHandles(Canvas canvas) {
        final float[] data = getDrawerPointArray();
        float pScale = getParentScale();
        // Handle sizes are divided by the zoom to keep their on-screen size, then truncated to
        // whole pixels.
        final int size = (int) (mediumRadius / pScale);
        final int subSize = (int) (smallRadius / pScale);
        canvas.drawCircle(data[0], data[1], size, obtainPaint(handleFillColor));
        canvas.drawCircle(data[2], data[3], size, obtainPaint(handleFillColor));
        canvas.drawCircle(data[4], data[5], size, obtainPaint(handleFillColor));
        canvas.drawCircle(data[6], data[7], size, obtainPaint(handleFillColor));

        drawRotatedSquare(canvas, data[0], data[1], data[2], data[3], handleFillColor, size);
        drawRotatedSquare(canvas, data[0], data[1], data[4], data[5], handleFillColor, size);
        drawRotatedSquare(canvas, data[6], data[7], data[2], data[3], handleFillColor, size);
        drawRotatedSquare(canvas, data[6], data[7], data[4], data[5], handleFillColor, size);

        // The smaller blue squares drawn over the white ones leave a white rim.
        drawRotatedSquare(canvas, data[0], data[1], data[2], data[3], handleStrokeColor, subSize);
        drawRotatedSquare(canvas, data[0], data[1], data[4], data[5], handleStrokeColor, subSize);
        drawRotatedSquare(canvas, data[6], data[7], data[2], data[3], handleStrokeColor, subSize);
        drawRotatedSquare(canvas, data[6], data[7], data[4], data[5], handleStrokeColor, subSize);

    }

    private void drawShapeHandles(Canvas canvas) {
        final float[] data = getDrawerPointArray();
        float pScale = getParentScale();
        final float fillRadius = (int) (extraLargeRadius / pScale);
        final float strokeRadius = (int) (largeRadius / pScale);

        canvas.drawCircle(data[0], data[1], fillRadius, obtainPaint(handleFillColor));
        canvas.drawCircle(data[2], data[3], fillRadius, obtainPaint(handleFillColor));
        canvas.drawCircle(data[4], data[5], fillRadius, obtainPaint(handleFillColor));
        canvas.drawCircle(data[6], data[7], fillRadius, obtainPaint(handleFillColor));

        canvas.drawCircle(data[0], data[1], strokeRadius, obtainPaint(handleStrokeColor));
        canvas.drawCircle(data[2], data[3], strokeRadius, obtainPaint(handleStrokeColor));
        canvas.drawCircle(data[4], data[5], strokeRadius, obtainPaint(handleStrokeColor));
        canvas.drawCircle(data[6], data[7], strokeRadius, obtainPaint(handleStrokeColor));
    }


    /**
     * @param canvas
     * @param ax     x-coordinate of start point
     * @param ay     y-coordinate of start point
     * @param bx     x-coordinate of end point
     * @param by     y-coordinate of end point
     * @param color
     */
    private void drawBorderLine(Canvas canvas,
                                final float ax, final float ay, final float bx, final float by,
                                final int color) {
        canvas.drawLine(ax, ay, bx, by, obtainPaint(color));
    }


    public void setVisibility(boolean visible) {
        if (visible) {
            setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Receives the sticker points whenever they change
     */
    public interface StickerCallback {


        /**
         * Called with the current sticker points
         * @param points
         */
        void onPointsChanged(float[] points);
    }
}
