/*
 * Turns a touch path into a list of padded, rotated rectangles, one per pair of consecutive
 * points, together with a thickness, a color and a type. Each point goes through the
 * ViewTransform, and the ratio array then scales the shorter view axis down by the aspect ratio,
 * so angles and distances are measured in that scaled space. The distance from the start point to
 * the first path point becomes the padding each rectangle gets around its segment, and PathRect
 * also records how much of its length that padding takes up. Instances are parcelled field by
 * field, and copy shares the existing PathRect objects.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;

import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.render.MyGl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PathProxy implements Parcelable {
    @FloatRange(from = 0f, to = 1f)
    float thickness = 0.05f;
    @ColorInt
    int color = Color.BLACK;// 默认黑色
    /**
     * One rectangle per segment: a path of n points gives n-1 rectangles from the constructor,
     * plus any that addRect appends.
     */
    private final ArrayList<PathRect> rects = new ArrayList<>();
    /**
     * Padding distance; it is transient and not parcelled, so it is 0 in instances made by CREATOR
     * or copy, and addRect on those builds rectangles with no padding.
     */
    private transient float length = 0f;
    /**
     * Selects how setThickness maps its 0..1 input; the color constructor uses 4.
     */
    private int type;

    private PathProxy() {
    }

    public PathProxy(int type, PointF start, List<PointF> path, ViewTransform viewTransform) {
        // 设置长度用于计算
        PointF mappedStart = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(start)));
        PointF mappedFirst = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(path.get(0))));
        float width = viewTransform.getWidth();
        float height = viewTransform.getHeight();
        float[] ratio;
        // The longer side stays at 1: a 1080x1920 view gives ratio {0.5625, 1}, so x is scaled by
        // 0.5625 and y is left as is.
        if (width > height) {
            ratio = new float[]{1.0f, height / width};
        } else {
            ratio = new float[]{width / height, 1.0f};
        }
        float[] startPoint = {mappedStart.x * ratio[0], mappedStart.y * ratio[1]};
        float[] endPoint = {mappedFirst.x * ratio[0], mappedFirst.y * ratio[1]};
        // Measured in the ratio-scaled space; for example, on a square view, a start 0.1 away
        // horizontally from the first point gives 0.1 of padding on every side of each segment.
        length = (float) Math.hypot(startPoint[0] - endPoint[0], startPoint[1] - endPoint[1]);

        // Starting at 1 means a one-point path yields no rectangles, while path.get(0) above needs
        // at least one point.
        for (int i = 1; i < path.size(); i++) {
            PointF mappedPrevious = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(path.get(i - 1))));
            PointF mappedCurrent = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(path.get(i))));
            rects.add(new PathRect(mappedPrevious, mappedCurrent, length, ratio));
        }
        // type is assigned here, so the delegating constructors call setThickness only after it is
        // known.
        this.type = type;
    }

    /**
     * Reads thickness, color, rects and type in the order writeToParcel writes them.
     */
    protected PathProxy(Parcel in) {
        this.thickness = in.readFloat();
        this.rects.clear();
        this.color = in.readInt();
        this.rects.addAll(in.createTypedArrayList(PathRect.CREATOR));
        this.type = in.readInt();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PathRect> getRects() {
        return rects;
    }

    public PathProxy(PointF start, List<PointF> path, @ColorInt int color, ViewTransform viewTransform) {
        // Type 4 falls into setThickness's pass-through branch.
        this(4, start, path, viewTransform);
        setColor(color);
    }

    public PathProxy(int type, PointF start, List<PointF> path, @FloatRange(from = 0f, to = 1f) float thickness, ViewTransform viewTransform) {
        this(type, start, path, viewTransform);
        setThickness(thickness);
    }

    /**
     * Rectangle around one segment, stored as four corners, plus scale, the share of the
     * rectangle's length taken by the two padding ends.
     */
    public static class PathRect implements Parcelable, Serializable {
        private float[] vertex;
        private float scale;

        public float[] getVertex() {
            return vertex;
        }

        public float getScale() {
            return scale;
        }

        // length 用于自动拉伸
        public PathRect(PointF start, PointF end, float pathLength, float[] ratio) {
            float[] startPoint = new float[]{start.x * ratio[0], start.y * ratio[1]};
            float[] endPoint = new float[]{end.x * ratio[0], end.y * ratio[1]};
            // r is the segment angle in degrees, taken after the ratio scaling so it follows the
            // scaled direction.
            float r = (float) (Math.atan2(endPoint[1] - startPoint[1], endPoint[0] - startPoint[0]) * 180.0 / Math.PI);
            // 旋转到水平方向
            Matrix matrix = new Matrix();
            // Rotating by -r about the origin lays the segment on a horizontal line with the end
            // to the right of the start, so both ends share a y and the rectangle can be built
            // axis-aligned.
            matrix.setRotate(-r);
            matrix.mapPoints(startPoint);
            matrix.mapPoints(endPoint);
            float[] pathRect = new float[8];
            // The corners reach pathLength past each end and pathLength above and below: (start-L,
            // y-L), (end+L, y-L), (start-L, y+L), (end+L, y+L).
            pathRect[0] = startPoint[0] - (pathLength);
            pathRect[1] = startPoint[1] - pathLength;
            pathRect[2] = endPoint[0] + (pathLength);
            pathRect[3] = endPoint[1] - pathLength;
            pathRect[4] = startPoint[0] - pathLength;
            pathRect[5] = startPoint[1] + pathLength;
            pathRect[6] = endPoint[0] + (pathLength);
            pathRect[7] = endPoint[1] + pathLength;

            // scale = 2L / (segment length + 2L): L = 0.1 with a segment of 0.3 gives 0.2 / 0.5 =
            // 0.4, and a zero-length segment gives 1.
            scale = pathLength * 2 / ((Math.abs(startPoint[0] - endPoint[0]) + pathLength * 2));

            // 还原
            Matrix inverse = new Matrix();
            // The inverse rotation and the division by ratio move the corners back into the
            // unscaled mapped space of the input points.
            matrix.invert(inverse);
            inverse.mapPoints(pathRect);
            for (int i = 0; i < pathRect.length; i += 2) {
                pathRect[i] = pathRect[i] / ratio[0];
                pathRect[i + 1] = pathRect[i + 1] / ratio[1];
            }
            this.vertex = pathRect;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes vertex, then scale, the order in which the Parcel constructor reads them.
            dest.writeFloatArray(this.vertex);
            dest.writeFloat(this.scale);
        }

        protected PathRect(Parcel in) {
            this.vertex = in.createFloatArray();
            this.scale = in.readFloat();
        }

        public static final Creator<PathRect> CREATOR = new Creator<PathRect>() {
            @Override
            public PathRect createFromParcel(Parcel source) {
                return new PathRect(source);
            }

            @Override
            public PathRect[] newArray(int size) {
                return new PathRect[size];
            }
        };
    }

    /**
     * Uses the same mapping and ratio as the constructor but the stored padding length, and
     * returns the rectangle just appended.
     */
    public PathRect addRect(PointF start, PointF end, ViewTransform viewTransform) {
        float width = viewTransform.getWidth();
        float height = viewTransform.getHeight();
        float[] ratio = width > height ? new float[]{1.0f, height / width} : new float[]{width / height, 1.0f};
        PointF mappedStart = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(start)));
        PointF mappedEnd = ViewTransform.arrayToPoint(viewTransform.transform(ViewTransform.pointToArray(end)));
        rects.add(new PathRect(mappedStart, mappedEnd, length, ratio));
        return rects.get(rects.size() - 1);
    }

    public float getThickness() {
        return thickness;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setThickness(float thickness) {
        // Only types 0 and 1 rescale the input through MyGl.lerp; any other type, including the 4
        // used by the color constructor, stores it as given.
        if (type == 0) {
            this.thickness = MyGl.lerp(.01f, .4f, thickness);
        } else if (type == 1) {
            this.thickness = MyGl.lerp(.001f, .1f, thickness);
        } else {
            this.thickness = thickness;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Shallow copy: the new proxy holds the same PathRect objects, and its padding length stays 0.
     */
    public PathProxy copy() {
        PathProxy pathProxy = new PathProxy();
        pathProxy.rects.addAll(rects);
        pathProxy.type = type;
        pathProxy.thickness = thickness;
        pathProxy.color = color;
        return pathProxy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; length is not written.
        dest.writeFloat(this.thickness);
        dest.writeInt(this.color);
        dest.writeTypedList(this.rects);
        dest.writeInt(this.type);
    }

    public static final Parcelable.Creator<PathProxy> CREATOR = new Parcelable.Creator<PathProxy>() {
        @Override
        public PathProxy createFromParcel(Parcel source) {
            return new PathProxy(source);
        }

        @Override
        public PathProxy[] newArray(int size) {
            return new PathProxy[size];
        }
    };
}
