/*
 * Overlays two white circles, one per eye, and lets a drag or a pinch edit the circle on the side
 * of the split line where the touch began. setEyesFloats supplies normalized landmarks and eye
 * centers, and updateEyePoints turns them into a pixel box per eye, waiting for onLayout while the
 * size is zero. onTouchEvent routes moves to a one- or two-finger handler that fills a per-event
 * matrix, which applyTransform maps onto the active box. Its finally block records pointer
 * positions as the next baseline. Box changes reach the ColorlensCallback as normalized corners.
 */
package com.lorrelio.manly_pro.widget;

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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.GeometryUtils;
import com.lorrelio.manly_pro.weight.ZoomRelativeLayout;

import java.util.ArrayList;

public class ColorlensView extends View implements Contract {
    private final String TAG = "ColorlensView";
    /**
     * Expected to hold 24 floats, which are 12 normalized x,y landmarks. updateEyePoints reads
     * points 1, 2, 4 and 5 for the left eye and 7, 8, 10 and 11 for the right.
     */
    private float[] eyesFloats;

    /**
     * Normalized x,y of each eye center. The single-finger clamp keeps each box center within
     * reach of these.
     */
    private float[] leftCenter;
    private float[] rightCenter;
    private float[] faceFloats;
    private ArrayList<PointF> faceDetList;
    private ArrayList<PointF> faceDetParentList;

    /**
     * Normalized eye size. It is scaled by viewWidth for box width, but by viewHeight for box
     * height and for the move and scale limits.
     */
    private float leftEyeSize;
    private float rightEyeSize;

    private float viewWidth;
    private float viewHeight;
    /**
     * Set when eye data arrives before layout, so onLayout runs updateEyePoints once the sizes are
     * known.
     */
    private boolean needsEyeUpdate;

    /**
     * Raw movement beyond this distance from the down point marks the gesture as a drag rather
     * than a tap.
     */
    private final float touchSlop = DensityUtils.dpToPx(8);

    /**
     * Pointer positions recorded at the end of the previous touch event, so each move applies only
     * the delta since then.
     */
    private float[] downPoint1;
    private float[] downPoint2;
    /**
     * Pointer indices (not ids) of the first and second finger, with -1 meaning absent.
     */
    private int pointerIndex1 = -1;
    private int pointerIndex2 = -1;

    /**
     * Screen coordinates of ACTION_DOWN, compared with raw move coordinates for the touch-slop
     * test.
     */
    private float downRawX;
    private float downRawY;
    private boolean dragged;

    private float initialRatio = 0.2f;

    // 分割线比例，0=全是右眼，1=全是左眼
    private float splitRatio = 0.5f;


    /**
     * Holds only the current event's translation or scale. applyTransform maps it onto the active
     * box and then resets it.
     */
    private final Matrix transformMatrix = new Matrix();

    /**
     * Eye box corners in view pixels, ordered (left,top), (left,bottom), (right,top),
     * (right,bottom) as built in updateEyePoints. They are all zeros until the first build.
     */
    private float[] leftEyePoints = new float[8];
    private float[] rightEyePoints =  new float[8];
    /**
     * Pixel copy of the 12 landmarks, filled in updateEyePoints.
     */
    private float[] scaledEyePoints = new float[3 * 8];
    private PointF touchDownPoint = new PointF();
    private Matrix scaleMatrix = new Matrix();
    /**
     * Chooses which box gestures edit, decided anew on each ACTION_DOWN from splitRatio.
     */
    private boolean leftEyeActive = true;
    /**
     * interrupted hides both circles and refuses touches. interruptByClick, set by a tap outside
     * both eyes, hides the circles and lets only a down inside an eye start a gesture.
     */
    private boolean interrupted = false;
    private boolean interruptByClick = false;

    private Paint circlePaint;
    private ColorlensCallback callback;
    /**
     * Scratch matrix reused by getLeftPointArray and getRightPointArray.
     */
    private Matrix mirrorMatrix =new Matrix();

