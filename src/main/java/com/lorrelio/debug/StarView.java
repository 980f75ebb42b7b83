/*
 * Draws debug overlays over other content: line segments from an OffscreenArrayPair, a wireframe
 * from landmark vertices picked by lineIndices, and small circles at test points. All coordinates
 * arrive normalized to 0..1 and are scaled by the view's current width and height at draw time.
 * Each setter stores its data and calls invalidate. onDraw renders nothing unless setDraw(true)
 * has been called and either a pair or lineIndices is present. Pair segments flip y, while
 * landmark lines and test points are drawn without flipping.
 */
package com.lorrelio.debug;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.beltevo.slamtexture.waaaaahhh.event.model.MiArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.OffscreenArrayPair;

import com.lorrelio.manly_pro.facereshape.MeshVertex;

import java.util.List;
import java.util.Vector;

public class StarView extends View {

    public StarView(Context context) {
        super(context);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OffscreenArrayPair getPair() {
        return arrayPair;
    }

    /**
     * Replacing the pair triggers a redraw; passing null removes the segment layer on the next
     * draw.
     */
    public void setPair(OffscreenArrayPair pair) {
        this.arrayPair = pair;
        invalidate();
    }

    private OffscreenArrayPair arrayPair;
    private List<PointF> testPoints;

    /**
     * Points are normalized x and y in 0..1, and each is drawn as a radius 6 circle. They appear
     * only while the onDraw conditions for the other layers hold.
     */
    public void setTestData(List<PointF> pointArray) {
        this.testPoints = pointArray;
        invalidate();
    }

    /**
     * Single Paint shared by getPaint and paintWithColor, created lazily on first use.
     */
    private Paint paint;

    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1f);
        }
        return paint;
    }

    /**
     * Reuses the shared paint instead of making a new one, so the color set here stays on it and
     * later getPaint calls return that color rather than white.
     */
    private Paint paintWithColor(int color) {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1f);
        }
        paint.setColor(color);
        return paint;
    }

    /**
     * Any new touch forces a redraw, and the event is still passed to View's default handling for
     * the return value.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Off by default, so nothing is drawn until setDraw(true) is called.
     */
    private boolean drawEnabled = false;

    public void setDraw(boolean status) {
        this.drawEnabled = status;
        invalidate();
    }

    /**
     * Read in groups of six. Within each group, positions 0 to 4 pick landmark entries and
     * position 5 is not read.
     */
    int[] lineIndices;
    Vector<MeshVertex> landmarks;
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These outer checks gate the whole draw, including the test points.
        if (arrayPair != null || lineIndices != null) {
            if (drawEnabled) {
                canvas.drawColor(Color.TRANSPARENT);
                if (arrayPair != null) {
                    List<MiArrayPair> pairs = arrayPair.getPairs();
                    for (MiArrayPair pair : pairs) {
                        // Each pair contributes two segments that both start at its point 0: one
                        // ends at point 2 and the other at point 6.
                        drawSegment(canvas, pointOf(pair, 0), pointOf(pair, 2));
                        drawSegment(canvas, pointOf(pair, 0), pointOf(pair, 6));
                    }
                }
                if (lineIndices!=null && landmarks!=null){

                    // Integer division drops a trailing partial group; for example, 14 indices
                    // give 2 groups and the last 2 are ignored. Each group draws edges 0–1, 0–4,
                    // 3–4 and 2–1, scaling vertex coordinates by view size without flipping y.
                    for (int index=0 ;index < lineIndices.length/6 ;index++){
                        canvas.drawLine(getWidth() * landmarks.get(lineIndices[index*6]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6]).vertexPoint.y,
                                getWidth()*landmarks.get(lineIndices[index*6+1]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+1]).vertexPoint.y, getPaint()   );
                        canvas.drawLine(getWidth() * landmarks.get(lineIndices[index*6]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6]).vertexPoint.y,
                                getWidth()*landmarks.get(lineIndices[index*6+4]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+4]).vertexPoint.y, getPaint()   );
                        canvas.drawLine(getWidth() * landmarks.get(lineIndices[index*6+3]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+3]).vertexPoint.y,
                                getWidth()*landmarks.get(lineIndices[index*6+4]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+4]).vertexPoint.y, getPaint()   );
                        canvas.drawLine(getWidth() * landmarks.get(lineIndices[index*6+2]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+2]).vertexPoint.y,
                                getWidth()*landmarks.get(lineIndices[index*6+1]).vertexPoint.x, getHeight() * landmarks.get(lineIndices[index*6+1]).vertexPoint.y, getPaint()   );
                    }


                }
                if (testPoints != null) {
                    for (int i = 0; i < testPoints.size(); i++) {
                        canvas.drawCircle(getWidth() * testPoints.get(i).x, getHeight() * testPoints.get(i).y , 6, paintWithColor(Color.BLACK));
                    }
                }
            }
        }
    }
    private PointF pointOf(MiArrayPair pair, int index) {
        return pair.getPoint(index);
    }

    // y is flipped: pair points use a bottom-up coordinate system
    private void drawSegment(Canvas canvas, PointF one, PointF another) {
        // For example, in a 1000x2000 view a pair point at (0.5, 0.25) maps to pixel (500, 1500).
        canvas.drawLine(one.x * getWidth(), (1 - one.y) * getHeight(), another.x * getWidth(), (1 - another.y) * getHeight(), getPaint());
    }
}
