/*
 * Shows a draggable horizontal band (stretchRect) inside a limiting area (boundsRect) and turns
 * both into two 16-float vertex arrays for a StretchStatusListener. The first layout pass sets the
 * default geometry. Touch events then move either edge or the whole band, clamped to the bounds
 * and a minimum height, and the vertices are recomputed when the finger lifts. setStretchProgress
 * grows or shrinks the band and bounds around a snapshot taken at its first call. That snapshot is
 * kept until a touch-up or setIsStretched(false) ends the session.
 */
package com.lorrelio.manly_pro.weight;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.GeometryUtils;

public class StretchView extends View implements Contract{

    /**
     * Used both as the half-size of the handle drawable and as the hit-test radius around each
     * handle corner.
     */
    private final int handleRadius = DensityUtils.dpToPx(14.0F);
    /**
     * Lower limit on the band height in every drag and in setStretchProgress; layout also gives up
     * when the bounds are shorter than this.
     */
    private final float minStretchHeight = DensityUtils.dpToPx(30.0F);

    private Paint linePaint;
    private Paint fillPaint;
    private Drawable handleDrawable;
    /**
     * Set on ACTION_DOWN when a handle or the band is hit, and cleared on up or cancel; the
     * translucent fill is drawn only while it is true.
     */
    private boolean isSelected;

    private RectF stretchRect;
    /**
     * Limits drags of the band; only setStretchProgress and setViewPosVertex move or resize it
     * after layout.
     */
    private RectF boundsRect;
    private float viewWidth;
    private float viewHeight;

    /**
     * Eight x,y pairs in rows from the bounds bottom, band bottom, band top and bounds top; x is
     * always 0.1 or 0.9, and y is divided by viewHeight.
     */
    private float[] posVertex;
    /**
     * Same row order as posVertex, but y is the fraction of the bounds height measured from
     * boundsRect.top, so the first row is 1 and the last is 0.
     */
    private float[] textureVertex;

    private StretchStatusListener statusListener;

    public interface StretchStatusListener {
        void onReset();
        void onStretchStarted(float[] textureVertex);
        void onStretchEnded();
        void onStretchProgress(float[] posVertex);
    }

    public StretchView(Context context) {
        super(context);
        init(context);
    }

    public StretchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StretchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public StretchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Allocates every array and rect before any layout, so setStretchProgress and the vertex
     * updates never meet a null field.
     */
    private void init(Context context) {
        posVertex = new float[16];
        textureVertex = new float[16];
        stretchRect = new RectF();
        boundsRect = new RectF();

        startStretchRect = new RectF();
        startBoundsRect = new RectF();

        handleDrawable = getContext().getResources().getDrawable(R.drawable.moveup_down);
        if (handleDrawable != null) {
            // Bounds are centred on the origin, so drawing after a canvas translate centres the
            // handle on that point.
            handleDrawable.setBounds(-handleRadius, -handleRadius, handleRadius, handleRadius);
        }

        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStrokeWidth(2);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#60009eff"));
        fillPaint.setAntiAlias(true);
    }

    private final String tag = "StretchView";