    public ColorlensView(Context context) {
        super(context);
    }

    public ColorlensView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorlensView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorlensView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Takes effect on the next ACTION_DOWN only, and no redraw is requested.
     */
    public void setSplitLine(float ratio) {
        splitRatio = ratio;
    }

    /**
     * The arrays are kept by reference. With a zero view size, building the pixel boxes waits for
     * onLayout; otherwise they are built and redrawn at once.
     */
    public void setEyesFloats(float[] eyesFloats, float[] leftAvg, float[] rightAvg) {
        this.eyesFloats = eyesFloats;
        this.leftCenter = leftAvg;
        this.rightCenter = rightAvg;
        if (viewWidth == 0 || viewHeight == 0) {
            needsEyeUpdate = true;
        } else {
            updateEyePoints();
            invalidate();
        }
    }

    /**
     * Data of the wrong shape is logged and the existing boxes stay as they are. Each eye size is
     * the distance between the midpoints of two landmark pairs, times 1.6.
     */
    private void updateEyePoints() {
        if (eyesFloats == null || eyesFloats.length != 24 || leftCenter == null || leftCenter.length != 2
                || rightCenter == null || rightCenter.length != 2) {
            Log.e(TAG, "---log---setEyesFloat -数据错误！>");
            return;
        }

        leftEyeSize = GeometryUtils.distance(midpoint(eyesFloats[2], eyesFloats[4]), midpoint(eyesFloats[3], eyesFloats[5]), midpoint(eyesFloats[10], eyesFloats[8]), midpoint(eyesFloats[11], eyesFloats[9])) * 1.6f;
        rightEyeSize = GeometryUtils.distance(midpoint(eyesFloats[14], eyesFloats[16]), midpoint(eyesFloats[15], eyesFloats[17]), midpoint(eyesFloats[22], eyesFloats[20]), midpoint(eyesFloats[23], eyesFloats[21])) * 1.6f;

        // A box is built only while its width is zero, so later landmark updates keep the user's
        // edits. Example: center (0.4, 0.5), size 0.1 and view 1000x2000 give x 350..450 and y
        // 900..1100.
        if (leftEyePoints[6] - leftEyePoints[0] == 0) {
            leftEyePoints[0] = (leftCenter[0] - leftEyeSize / 2) * viewWidth;
            leftEyePoints[1] = (leftCenter[1] - leftEyeSize / 2) * viewHeight;
            leftEyePoints[2] = (leftCenter[0] - leftEyeSize / 2) * viewWidth;
            leftEyePoints[3] = (leftCenter[1] + leftEyeSize / 2) * viewHeight;
            leftEyePoints[4] = (leftCenter[0] + leftEyeSize / 2) * viewWidth;
            leftEyePoints[5] = (leftCenter[1] - leftEyeSize / 2) * viewHeight;
            leftEyePoints[6] = (leftCenter[0] + leftEyeSize / 2) * viewWidth;
            leftEyePoints[7] = (leftCenter[1] + leftEyeSize / 2) * viewHeight;
        }

        if (rightEyePoints[6] - rightEyePoints[0] == 0) {
            rightEyePoints[0] = (rightCenter[0] - rightEyeSize / 2) * viewWidth;
            rightEyePoints[1] = (rightCenter[1] - rightEyeSize / 2) * viewHeight;
            rightEyePoints[2] = (rightCenter[0] - rightEyeSize / 2) * viewWidth;
            rightEyePoints[3] = (rightCenter[1] + rightEyeSize / 2) * viewHeight;
            rightEyePoints[4] = (rightCenter[0] + rightEyeSize / 2) * viewWidth;
            rightEyePoints[5] = (rightCenter[1] - rightEyeSize / 2) * viewHeight;
            rightEyePoints[6] = (rightCenter[0] + rightEyeSize / 2) * viewWidth;
            rightEyePoints[7] = (rightCenter[1] + rightEyeSize / 2) * viewHeight;
        }

        for (int i = 0; i < eyesFloats.length / 2; i++) {
            scaledEyePoints[i * 2] = eyesFloats[i * 2] * viewWidth;
            scaledEyePoints[i * 2 + 1] = eyesFloats[i * 2 + 1] * viewHeight;
        }
        // Reports both eyes, unlike notifyEyePointsChanged, which reports only the active one.
        if (callback!=null){
            callback.onEyePointsChanged(true,getLeftPointArray());
            callback.onEyePointsChanged(false,getRightPointArray());
        }
    }


