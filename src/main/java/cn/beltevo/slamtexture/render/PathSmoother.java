/*
 * Turns a stream of raw input points into evenly spaced points along a smoothed path and reports
 * each one to a listener. It keeps a window of up to three raw points. Each output segment ends at
 * the midpoint of two neighbouring raw points and is drawn as a quadratic Bezier with the middle
 * raw point as control, so the path passes through the midpoints and bends toward the raw points.
 * Any coordinate at or below -700000 marks an unset slot; an input with such a coordinate ends the
 * stroke through flush. stepSize sets the spacing between reported points.
 */
package cn.beltevo.slamtexture.render;

import android.support.annotation.FloatRange;

import java.util.Arrays;

public class PathSmoother {

    public interface PointListener{

        void onPoint(float x,float y);

    }

    private float stepSize;
    /**
     * -700000 is the unset marker, so real coordinates must stay above it.
     */
    private final float[] firstPoint = new float[]{-700000,-700000};
    private final float[] secondPoint = new float[]{-700000,-700000};
    private final float[] thirdPoint = new float[]{-700000,-700000};
    /**
     * The last point reported, which is where the next segment starts.
     */
    private final float[] lastPoint = new float[]{-700000,-700000};
    /**
     * Scratch buffer for the midpoint; current below points at it, so it is copied into lastPoint
     * before the next use.
     */
    private final float[] tempPoint = new float[2];

    public PathSmoother(float stepSize){
        this.stepSize = stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }

    public static boolean containsUnset(float[] point){
        boolean contains = false;
        for (float p : point) {
            if(isUnset(p)){
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean isUnset(float val){
        return val <= -700000;
    }

    public synchronized void addPoint(PointListener listener, float x, float y){
        if(isUnset(x)||isUnset(y)){
            flush(listener);
            return;
        }
        // An input equal to the last point reported is dropped.
        if((!containsUnset(lastPoint) && lastPoint[0] == x && lastPoint[1] == y)){
            return;
        }
        // The first point of a stroke is reported as it is.
        if(containsUnset(firstPoint)){
            firstPoint[0] = lastPoint[0] = x;
            firstPoint[1] = lastPoint[1] = y;
            listener.onPoint(lastPoint[0],lastPoint[1]);
        } else if(containsUnset(secondPoint)){
            secondPoint[0] = x;
            secondPoint[1] = y;
            midpoint(tempPoint,firstPoint,secondPoint);
            float[] current = tempPoint;
            emitLine(listener,firstPoint,current);
            lastPoint[0] = current[0];
            lastPoint[1] = current[1];
            listener.onPoint(lastPoint[0],lastPoint[1]);
        } else if(containsUnset(thirdPoint)){
            thirdPoint[0] = x;
            thirdPoint[1] = y;
            midpoint(tempPoint,secondPoint,thirdPoint);
            float[] current = tempPoint;
            emitJoined(listener, lastPoint, current, secondPoint);
            lastPoint[0] = current[0];
            lastPoint[1] = current[1];
            listener.onPoint(lastPoint[0],lastPoint[1]);
        } else {
            firstPoint[0] = secondPoint[0];
            firstPoint[1] = secondPoint[1];
            secondPoint[0] = thirdPoint[0];
            secondPoint[1] = thirdPoint[1];
            thirdPoint[0] = -700000;
            thirdPoint[1] = -700000;
            addPoint(listener,x,y);
        }
    }

    public void flush(PointListener listener){
        // Finishes at the newest raw point, which is the third if set and otherwise the second.
        // With only the first point set, nothing more is drawn because that point was already
        // reported.
        float[] other = containsUnset(thirdPoint) ? secondPoint : thirdPoint;
        if(!containsUnset(other)){
            emitLine(listener,lastPoint,other);
            lastPoint[0] = other[0];
            lastPoint[1] = other[1];
            listener.onPoint(lastPoint[0],lastPoint[1]);
        }
        // Clearing every slot makes the next input start a new stroke.
        Arrays.fill(firstPoint, -700000);
        Arrays.fill(secondPoint, -700000);
        Arrays.fill(thirdPoint, -700000);
        Arrays.fill(lastPoint, -700000);
    }

    private void midpoint(float[] reuse,float[] start, float[] end) {
        reuse[0] = (start[0] + end[0]) / 2;
        reuse[1] = (start[1] + end[1]) / 2;
    }

    // 线性绘制
    private void emitLine(PointListener listener,float[] start, float[] end) {
        if (start[0] == end[0] && start[1] == end[1]) {
            return;
        }
        // Number of interior points; the end point itself is left to the caller. With distance 10
        // and step 3: round(3.33) - 1 = 2, so points are at 1/3 and 2/3 of the way. A distance
        // under 1.5 steps gives 0 or -1, and the loop then does not run.
        int pointCount = Math.round((float) Math.hypot(start[0] - end[0], start[1] - end[1]) / stepSize) - 1;
        float fraction = 1.0F / (pointCount + 1);
        for(int i=0;i<pointCount;i++){
            listener.onPoint(MyGl.lerp(start[0], end[0], fraction*(i+1)),MyGl.lerp(start[1], end[1], fraction*(i+1)));
        }
    }

    // 绘制曲线
    private void emitJoined(PointListener listener,float[] start, float[] end, float[] op) {
        if (start[0] == end[0] && start[1] == end[1]) {
            return;
        }
        // A zero cross product means op lies on the line through start and end. The curve would
        // then be straight, so two lines are drawn through op instead.
        if ((op[0] - start[0]) * (op[1] - end[1]) == (op[1] - start[1]) * (op[0] - end[0])) {
            emitLine(listener, start, op);
            listener.onPoint(op[0],op[1]);
            emitLine(listener, op, end);
        } else {
            emitCurve(listener,start,end,op);
        }
    }

    private void emitCurve(PointListener listener,float[] start, float[] end, float[] op) {
        if (start[0] == end[0] && start[1] == end[1]) {
            return;
        }
        // Estimates the curve length as the mean of the chord and the control-polygon length. For
        // start (0,0), end (10,0) and op (5,5) this gives (10 + 7.07 + 7.07) / 2 ≈ 12.07.
        float totalDist = ((float) Math.hypot(start[0] - end[0], start[1] - end[1])
                + ((float) Math.hypot(op[0] - start[0], op[1] - start[1])
                + (float) Math.hypot(op[0] - end[0], op[1] - end[1]))) / 2;
        // At least one interior point, even on short curves.
        int pointCount = Math.max(1,Math.round(totalDist / stepSize)-1);
        float fraction = 1.0F / (pointCount + 1);
        for(int i=0;i<pointCount;i++){
            listener.onPoint(interpolate(start[0],end[0],op[0],fraction*(i+1)),interpolate(start[1],end[1],op[1],fraction*(i+1)));
        }
    }

    // 2D二阶贝塞尔曲线插值
    public float interpolate(float s,float t,float p,@FloatRange(from = 0.0F,to = 1.0F) float fraction){
        // Quadratic Bezier with p as control and t as the end: fraction 0 gives s, 1 gives t, and
        // 0.5 gives (s + 2p + t) / 4.
        return (1-fraction)*(1-fraction)*s+2*fraction*(1-fraction)*p+fraction*fraction*t;
    }

}
