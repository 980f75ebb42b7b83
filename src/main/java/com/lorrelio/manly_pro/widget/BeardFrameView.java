/*
 * An overlay view that keeps a four-corner quad (eight floats, x/y pairs in view pixels) for a
 * beard sticker. A touch inside the quad drags it with one finger, or with two fingers moves,
 * rotates and scales it, but only while the face focus helper is active; each change is sent to
 * BeardCallback. A tap inside the quad first set by setScaledPoints, with no movement past the
 * touch slop, restores that quad. The view also turns normalized eye landmarks into pixel eye
 * boxes for a ColorlensCallback, and draws two jaw guide curves from the face detection parent
 * points. Width and height are only known after onLayout, so eye data that arrives earlier waits
 * until then, and setScaledPoints must run before the first touch because the hit test reads
 * originalPoints.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.EventDispatcher;
import com.lorrelio.manly_pro.utils.GeometryUtils;
import com.lorrelio.manly_pro.weight.ZoomRelativeLayout;
import com.lorrelio.manly_pro.widget.focus.FaceFocusHelper;
import com.lorrelio.manly_pro.widget.focus.FocusHelper;
import com.lorrelio.manly_pro.widget.focus.FocusRedrawListener;

import java.util.ArrayList;

public class BeardFrameView extends View implements Contract, FocusRedrawListener {
    private final int normalColor = Color.WHITE;
    private final int focusColor = 0XFF007DFE;
    private final float strokeWidth = DensityUtils.dpToPx(2);
    private final float handleRadius = DensityUtils.dpToPx(4);
    private final float cornerSize = DensityUtils.dpToPx(5);
    private final float borderSize = DensityUtils.dpToPx(6);
    private final float edgeSize = DensityUtils.dpToPx(7);

    private BeardCallback beardCallback;
    private ColorlensView.ColorlensCallback colorlensCallback;
    /**
     * Only stored here and passed unchanged to OnBeardClickListener when the original quad is
     * tapped.
     */
    private float[] faceFloats;
    private ArrayList<PointF> faceDetList;  //脸部检测点
    private ArrayList<PointF> faceDetParentList;//脸部检测父坐标点
    private PointF rightAssistPoint;
    private PointF leftAssistPoint;
    /**
     * The current corners as x0,y0..x3,y3. Corners 0 and 3 are diagonal opposites, so the outline
     * runs 0→1→3→2.
     */
    private float[] beardPoints;
    /**
     * A snapshot of the quad taken by setScaledPoints; it is used as the reset target and as the
     * second hit-test area.
     */
    private float[] originalPoints;
    private float[] eyesFloats;
    private float[] leftEyeCenter;
    private float[] rightEyeCenter;
    private float leftEyeSize;
    private float rightEyeSize;
    private boolean assistLinesEnabled = true;

    private float viewWidth;
    private float viewHeight;
    private boolean eyesPending;
    /**
     * Corners in view pixels, in the order (left, top), (left, bottom), (right, top), (right,
     * bottom).
     */
    private float[] leftEyePoints = new float[8];
    private float[] rightEyePoints = new float[8];
    /**
     * Twelve eye landmarks scaled from normalized to pixel coordinates by updateEyePoints.
     */
    private float[] eyePoints = new float[24];

    private boolean firstLayout = true;
    private Path path;
    private Paint paint;
    private FaceFocusHelper faceFocusHelper;
    private FocusHelper stickerFocusHelper;
    private float downRawX;
    private float downRawY;
    private boolean moved;
    private boolean attached = false;
    /**
     * When true, the next attach to a window activates face focus once and then clears the flag.
     */
    private boolean needsAct = true;
    private OnBeardClickListener beardClickListener;
    private boolean hitOriginal;
    private boolean hitCurrent;
    /**
     * A scratch matrix reused by both get*PointArray methods. It is reset by setScale on each use.
     */
    private Matrix scaleMatrix = new Matrix();

    /**
     * The position of the tracked pointer after the previous event; the finally block of
     * onTouchEvent refreshes it so each MOVE works with a delta.
     */
    private float[] pointer1Pos;
    private float[] pointer2Pos;
    /**
     * A pointer index, as returned by getActionIndex, or -1 when no pointer is tracked.
     */
    private int pointer1Index = -1;
    private int pointer2Index = -1;
    private PointF centerPoint = new PointF();
    private Matrix tempMatrix = new Matrix();
    /**
     * A scratch buffer holding the quad reordered into outline order for the polygon test.
     */
    float[] hitPoints = new float[8];
    private final float touchSlop = DensityUtils.dpToPx(8);
    /**
     * Holds only the change from one event; commitTransform applies it to beardPoints and then
     * resets it.
     */
    private final Matrix touchMatrix = new Matrix();
    private Paint extraPaint = null;

    public BeardFrameView(Context context) {
        super(context);
        initViews();
    }

    public BeardFrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BeardFrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BeardFrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        beardPoints = new float[8];
        rightAssistPoint = new PointF();
        leftAssistPoint = new PointF();
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(DensityUtils.dpToPx(2));
        paint.setStyle(Paint.Style.STROKE);
        stickerFocusHelper = new FocusHelper(this);
        faceFocusHelper = new FaceFocusHelper(this);
    }

    /**
     * Set this to true before the view is attached again to make onAttachedToWindow activate face
     * focus once more.
     */
    public void setNeedAct(boolean needAct) {
        this.needsAct = needAct;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts while the view is attached and is undone in onDetachedFromWindow.
        EventDispatcher.getInstance().register(faceFocusHelper);
        this.attached = true;
        if (needsAct) {
            faceFocusHelper.activate();
            needsAct = false;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        this.attached = false;
        EventDispatcher.getInstance().unregister(faceFocusHelper);
        super.onDetachedFromWindow();
    }

    public FocusHelper getStickerFocusHelper() {
        return stickerFocusHelper;
    }

    public FaceFocusHelper getFaceViewFocusHelper() {
        return faceFocusHelper;
    }

    public View getStickerView() {
        return null;
    }

    @Override
    public void refresh() {
        invalidate();
    }


    public interface BeardCallback {
        void onPointsChanged(float[] trackedPoints);
    }

    public void setBeardCallback(BeardCallback beardCallback) {
        this.beardCallback = beardCallback;
    }

    /**
     * 获取已经缩放的贴图顶点坐标
     */
    public float[] getPointArray() {
        // Returns a copy, so callbacks cannot change the stored corners.
        return beardPoints.clone();
    }

    /**
     * 设置胡须资源点
     *
     * @param scaleWidth  宽缩放比
     * @param scaleHeight 高缩放比
     * @param beardPoint  基于8个点的资源点
     */
    public void setScaledPoints(float scaleWidth, float scaleHeight, float beardPoint[]) {
        // Input that is not exactly eight floats, or a scale that is not positive, is ignored. For
        // example, the point (100,50) with scales 2 and 3 becomes (200,150).
        if (0 < scaleWidth && 0 < scaleHeight && null != beardPoint && 8 == beardPoint.length) {
            beardPoints[0] = beardPoint[0] * scaleWidth;
            beardPoints[1] = beardPoint[1] * scaleHeight;
            beardPoints[2] = beardPoint[2] * scaleWidth;
            beardPoints[3] = beardPoint[3] * scaleHeight;
            beardPoints[4] = beardPoint[4] * scaleWidth;
            beardPoints[5] = beardPoint[5] * scaleHeight;
            beardPoints[6] = beardPoint[6] * scaleWidth;
            beardPoints[7] = beardPoint[7] * scaleHeight;
            // Both the reset target and the hit area for "original" come from this copy. Later
            // drags change only beardPoints.
            this.originalPoints = beardPoints.clone();
            invalidate();
        }
    }

    public void setEyesData(float[] eyesFloats, float[] leftEyeCenter, float[] rightEyeCenter) {
        this.eyesFloats = eyesFloats;
        this.leftEyeCenter = leftEyeCenter;
        this.rightEyeCenter = rightEyeCenter;
        // viewWidth and viewHeight stay 0 until the first onLayout, so the data is kept and
        // updateEyePoints runs from onLayout.
        if (0 != this.viewWidth && 0 != this.viewHeight)
            updateEyePoints();
        else {
            eyesPending = true;
        }
    }

    private void updateEyePoints() {
        if (null != eyesFloats && 24 == eyesFloats.length && null != leftEyeCenter && 2 == leftEyeCenter.length
                && null != rightEyeCenter && 2 == rightEyeCenter.length) {
            // Eye size is 1.6 times the normalized distance between the midpoint of landmarks 1
            // and 2 and the midpoint of landmarks 4 and 5. The right eye uses landmarks 7, 8, 10
            // and 11 in the same way.
            leftEyeSize = 1.6f * GeometryUtils.distance(average(eyesFloats[2], eyesFloats[4]), average(eyesFloats[3], eyesFloats[5]),
                    average(eyesFloats[10], eyesFloats[8]), average(eyesFloats[11], eyesFloats[9]));
            rightEyeSize = 1.6f * GeometryUtils.distance(average(eyesFloats[14], eyesFloats[16]), average(eyesFloats[15], eyesFloats[17]),
                    average(eyesFloats[22], eyesFloats[20]), average(eyesFloats[23], eyesFloats[21]));

            // The box is a square in normalized units, scaled per axis. For example, center
            // (0.3,0.4), size 0.1 and a 1000×2000 view give x from 250 to 350 and y from 700 to
            // 900.
            leftEyePoints[0] = viewWidth * (leftEyeCenter[0] - leftEyeSize / 2);
            leftEyePoints[1] = viewHeight * (leftEyeCenter[1] - leftEyeSize / 2);
            leftEyePoints[2] = viewWidth * (leftEyeCenter[0] - leftEyeSize / 2);
            leftEyePoints[3] = viewHeight * (leftEyeCenter[1] + leftEyeSize / 2);
            leftEyePoints[4] = viewWidth * (leftEyeCenter[0] + leftEyeSize / 2);
            leftEyePoints[5] = viewHeight * (leftEyeCenter[1] - leftEyeSize / 2);
            leftEyePoints[6] = viewWidth * (leftEyeCenter[0] + leftEyeSize / 2);
            leftEyePoints[7] = viewHeight * (leftEyeCenter[1] + leftEyeSize / 2);

            rightEyePoints[0] = viewWidth * (rightEyeCenter[0] - rightEyeSize / 2);
            rightEyePoints[1] = viewHeight * (rightEyeCenter[1] - rightEyeSize / 2);
            rightEyePoints[2] = viewWidth * (rightEyeCenter[0] - rightEyeSize / 2);
            rightEyePoints[3] = viewHeight * (rightEyeCenter[1] + rightEyeSize / 2);
            rightEyePoints[4] = viewWidth * (rightEyeCenter[0] + rightEyeSize / 2);
            rightEyePoints[5] = viewHeight * (rightEyeCenter[1] - rightEyeSize / 2);
            rightEyePoints[6] = viewWidth * (rightEyeCenter[0] + rightEyeSize / 2);
            rightEyePoints[7] = viewHeight * (rightEyeCenter[1] + rightEyeSize / 2);

            // The array holds 24 floats, so there are 12 x/y pairs.
            for (int i = 0; i < eyesFloats.length / 2; i++) {
                eyePoints[i * 2] = viewWidth * eyesFloats[i * 2];
                eyePoints[i * 2 + 1] = viewHeight * eyesFloats[i * 2 + 1];
            }
            // The callback receives the normalized, aspect-corrected arrays, not the pixel boxes.
            if (null != colorlensCallback) {
                colorlensCallback.onEyePointsChanged(true, getLeftPointArray());
                colorlensCallback.onEyePointsChanged(false, getRightPointArray());
            }

        } else {
            Log.e("BeardFrameView", "---log---setEyesFloat -数据错误！>");
        }
    }

    public float[] getLeftEyePointArray() {
        return leftEyePoints.clone();
    }

    public float[] getRightEyePointArray() {
        return rightEyePoints.clone();
    }

    public void setLeftEyePointArray(float[] rawPoints) {
        if (null != rawPoints && 8 == rawPoints.length) {
            // The caller's array itself is kept, not a copy, so later writes by the caller show up
            // here.
            this.leftEyePoints = rawPoints;
            if (null != colorlensCallback) {
                colorlensCallback.onEyePointsChanged(true, getLeftPointArray());
            }
        }
    }

    public void setRightEyePointArray(float[] rawPoints) {
        if (null != rawPoints && 8 == rawPoints.length) {
            this.rightEyePoints = rawPoints;
            if (null != colorlensCallback) {
                colorlensCallback.onEyePointsChanged(false, getRightPointArray());
            }
        }
    }


    public float[] getEyesFloats() {
        return eyesFloats;
    }

    public float[] getLeftPointArray() {
        if (null != leftEyePoints && 8 == leftEyePoints.length) {
            float[] result = leftEyePoints.clone();
            for (int i = 0; i < result.length; i += 2) {
                // Dividing by the view size brings the pixel corners back into 0..1 units.
                result[i] = result[i] / viewWidth;
                result[i + 1] = result[i + 1] / viewHeight;
            }
            // Scales x by height/width around the box's center x; y does not change. For example,
            // in a 1000×2000 view an x range of 0.25..0.35 becomes 0.2..0.4.
            scaleMatrix.setScale(viewHeight / viewWidth, 1, (result[0] + result[6]) / 2, 0);
            scaleMatrix.mapPoints(result);
            return result;
        }
        return null;
    }

    public float[] getRightPointArray() {
        if (null != rightEyePoints && 8 == rightEyePoints.length) {
            float[] result = rightEyePoints.clone();
            for (int i = 0; i < result.length; i += 2) {
                result[i] = result[i] / viewWidth;
                result[i + 1] = result[i + 1] / viewHeight;
            }
            scaleMatrix.setScale(viewHeight / viewWidth, 1, (result[0] + result[6]) / 2, 0);
            scaleMatrix.mapPoints(result);
            return result;
        }
        return null;
    }

    public void setBeardFramePoint(float[] rawPoints) {
        if (null != rawPoints && 8 == rawPoints.length) {
            // The corners are replaced and redrawn without calling either callback; notifyChanged
            // does that.
            this.beardPoints = rawPoints.clone();
            invalidate();
        }
    }

    /**
     * Sends the current quad and both eye arrays to whichever callbacks are set.
     */
    public void notifyChanged() {
        if (null != beardCallback)
            beardCallback.onPointsChanged(getPointArray());

        if (null != colorlensCallback) {
            colorlensCallback.onEyePointsChanged(true, getLeftPointArray());
            colorlensCallback.onEyePointsChanged(false, getRightPointArray());
        }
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

    private void translateByPointer(MotionEvent event) {
        // On ACTION_MOVE the action index is 0, so the drag goes on only while the first tracked
        // pointer is at index 0 and has a previous position.
        if (pointer1Index == -1 || event.getActionIndex() != pointer1Index || pointer1Pos == null) {
            return;
        }
        // getX() reads pointer 0. For example, moving from (100,100) to (110,95) shifts all four
        // corners by (10,-5).
        touchMatrix.postTranslate(event.getX() - pointer1Pos[0], event.getY() - pointer1Pos[1]);
        commitTransform();
    }

    private float getParentScale() {
        // The zoom is read from the grandparent. Any other hierarchy counts as scale 1.
        if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof ZoomRelativeLayout) {
            return ((ZoomRelativeLayout) getParent().getParent()).getCurrentScale();
        } else {
            return 1;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getActionMasked()) {
                // Returning false on DOWN when the touch misses both quads lets the gesture go to
                // views underneath; the view then receives no more events for it.
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    pointer1Pos = null;
                    pointer2Pos = null;
                    pointer1Index = event.getActionIndex();
                    pointer2Index = -1;
                    computeCenter();
                    updateHitTests(event);
                    // A hit on either the current or the original quad claims the gesture, so a
                    // tap-to-reset still works after the quad has been dragged away.
                    if (hitOriginal || hitCurrent) {
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first extra finger is tracked; a third finger is ignored while two
                    // are held.
                    if (pointer2Index == -1) {
                        pointer2Pos = null;
                        pointer2Index = event.getActionIndex();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Slop is measured in raw screen coordinates against the DOWN position. Once
                    // it is exceeded, the lift no longer counts as a tap.
                    if (!moved && GeometryUtils.distance(event.getRawX(), event.getRawY(), downRawX, downRawY) > touchSlop) {
                        moved = true;
                    }
                    if (pointer1Index == -1) {
                        return false;
                    }
                    if (pointer2Index == -1) {
                        // Moving needs both a DOWN inside the current quad and an active face
                        // focus helper; otherwise the event is consumed with no change.
                        if (hitCurrent && faceFocusHelper.isActive()) {
                            translateByPointer(event);
                            return true;
                        }
                    } else {
                        if (hitCurrent && faceFocusHelper.isActive()) {
                            applyTwoFingerTransform(event);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting the first tracked finger stops tracking it, so later MOVEs are
                    // rejected at the pointer1Index check.
                    if (pointer1Index == event.getActionIndex()) {
                        pointer1Index = -1;
                        pointer1Pos = null;
                        return false;
                    }
                    if (pointer2Index == event.getActionIndex()) {
                        pointer2Index = -1;
                        pointer2Pos = null;
                    }
                    if (event.getActionIndex() == 1)
                        return false;
                    return true;
                case MotionEvent.ACTION_UP:
                    // The quad is restored only when a click listener is set. The colorlens
                    // callback is notified on any tap inside the original quad.
                    if (!moved && hitOriginal) {
                        if (null != beardClickListener) {
                            // A copy is taken so later drags don't change originalPoints.
                            beardPoints = originalPoints.clone();
                            if (beardCallback != null) {
                                beardCallback.onPointsChanged(getPointArray());
                            }
                            invalidate();
                            faceFocusHelper.activate();
                            beardClickListener.onBeardClick(faceFloats);
                        }
                        if (null != colorlensCallback) {
                            colorlensCallback.onEyePointsChanged(true, getLeftPointArray());
                            colorlensCallback.onEyePointsChanged(false, getRightPointArray());
                        }
                    }
                    if (pointer1Index == event.getActionIndex()) {
                        pointer1Index = -1;
                        pointer1Pos = null;
                        return false;
                    }
                    if (pointer2Index == event.getActionIndex()) {
                        pointer2Index = -1;
                        pointer2Pos = null;
                    }
                    if (event.getActionIndex() == 1)
                        return false;
                    return true;
                default:
                    return true;
            }
        } finally {
            // Runs after every event to store the positions the next MOVE uses as its starting
            // point. An index that no longer fits the pointer count stops being tracked.
            if (pointer1Index != -1) {
                if (pointer1Index < event.getPointerCount()) {
                    pointer1Pos = new float[]{event.getX(pointer1Index), event.getY(pointer1Index)};
                } else {
                    pointer1Index = -1;
                    pointer1Pos = null;
                }
            }
            if (pointer2Index != -1) {
                if (pointer2Index < event.getPointerCount()) {
                    pointer2Pos = new float[]{event.getX(pointer2Index), event.getY(pointer2Index)};
                } else {
                    pointer2Index = -1;
                    pointer2Pos = null;
                }
            }
        }
    }

    private void updateHitTests(MotionEvent event) {
        hitCurrent = false;
        hitOriginal = false;
        // Corners 2 and 3 are swapped so the polygon test gets the outline order 0,1,3,2 rather
        // than a self-crossing shape.
        hitPoints[0] = beardPoints[0];
        hitPoints[1] = beardPoints[1];
        hitPoints[2] = beardPoints[2];
        hitPoints[3] = beardPoints[3];
        hitPoints[4] = beardPoints[6];
        hitPoints[5] = beardPoints[7];
        hitPoints[6] = beardPoints[4];
        hitPoints[7] = beardPoints[5];
        // event.getX() is pointer 0, the finger that caused ACTION_DOWN.
        if (GeometryUtils.isPointInPolygon(hitPoints, event.getX(), event.getY())) {
            hitCurrent = true;

        }
        hitPoints[0] = originalPoints[0];
        hitPoints[1] = originalPoints[1];
        hitPoints[2] = originalPoints[2];
        hitPoints[3] = originalPoints[3];
        hitPoints[4] = originalPoints[6];
        hitPoints[5] = originalPoints[7];
        hitPoints[6] = originalPoints[4];
        hitPoints[7] = originalPoints[5];
        if (GeometryUtils.isPointInPolygon(hitPoints, event.getX(), event.getY())) {
            hitOriginal = true;

        }
    }

    private void computeCenter() {
        // Takes the midpoints of edges 0-1, 2-3, 0-2 and 1-3 and intersects the lines joining
        // opposite midpoints. For corners (0,0),(0,10),(20,0),(20,10), the lines y=5 and x=10 meet
        // at (10,5).
        final float x1 = beardPoints[0] + (beardPoints[2] - beardPoints[0]) / 2.0f;
        final float y1 = beardPoints[1] + (beardPoints[3] - beardPoints[1]) / 2.0f;
        final float x2 = beardPoints[4] + (beardPoints[6] - beardPoints[4]) / 2.0f;
        final float y2 = beardPoints[5] + (beardPoints[7] - beardPoints[5]) / 2.0f;
        final float x3 = beardPoints[0] + (beardPoints[4] - beardPoints[0]) / 2.0f;
        final float y3 = beardPoints[1] + (beardPoints[5] - beardPoints[1]) / 2.0f;
        final float x4 = beardPoints[2] + (beardPoints[6] - beardPoints[2]) / 2.0f;
        final float y4 = beardPoints[3] + (beardPoints[7] - beardPoints[3]) / 2.0f;
        // This is the standard line-line intersection. Parallel midpoint lines give a zero
        // denominator.
        centerPoint.x = ((x1 - x2) * (x3 * y4 - x4 * y3) - (x3 - x4) * (x1 * y2 - x2 * y1))
                / ((x3 - x4) * (y1 - y2) - (x1 - x2) * (y3 - y4));
        centerPoint.y = ((y1 - y2) * (x3 * y4 - x4 * y3) - (x1 * y2 - x2 * y1) * (y3 - y4))
                / ((y1 - y2) * (x3 - x4) - (x1 - x2) * (y3 - y4));
    }

    private void commitTransform() {
        // The matrix maps the corners in place and is then cleared, so each event applies only its
        // own increment.
        touchMatrix.mapPoints(beardPoints);
        touchMatrix.reset();
        if (beardCallback != null) {
            beardCallback.onPointsChanged(getPointArray());
        }
        invalidate();
    }

    private void applyTwoFingerTransform(MotionEvent event) {
        if (pointer1Index != -1 && pointer2Index != -1
                && pointer1Pos != null && pointer2Pos != null) {
            // Maps the pair of finger positions from the previous event onto their current
            // positions, then applies the result to the quad.
            computeSimilarityMatrix(touchMatrix,
                    pointer1Pos[0], pointer1Pos[1],
                    pointer2Pos[0], pointer2Pos[1],
                    event.getX(pointer1Index), event.getY(pointer1Index),
                    event.getX(pointer2Index), event.getY(pointer2Index));
            commitTransform();
        }
    }

    private static Matrix computeSimilarityMatrix(Matrix m, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        m.reset();
        // Coincident old points give no direction to rotate or scale from, so the identity matrix
        // is returned.
        if (x1 == x2 && y1 == y2) {
            return m;
        }
        final float dx12 = x1 - x2;
        final float dy12 = y1 - y2;
        final float dx34 = x3 - x4;
        final float dy34 = y3 - y4;
        final float denominator = dx12 * dx12 + dy12 * dy12;
        // a and b encode scale times cos and sin of the rotation, and c and d the translation,
        // giving a similarity that carries both old points exactly onto the new ones. For example,
        // (0,0),(1,0) to (0,0),(2,0) gives a=2 and b=c=d=0.
        final float a = (dx12 * dx34 + dy12 * dy34) / denominator;
        final float b = (dy12 * dx34 - dx12 * dy34) / denominator;
        final float c = ((y2 * x1 - x2 * y1) * dy34 - (x1 * x2 + y1 * y2) * (x3 + x4) + (x2 * x2 + y2 * y2) * x3 + (x1 * x1 + y1 * y1) * x4) / denominator;
        final float d = (-(y2 * x1 - x2 * y1) * dx34 - (x1 * x2 + y1 * y2) * (y3 + y4) + (x2 * x2 + y2 * y2) * y3 + (x1 * x1 + y1 * y1) * y4) / denominator;
        m.setValues(new float[]{
                a, b, c,
                -b, a, d,
                0.0f, 0.0f, 1.0f,
        });
        return m;
    }

    private PointF getLeftAssistPoint() {
        if (null == faceDetParentList || 0 == faceDetParentList.size())
            return null;
        // d is the pixel length of the chord from landmark 2 to landmark 6, used to normalize the
        // offset direction.
        float d = GeometryUtils.distance(faceDetParentList.get(2).x * viewWidth, faceDetParentList.get(2).y * viewHeight,
                faceDetParentList.get(6).x * viewWidth, faceDetParentList.get(6).y * viewHeight);
        float deltaW = DensityUtils.dpToPx(5);
        // Moves landmark 3 by 5 dp along the perpendicular (-dy, dx) of that chord, which gives
        // the control point for the left curve.
        float newLeftX = faceDetParentList.get(3).x * viewWidth - (faceDetParentList.get(6).y - faceDetParentList.get(2).y) * viewHeight / d * deltaW;
        float newLeftY = faceDetParentList.get(3).y * viewHeight + (faceDetParentList.get(6).x - faceDetParentList.get(2).x) * viewWidth / d * deltaW;
        leftAssistPoint.set(newLeftX, newLeftY);
        return leftAssistPoint;
    }

    private PointF getRightAssistPoint() {
        if (null == faceDetParentList || 0 == faceDetParentList.size())
            return null;
        float d = GeometryUtils.distance(faceDetParentList.get(14).x * viewWidth, faceDetParentList.get(14).y * viewHeight,
                faceDetParentList.get(10).x * viewWidth, faceDetParentList.get(10).y * viewHeight);
        float deltaW = DensityUtils.dpToPx(5);
        // The mirror case uses landmarks 14, 10 and 13 and the opposite perpendicular (dy, -dx).
        float newRightX = faceDetParentList.get(13).x * viewWidth + (faceDetParentList.get(10).y - faceDetParentList.get(14).y) * viewHeight / d * deltaW;
        float newRightY = faceDetParentList.get(13).y * viewHeight - (faceDetParentList.get(10).x - faceDetParentList.get(14).x) * viewWidth / d * deltaW;
        rightAssistPoint.set(newRightX, newRightY);
        return rightAssistPoint;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (firstLayout) {
            firstLayout = false;
        }
        // Refreshed on every layout, so the pixel conversions follow size changes.
        this.viewHeight = getHeight();
        this.viewWidth = getWidth();

        // Applies eye data that setEyesData received while the size was still 0.
        if (eyesPending) {
            eyesPending = false;
            updateEyePoints();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (assistLinesEnabled)
            drawAssistLines(canvas);
    }

    private float average(float a, float b) {
        return (a + b) / 2;
    }

    private void drawAssistLines(Canvas canvas) {
        // At least 68 parent points are required before any of the indices up to 14 are read.
        if (null != faceDetParentList && 68 <= faceDetParentList.size()) {
            if (faceFocusHelper.isActive())
                paint.setColor(Color.BLUE);
            else
                paint.setColor(Color.WHITE);

            getLeftAssistPoint();
            getRightAssistPoint();

            final float parentScale = getParentScale();
            // Dividing by the zoom keeps the on-screen thickness steady. The int cast truncates,
            // so 6 px at scale 4 gives 1.5 and draws 1.
            final int currentStrokeWidth = (int) (strokeWidth / parentScale);
            paint.setStrokeWidth(currentStrokeWidth);
            path.reset();
            path.moveTo(faceDetParentList.get(1).x * viewWidth, faceDetParentList.get(1).y * viewHeight);
            // The left curve runs from landmark 1 to landmark 6 and bends through leftAssistPoint,
            // which was refreshed just above.
            path.quadTo(leftAssistPoint.x, leftAssistPoint.y, faceDetParentList.get(6).x * viewWidth, faceDetParentList.get(6).y * viewHeight);
            canvas.drawPath(path, paint);

            path.reset();
            path.moveTo(faceDetParentList.get(14).x * viewWidth, faceDetParentList.get(14).y * viewHeight);
            path.quadTo(rightAssistPoint.x, rightAssistPoint.y, faceDetParentList.get(10).x * viewWidth, faceDetParentList.get(10).y * viewHeight);
            canvas.drawPath(path, paint);

        }

    }

    /**
     * Turns the guide curves on or off and redraws at once.
     */
    public void setCanDrawLine(boolean enabled) {
        this.assistLinesEnabled = enabled;
        invalidate();
    }

    public void setOnBeardClickListener(OnBeardClickListener l) {
        this.beardClickListener = l;
    }

    public interface OnBeardClickListener {
        void onBeardClick(float[] faceFloats);
    }

    public void setColorlensCallback(ColorlensView.ColorlensCallback callback) {
        this.colorlensCallback = callback;
    }
}