    /**
     * Reports only the eye being edited. It skips reporting whenever the left box has zero width
     * or height, whichever eye is active.
     */
    private void notifyEyePointsChanged() {
        if (callback!=null&&!isEyeCollapsed(leftEyePoints)) {
            if (leftEyeActive) {
                callback.onEyePointsChanged(true, getLeftPointArray());
            } else {
                callback.onEyePointsChanged(false, getRightPointArray());
            }
        }
    }


    /**
     * Reports both eyes' normalized corners without changing any state.
     */
    public void notifyPointsChanged() {
        if (callback!=null){
            callback.onEyePointsChanged(true,getLeftPointArray());
            callback.onEyePointsChanged(false,getRightPointArray());
        }
    }


    /**
     * Caches the laid-out size that all pixel conversion and normalization use, then runs any
     * deferred box build.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (needsEyeUpdate) {
            needsEyeUpdate = false;
            updateEyePoints();
        }
    }

    /**
     * Each circle is centered on its box with a radius of half the left edge (corner 0 to corner
     * 1), i.e. half the box height. A 200-pixel-tall box draws radius 100.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (interrupted ||interruptByClick) {
            return;
        }
        float cx1 = midpoint(leftEyePoints[0], leftEyePoints[6]);
        float cy1 = midpoint(leftEyePoints[1], leftEyePoints[7]);
        float r1  = GeometryUtils.distance(leftEyePoints[0], leftEyePoints[1], leftEyePoints[2], leftEyePoints[3]) / 2;

        float cx2 = midpoint(rightEyePoints[0], rightEyePoints[6]);
        float cy2 = midpoint(rightEyePoints[1], rightEyePoints[7]);
        float r2  = GeometryUtils.distance(rightEyePoints[0], rightEyePoints[1], rightEyePoints[2], rightEyePoints[3]) / 2;

        canvas.drawCircle(cx1, cy1, r1, getCirclePaint());
        canvas.drawCircle(cx2, cy2, r2, getCirclePaint());
    }

    /**
     * The Paint is created once and reused; only the stroke width is refreshed on each draw.
     */
    private Paint getCirclePaint() {
        if (circlePaint == null) {
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setColor(Color.WHITE);
        }
        float scale = getParentScale();
        // Divides by the nearest ZoomRelativeLayout scale, so a scale of 2 gives a 1-pixel stroke.
        // With no such ancestor, the width stays 2.
        circlePaint.setStrokeWidth(2f/scale);
        return circlePaint;
    }


    private float getParentScale() {
        return findZoomScale(getParent());
    }

    /**
     * Walks the parent chain recursively and returns the first ZoomRelativeLayout's current scale,
     * or 1.0 when the chain ends.
     */
    private float findZoomScale(ViewParent parent) {
        if (parent == null) {
            return 1.0f;
        } else if (parent instanceof ZoomRelativeLayout) {
            return ((ZoomRelativeLayout) parent).getCurrentScale();
        }
        return findZoomScale(parent.getParent());
    }

    /**
     * Returns its argument unchanged, so event coordinates are used directly as view pixels.
     */
    private float toLocalX(float x) {
        return x;
    }

    private float toLocalY(float y) {
        return y;
    }

    /**
     * Only the active box is mapped. Resetting afterwards stops the next event's transform from
     * compounding with this one.
     */
    private void applyTransform() {
        if (leftEyeActive) {
            transformMatrix.mapPoints(leftEyePoints);
        } else {
            transformMatrix.mapPoints(rightEyePoints);
        }
        transformMatrix.reset();
        notifyEyePointsChanged();
        invalidate();
    }