    /**
     * Geometry is computed on the first layout only, so later layout passes keep the user's band;
     * resetStretch sets this flag again.
     */
    private boolean needsLayout = true;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsLayout) {
            needsLayout = false;
            viewWidth = right - left - getPaddingLeft() - getPaddingRight();
            viewHeight = bottom - top - getPaddingTop() - getPaddingBottom();

            boundsRect.set(viewWidth * 0.1f, viewHeight * 0.1f, viewWidth * 0.9f, viewHeight * 0.9f);

            // The bounds are 80% of the view height, so this triggers below 37.5 dp; the band then
            // stays empty, the vertices are not computed and onReset is not sent.
            if (boundsRect.height() < minStretchHeight) {
                Toast.makeText(getContext(), "view height is too small!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Use a quarter of the bounds height unless that is below the minimum. With a
            // view height of 1000, bounds are 100..900 and the stretch rect is 400..600.
            float stretchHeight = boundsRect.height()/4.0f < minStretchHeight ? minStretchHeight : boundsRect.height()/4.0f;
            stretchRect.set(viewWidth * 0.1f, boundsRect.top + (boundsRect.height() - stretchHeight)/2.0f, viewWidth * 0.9f, boundsRect.top + (boundsRect.height() + stretchHeight)/2.0f);

            // Both arrays are rebuilt from the new rects before onReset, so a listener reading
            // them there sees the default layout.
            updateTextureVertex();
            updatePosVertex();

            if (null != statusListener) {
                statusListener.onReset();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStretchRect(canvas);
        drawHandles(canvas);
    }

    private void drawHandles(Canvas canvas) {
        // Nothing is drawn until layout has measured the view.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Save and restore keep the handle translations from affecting later drawing on this
        // canvas.
        int cout = canvas.save();

        canvas.translate(stretchRect.right, stretchRect.top);
        handleDrawable.setBounds(-handleRadius, -handleRadius, handleRadius, handleRadius);
        handleDrawable.draw(canvas);

        // The translate is relative, so this moves from the top-right corner down by the band
        // height to the bottom-right corner.
        canvas.translate(0, stretchRect.bottom - stretchRect.top);
        handleDrawable.draw(canvas);

        canvas.restoreToCount(cout);
    }

    private void drawStretchRect(Canvas canvas) {
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        if (isSelected) {
            canvas.drawRect(stretchRect, fillPaint);
        }
        canvas.drawLine(stretchRect.left, stretchRect.top, stretchRect.right, stretchRect.top, linePaint);
        canvas.drawLine(stretchRect.left, stretchRect.bottom, stretchRect.right, stretchRect.bottom, linePaint);
    }

    /**
     * Example: with bounds 100..900 and the band at 400..600, the rows get y values 1,
     * (600-100)/800 = 0.625, 0.375 and 0.
     */
    private void updateTextureVertex() {
        textureVertex[0] = 0f;
        textureVertex[1] = 1.f;

        textureVertex[2] = 1.f;
        textureVertex[3] = 1.f;

        textureVertex[4] = 0f;
        textureVertex[5] = (stretchRect.bottom - boundsRect.top) / boundsRect.height();

        textureVertex[6] = 1.f;
        textureVertex[7] = (stretchRect.bottom - boundsRect.top) / boundsRect.height();

        textureVertex[8] = 0f;
        textureVertex[9] = (stretchRect.top - boundsRect.top) / boundsRect.height();

        textureVertex[10] = 1.f;
        textureVertex[11] = (stretchRect.top - boundsRect.top) / boundsRect.height();

        textureVertex[12] = 0f;
        textureVertex[13] = 0f;

        textureVertex[14] = 1.0f;
        textureVertex[15] = 0f;
    }

    /**
     * Example: with viewHeight 1000, bounds 100..900 and the band at 400..600, the rows get y
     * values 0.9, 0.6, 0.4 and 0.1; x ignores the rects.
     */
    private void updatePosVertex() {
        posVertex[0] = 0.1f;
        posVertex[1] = boundsRect.bottom / viewHeight;

        posVertex[2] = 0.9f;
        posVertex[3] = boundsRect.bottom / viewHeight;

        posVertex[4] = 0.1f;
        posVertex[5] = stretchRect.bottom / viewHeight;

        posVertex[6] = 0.9f;
        posVertex[7] = stretchRect.bottom / viewHeight;

        posVertex[8] = 0.1f;
        posVertex[9] = stretchRect.top / viewHeight;

        posVertex[10] = 0.9f;
        posVertex[11] = stretchRect.top / viewHeight;

        posVertex[12] = 0.1f;
        posVertex[13] = boundsRect.top / viewHeight;

        posVertex[14] = 0.9f;
        posVertex[15] = boundsRect.top / viewHeight;
    }

    /**
     * Chosen on ACTION_DOWN to pick which move method runs; when both are false a move drags the
     * whole band.
     */
    boolean isTopHandleTouched = false;
    boolean isBottomHandleTouched = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:{
                    float x = event.getX();
                    float y = event.getY();

                    // Cleared first so flags from the previous gesture do not carry over.
                    isTopHandleTouched = false;
                    isBottomHandleTouched = false;

                    downPoint.set(x,y);
                    lastPoint.set(x,y);

                    if (GeometryUtils.distance(stretchRect.right, stretchRect.top, x, y) < handleRadius) {
                        isTopHandleTouched = true;
                        isSelected = true;
                    }
                    if (GeometryUtils.distance(stretchRect.right, stretchRect.bottom, x, y) < handleRadius) {
                        isBottomHandleTouched = true;
                        isSelected = true;
                    }

                    // The handles sit on the band's right corners, so the part of a handle circle
                    // that lies inside the band moves the whole band instead of one edge.
                    if (stretchRect.contains(x, y)) {
                        isTopHandleTouched = false;
                        isBottomHandleTouched = false;
                        isSelected = true;
                    }

                    if (isSelected) {
                        invalidate();
                    } else {
                        // Returning false on ACTION_DOWN means the view gets no further events of
                        // this gesture.
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTopHandleTouched) {
                    moveTopEdge(event);
                } else
                if (isBottomHandleTouched) {
                    moveBottomEdge(event);
                } else {
                    moveWholeRect(event);
                }
                // Each move uses the change since the previous event, so lastPoint must be updated
                // after the edge or band has moved.
                lastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (isSelected) {
                    if (isStretched) {
                        isStretched = false;
                        if (statusListener != null) {
                            statusListener.onStretchEnded();
                        }
                    }
                    // The vertices are not touched during a drag, so the getters return pre-drag
                    // values until the finger lifts here.
                    updateTextureVertex();
                    updatePosVertex();
                    isSelected = false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears the selection but leaves the band where the drag put it and does
                // not recompute the vertices.
                isSelected = false;
                invalidate();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    PointF downPoint = new PointF();
    PointF lastPoint = new PointF();

    /**
     * Example with min height 90 px, band 400..600 and bounds top 100: a drag of +150 would leave
     * a height of 50, so the offset becomes 200-90 = 110 and the top goes to 510.
     */
    private void moveTopEdge(MotionEvent event) {
        float offset = event.getY() - lastPoint.y;

        if (stretchRect.top + offset < boundsRect.top) {
            offset = boundsRect.top - stretchRect.top;
        }

        if (stretchRect.bottom - stretchRect.top - offset < minStretchHeight) {
            offset = stretchRect.bottom - stretchRect.top - minStretchHeight;
        }

        stretchRect.top += offset;
        invalidate();
    }

    /**
     * Mirror of moveTopEdge: band 400..600 dragged by -150 gets offset 90-200 = -110, so the
     * bottom goes to 490.
     */
    private void moveBottomEdge(MotionEvent event) {
        float offset = event.getY() - lastPoint.y;

        if (stretchRect.bottom + offset > boundsRect.bottom) {
            offset = boundsRect.bottom - stretchRect.bottom;
        }

        if (stretchRect.bottom - stretchRect.top + offset < minStretchHeight) {
            offset = minStretchHeight - (stretchRect.bottom - stretchRect.top);
        }

        stretchRect.bottom += offset;
        invalidate();
    }

    /**
     * Both edges move by the same clamped offset, so the height stays the same and the band stops
     * at either bound.
     */
    private void moveWholeRect(MotionEvent event) {
        float offset = event.getY() - lastPoint.y;

        if (stretchRect.top + offset < boundsRect.top) {
            offset = boundsRect.top - stretchRect.top;
        }

        if (stretchRect.bottom + offset > boundsRect.bottom) {
            offset = boundsRect.bottom - stretchRect.bottom;
        }

        stretchRect.top += offset;
        stretchRect.bottom += offset;
        invalidate();
    }

    /**
     * True from the first setStretchProgress call until a touch-up or setIsStretched(false); while
     * true, progress is measured against the start snapshots.
     */
    private boolean isStretched;

    private RectF startStretchRect;
    private RectF startBoundsRect;

    public void setIsStretched(boolean isStretched){
        this.isStretched = isStretched;
    }

    /**
     * 拉伸进度
     *
     * @param progress -1.0 - 1.0
     */
    public void setStretchProgress(@FloatRange(from = -1.0, to = 1.0) float progress) {
        // Progress scales the snapshot height, and the band grows or shrinks half of it on each
        // side. Example: start height 200 and progress 0.5 give offset 100, so 50 is added above
        // and below. Repeated calls do not accumulate.
        float shift = 0f;
        if (!isStretched) {
            isStretched = true;

            startStretchRect.set(stretchRect);
            startBoundsRect.set(boundsRect);
            if (statusListener != null) {
                statusListener.onStretchStarted(getTextureVertex());
            }
        }

        float offset = 0f;
        // Example: progress -1 would give height 0, so the offset becomes minStretchHeight minus
        // the start height and the band keeps the minimum height.
        if (startStretchRect.height() * (1 + progress) < minStretchHeight) {
            offset = minStretchHeight - startStretchRect.height();
        } else {
            offset = startStretchRect.height() * progress;
        }

        // Caps the band height at the view height, so a single shift below is enough to keep it
        // inside the view.
        if (startStretchRect.height() + offset >= viewHeight) {
            offset = viewHeight - startStretchRect.height();
        }

        // keep the stretched area inside the view
        if (startStretchRect.bottom + offset/2f >= viewHeight) {
            // Example: start bottom 950, offset 200 and viewHeight 1000 give shift 50, and
            // subtracting it moves everything up by 50. A negative shift from the top branch moves
            // everything down.
            shift = startStretchRect.bottom + offset/2f - viewHeight;
        } else if (startStretchRect.top - offset/2f <= 0f) {
            shift = startStretchRect.top - offset/2f;
        }

        // The bounds grow by the same offset as the band, so the texture fractions change along
        // with the positions.
        boundsRect.top = startBoundsRect.top - offset/2f - shift;
        boundsRect.bottom = startBoundsRect.bottom + offset/2f - shift;

        stretchRect.top = startStretchRect.top - offset/2f - shift;
        stretchRect.bottom = startStretchRect.bottom + offset/2f - shift;

        updateTextureVertex();
        updatePosVertex();

        if (statusListener != null) {
            statusListener.onStretchProgress(getPosVertex());
        }
        invalidate();
    }

    public float[] getPosVertex() {
        // A clone is returned, so callers cannot alter the internal array.
        return posVertex.clone();
    }

    public float[] getTextureVertex() {
        return textureVertex.clone();
    }

    /**
     * Reads an array laid out like posVertex: indices 12 and 13 give the bounds top-left, 2 and 3
     * the bounds bottom-right, 8 and 9 the band top-left, and 6 and 7 the band bottom-right. It
     * scales them by the measured size, so it needs a completed layout.
     */
    public void setViewPosVertex(float[] posVertex) {
        if (posVertex != null) {
            boundsRect.set(posVertex[12] * viewWidth, posVertex[13] * viewHeight, posVertex[2] * viewWidth, posVertex[3] * viewHeight);
            stretchRect.set(posVertex[8] * viewWidth, posVertex[9] * viewHeight, posVertex[6] * viewWidth, posVertex[7] * viewHeight);
            updatePosVertex();
            updateTextureVertex();
            invalidate();
        }
    }

    /**
     * Ends any stretch session and re-arms needsLayout, so the next layout pass rebuilds the
     * default band and calls onReset.
     */
    public void resetStretch() {
        isStretched = false;
        needsLayout = true;
        requestLayout();
    }

    /**
     * Only one listener is kept; a new call replaces it, and null stops all callbacks.
     */
    public void setOnStatusResetListener(StretchStatusListener listener) {
        this.statusListener = listener;
    }
}
