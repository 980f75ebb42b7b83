package cn.beltevo.slamtexture.render;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The layout of the photo in its view: the view size in pixels, the rotation (degrees) and the
 * crop (clip rect, in [0,1] of the photo). It maps view points into the photo's [0,1] space.
 */
public class ViewTransform {
    private float width = 1f;
    private float height = 1f;
    private float degree;
    private final RectF clipRect = new RectF(0f, 0f, 1f, 1f);

    public void setViewSize(float[] size) {
        width = size[0];
        height = size[1];
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Width over height of what the view shows: the crop, turned by the rotation.
     */
    public float getViewRatio() {
        float w = width * Math.abs(clipRect.width());
        float h = height * clipRect.height();
        if (Math.round(degree / 90f) % 2 != 0) {
            return h / w;
        }
        return w / h;
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    /**
     * True when the clip rect runs right to left (left > right): the photo is shown mirrored.
     */
    public boolean isMirrored() {
        return clipRect.left > clipRect.right;
    }

    /**
     * rect is {left, top, right, bottom} in [0,1]; null resets to the whole photo.
     */
    public void setClipRect(float[] rect) {
        if (rect == null) {
            clipRect.set(0f, 0f, 1f, 1f);
        } else {
            clipRect.set(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    /**
     * View points (pixels, x,y pairs) to the photo's [0,1] space; returns a new array.
     */
    public float[] transform(float[] points) {
        float[] out = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            out[i] = points[i] / width;
            out[i + 1] = points[i + 1] / height;
        }
        return mapPosition(out);
    }

    /**
     * View points in [0,1] of the view to the photo's [0,1] space, undoing rotation and crop;
     * returns a new array.
     */
    public float[] mapPosition(float[] points) {
        float[] out = new float[points.length];
        double rad = Math.toRadians(-degree);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        for (int i = 0; i + 1 < points.length; i += 2) {
            float x = points[i] - 0.5f;
            float y = points[i + 1] - 0.5f;
            float rx = x * cos - y * sin + 0.5f;
            float ry = x * sin + y * cos + 0.5f;
            out[i] = clipRect.left + rx * clipRect.width();
            out[i + 1] = clipRect.top + ry * clipRect.height();
        }
        return out;
    }

    /**
     * View points (pixels) to [0,1] of the view with y pointing up; returns a new array.
     */
    public float[] toNormalizedFlipY(float[] points) {
        float[] out = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            out[i] = points[i] / width;
            out[i + 1] = 1f - points[i + 1] / height;
        }
        return out;
    }

    public static PointF arrayToPoint(float[] point) {
        return new PointF(point[0], point[1]);
    }

    public static float[] pointToArray(PointF point) {
        return new float[]{point.x, point.y};
    }

    /**
     * [0,1] coordinates to clip space [-1,1]; returns a new array.
     */
    public static float[] toClipSpace(float[] points) {
        float[] out = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            out[i] = points[i] * 2f - 1f;
        }
        return out;
    }

    /**
     * The largest rect of the given width/height ratio centred in width x height:
     * {left, top, right, bottom}.
     */
    public static float[] computeViewRect(float ratio, int width, int height) {
        float w = width;
        float h = w / ratio;
        if (h > height) {
            h = height;
            w = h * ratio;
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new float[]{left, top, left + w, top + h};
    }
}