    public float[] getEyesFloats() {
        return eyesFloats;
    }


    // 左眼范围，4个点归一化后的坐标
    public float[] getLeftPointArray() {
        // Divides by the view size, then scales x by viewHeight/viewWidth about the box's own
        // normalized center, leaving y unchanged. For a 1000x2000 view, x 350..450 becomes
        // 0.35..0.45 and then 0.3..0.5. Before layout viewWidth is 0, so the results are not
        // finite.
        if (leftEyePoints == null || leftEyePoints.length != 8) {
            return null;
        }
        float[] array = leftEyePoints.clone();
        for (int i = 0 ; i < array.length ; i+=2) {
            array[i] /= viewWidth;
            array[i + 1] /= viewHeight;
        }
        mirrorMatrix.setScale(viewHeight/viewWidth, 1, (array[0]+array[6])/2, 0);
        mirrorMatrix.mapPoints(array);
        return array;
    }

    // 右眼范围，4个点归一化后的坐标
    public float[] getRightPointArray() {
        // Same normalization as the left array, applied to the right box.
        if (rightEyePoints == null || rightEyePoints.length != 8) {
            return null;
        }
        float[] array = rightEyePoints.clone();
        for (int i = 0 ; i < array.length ; i+=2) {
            array[i] /= viewWidth;
            array[i + 1] /= viewHeight;
        }
        mirrorMatrix.setScale(viewHeight/viewWidth, 1, (array[0]+array[6])/2, 0);
        mirrorMatrix.mapPoints(array);
        return array;
    }

    /**
     * Takes pixel corners in the leftEyePoints order and stores the caller's array itself. Wrong
     * lengths are ignored and no redraw is requested. Because the box then has width,
     * updateEyePoints will not rebuild it.
     */
    public void setLeftEyePointArray(float[] points) {
        if (points == null || points.length != 8) {
            return;
        }
        leftEyePoints = points;
        if (callback!=null){
            callback.onEyePointsChanged(true, getLeftPointArray());
        }
    }

    public void setRightEyePointArray(float[] points) {
        if (points == null || points.length != 8) {
            return;
        }
        rightEyePoints = points;
        if (callback!=null){
            callback.onEyePointsChanged(false, getRightPointArray());
        }
    }

    /**
     * Returns a pixel-space copy, unlike getLeftPointArray, which normalizes.
     */
    public float[] getLeftEyePointArray() {
        return leftEyePoints.clone();
    }

    public float[] getRightEyePointArray() {
        return rightEyePoints.clone();
    }

    /**
     * An eye counts as collapsed when it is missing, wrongly sized, or has zero or NaN width or
     * height.
     */
    private boolean isEyeCollapsed(float[] eyePoints) {
        return eyePoints == null || eyePoints.length != 8 || !(Math.abs(eyePoints[0] - eyePoints[6]) > 0) || !(Math.abs(eyePoints[1] - eyePoints[7]) > 0);
    }

    /**
     * Acts only when the event's action index equals the first pointer's index. The delta is
     * measured from the position the previous event recorded.
     */
    private void handleSingleFingerMove(MotionEvent e) {
        if (pointerIndex1 == -1 || e.getActionIndex() != pointerIndex1 || downPoint1 == null) {
            return;
        }
        float x2 = toLocalX(e.getX());
        float y2 = toLocalY(e.getY());

        float tx = x2 - downPoint1[0];
        float ty = y2 - downPoint1[1];

        if (leftEyeActive && leftCenter != null) {
            // 限制眼球可移动半径以防飞出眼睛区域
            float leftEyeBallCenterX = leftCenter[0] * viewWidth;
            float leftEyeBallCenterY = leftCenter[1] * viewHeight;
            float leftCenterX = midpoint(leftEyePoints[0], leftEyePoints[6]);
            float leftCenterY = midpoint(leftEyePoints[1], leftEyePoints[7]);
            float maxDistance = leftEyeSize / 2 * viewHeight;

            // Clamps each axis separately so the box center stays within maxDistance of the
            // landmark center. Example: center 430, landmark 400, maxDistance 100 and tx 100 would
            // give 530, so tx becomes 70 and the center lands at 500.
            if (tx < 0 && leftEyeBallCenterX - (leftCenterX + tx) > maxDistance) {
                tx = leftEyeBallCenterX - leftCenterX - maxDistance;
            } else if (tx > 0 && leftCenterX + tx - leftEyeBallCenterX > maxDistance) {
                tx = maxDistance - (leftCenterX - leftEyeBallCenterX);
            }
            if (ty < 0 && leftEyeBallCenterY - (leftCenterY + ty) > maxDistance) {
                ty = leftEyeBallCenterY - leftCenterY - maxDistance;
            } else if (ty > 0 && leftCenterY + ty - leftEyeBallCenterY > maxDistance) {
                ty = maxDistance - (leftCenterY - leftEyeBallCenterY);
            }

        } else if (!leftEyeActive && rightCenter != null) {
            // 限制眼球可移动半径以防飞出眼睛区域
            float rightEyeBallCenterX = rightCenter[0] * viewWidth;
            // Same per-axis clamp, applied to the right box.
            float rightEyeBallCenterY = rightCenter[1] * viewHeight;
            float rightCenterX = midpoint(rightEyePoints[0], rightEyePoints[6]);
            float rightCenterY = midpoint(rightEyePoints[1], rightEyePoints[7]);
            float maxDistance = rightEyeSize / 2 * viewHeight;

            if (tx < 0 && rightEyeBallCenterX - (rightCenterX + tx) > maxDistance) {
                tx = rightEyeBallCenterX - rightCenterX - maxDistance;
            } else if (tx > 0 && rightCenterX + tx - rightEyeBallCenterX > maxDistance) {
                tx = maxDistance - (rightCenterX - rightEyeBallCenterX);
            }
            if (ty < 0 && rightEyeBallCenterY - (rightCenterY + ty) > maxDistance) {
                ty = rightEyeBallCenterY - rightCenterY - maxDistance;
            } else if (ty > 0 && rightCenterY + ty - rightEyeBallCenterY > maxDistance) {
                ty = maxDistance - (rightCenterY - rightEyeBallCenterY);
            }
        }
        transformMatrix.postTranslate(tx, ty);
        applyTransform();
    }

    /**
     * Two fingers only scale the active box about its center; no translation is applied.
     */
    private void handleTwoFingerMove(MotionEvent e) {
        if (pointerIndex1 == -1 || pointerIndex2 == -1 || downPoint1 == null || downPoint2 == null) {
            return;
        }
        float oldX1 = downPoint1[0];
        float oldY1 = downPoint1[1];
        float oldX2 = downPoint2[0];
        float oldY2 = downPoint2[1];

        float newX1 = toLocalX(e.getX(pointerIndex1));
        float newY1 = toLocalY(e.getY(pointerIndex1));
        float newX2 = toLocalX(e.getX(pointerIndex2));
        float newY2 = toLocalY(e.getY(pointerIndex2));
        computeScaleMatrix(transformMatrix, oldX1, oldY1, oldX2, oldY2, newX1, newY1, newX2, newY2);
        applyTransform();
    }

    /**
     * The matrix is reset first, so a rejected step leaves an identity matrix. When the old
     * pointers coincide, scaling is skipped because their distance would be a zero divisor.
     */
    private Matrix computeScaleMatrix(Matrix matrixOut, float oldX1, float oldY1, float oldX2, float oldY2, float newX1, float newY1, float newX2, float newY2) {
        matrixOut.reset();
        if (oldX1 != oldX2 || oldY1 != oldY2) {
            float scale = GeometryUtils.distance(newX1, newY1, newX2, newY2) / GeometryUtils.distance(oldX1, oldY1, oldX2, oldY2);
            if (leftEyeActive) {
                // A step is dropped, not clamped, if the box's left edge would leave the range
                // from half to 1.5 times eyeSize*viewHeight. Size 0.1 and height 2000 allow 100 to
                // 300, so an edge of 250 scaled by 1.3 (325) is ignored.
                if (GeometryUtils.distance(leftEyePoints[0], leftEyePoints[1], leftEyePoints[2], leftEyePoints[3]) * scale > leftEyeSize * viewHeight * 1.5f) {
                    // 限制眼睛最大放大倍数
                } else if (GeometryUtils.distance(leftEyePoints[0], leftEyePoints[1], leftEyePoints[2], leftEyePoints[3]) * scale < leftEyeSize * viewHeight / 2) {
                    // 限制眼睛最小缩小倍数
                } else {
                    matrixOut.setScale(scale, scale, midpoint(leftEyePoints[0], leftEyePoints[6]), midpoint(leftEyePoints[1], leftEyePoints[7]));

                }
            } else {
                // Same limits, applied to the right box.
                if (GeometryUtils.distance(rightEyePoints[0], rightEyePoints[1], rightEyePoints[2], rightEyePoints[3]) * scale > rightEyeSize * viewHeight * 1.5f) {
                    // 限制眼睛最大放大倍数
                } else if (GeometryUtils.distance(rightEyePoints[0], rightEyePoints[1], rightEyePoints[2], rightEyePoints[3]) * scale < rightEyeSize * viewHeight / 2) {
                    // 限制眼睛最小缩小倍数
                } else {
                    matrixOut.setScale(scale, scale, midpoint(rightEyePoints[0], rightEyePoints[6]), midpoint(rightEyePoints[1], rightEyePoints[7]));
                }
            }
        }
        return matrixOut;
    }

    private float midpoint(float value1, float value2) {
        return (value1 + value2) / 2;
    }

    /**
     * Corners are taken in the order 0, 1, 3, 2 so the polygon walks the perimeter instead of
     * crossing itself. The test uses the event's first pointer position.
     */
    private boolean isTouchInsideEye(MotionEvent e) {
        float[] bound1 = {
                leftEyePoints[0], leftEyePoints[1],
                leftEyePoints[2], leftEyePoints[3],
                leftEyePoints[6], leftEyePoints[7],
                leftEyePoints[4], leftEyePoints[5]
        };
        float[] bound2 = {
                rightEyePoints[0], rightEyePoints[1],
                rightEyePoints[2], rightEyePoints[3],
                rightEyePoints[6], rightEyePoints[7],
                rightEyePoints[4], rightEyePoints[5]
        };
        return GeometryUtils.isPointInPolygon(bound1, e.getX(), e.getY())
                || GeometryUtils.isPointInPolygon(bound2, e.getX(), e.getY());
    }

    /**
     * Returning false while interrupted keeps this view from handling the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (interrupted) {
            return false;
        }
        try {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    getParentScale();
                    float x = toLocalX(e.getX());
                    float y = toLocalY(e.getY());
                    downPoint1 = null;
                    downPoint2 = null;
                    dragged = false;
                    downRawX = e.getRawX();
                    downRawY = e.getRawY();
                    // A new gesture clears earlier pointers and the drag flag. The eye is picked
                    // by comparing x/viewWidth with splitRatio.
                    pointerIndex1 = e.getActionIndex();
                    touchDownPoint.set(x,y);
                    pointerIndex2 = -1;
                    if ((x / viewWidth) < splitRatio) {
                        leftEyeActive = true;
                    } else {
                        leftEyeActive = false;
                    }
                    // While the circles are hidden by a tap, a down outside both eyes is declined.
                    // A down inside is consumed, so its tap can show the circles again.
                    if (interruptByClick) {
                        return isTouchInsideEye(e);
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (interruptByClick) {
                        return false;
                    }
                    // Only the first extra finger is tracked; further fingers are ignored until it
                    // lifts.
                    if (pointerIndex2 == -1) {
                        downPoint2 = null;
                        pointerIndex2 = e.getActionIndex();
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // The drag flag latches once the raw distance exceeds touchSlop and stays set
                    // for the rest of the gesture.
                    float rawDis = GeometryUtils.distance(e.getRawX(), e.getRawY(), downRawX, downRawY);
                    if (!dragged && rawDis > touchSlop) {
                        dragged = true;
                    }
                    if (interruptByClick) {
                        return false;
                    }
                    if (pointerIndex1 == -1) {
                        return false;
                    }
                    if (pointerIndex2 == -1) {
                        handleSingleFingerMove(e);
                    } else {
                        // A two-finger move always counts as a drag, so lifting a finger
                        // afterwards does not toggle interruptByClick.
                        dragged = true;
                        handleTwoFingerMove(e);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    invalidate();
                    // A tap without dragging hides the circles if it ended outside both eyes and
                    // shows them if it ended inside.
                    if (!dragged) {
                        setInterruptByClick(!isTouchInsideEye(e));
                    }
                    // Lifting the first finger ends editing for this gesture. Later moves return
                    // false until a new ACTION_DOWN, even if the second finger stays down.
                    if (pointerIndex1 == e.getActionIndex()) {
                        pointerIndex1 = -1;
                        downPoint1 = null;
                        return false;
                    } else if (pointerIndex2 == e.getActionIndex()) {
                        pointerIndex2 = -1;
                        downPoint2 = null;
                    }
                    if (e.getActionIndex() == 1 || interruptByClick) {
                        return false;
                    }
                }
                break;
            }
        } finally {
            // 记录各触点当前位置，作为下一次移动的起点
            if (pointerIndex1 != -1) {
                // Runs after every branch, early returns included. An index beyond the event's
                // pointer count is dropped rather than read.
                if (pointerIndex1 < e.getPointerCount()) {
                    downPoint1 = new float[]{toLocalX(e.getX(pointerIndex1)), toLocalY(e.getY(pointerIndex1))};
                } else {
                    pointerIndex1 = -1;
                    downPoint1 = null;
                }
            }
            if (pointerIndex2 != -1) {
                if (pointerIndex2 < e.getPointerCount()) {
                    downPoint2 = new float[]{toLocalX(e.getX(pointerIndex2)), toLocalY(e.getY(pointerIndex2))};
                } else {
                    pointerIndex2 = -1;
                    downPoint2 = null;
                }
            }
        }
        return true;
    }

    /**
     * Clearing the interrupt also clears the tap-based hiding, so both circles show again.
     */
    public void setInterrupt(boolean interrupt) {
        if (!interrupt) {
            setInterruptByClick(false);
        }
        interrupted = interrupt;
        invalidate();
    }

    public void setInterruptByClick(boolean interruptByClick) {
        this.interruptByClick = interruptByClick;
        invalidate();
    }


    public float[] getFaceFloats() {
        return faceFloats;
    }

    public void setFaceFloats(float[] faceFloats) {
        this.faceFloats = faceFloats;
    }

    public ArrayList<PointF> getFaceDetList() {
        return faceDetList;
    }

    public void setFaceDetList(ArrayList<PointF> faceDetList) {
        this.faceDetList = faceDetList;
    }

    public ArrayList<PointF> getFaceDetParentList() {
        return faceDetParentList;
    }

    public void setFaceDetParentList(ArrayList<PointF> faceDetParentList) {
        this.faceDetParentList = faceDetParentList;
    }

    /**
     * The callback is invoked from touch handling and from the methods that build or replace a
     * box.
     */
    public void setColorlensCallback(ColorlensCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives normalized corners as produced by getLeftPointArray or getRightPointArray, with
     * isLeft telling which eye.
     */
    public interface ColorlensCallback {
        void onEyePointsChanged(boolean isLeft, float[] points);
    }
}
