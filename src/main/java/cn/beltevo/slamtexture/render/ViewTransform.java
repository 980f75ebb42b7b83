package cn.beltevo.slamtexture.render;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The layout of the photo in its view: the photo's size in pixels, the rotation (degrees,
 * clockwise) and the crop. The clip rect is in [0,1] of the frame, the whole photo turned by the
 * nearest quarter turn, as the crop view shows it; the rest of the rotation turns the photo inside
 * that frame, at its own proportions and scaled up so that it covers the frame. It maps view points
 * into the photo's [0,1] space.
 */
public class ViewTransform {
    private float width = 1f;
    private float height = 1f;
    private float surfaceWidth;
    private float surfaceHeight;
    private float degree;
    private boolean wholeFrame;
    private final RectF clipRect = new RectF(0f, 0f, 1f, 1f);

    /**
     * The photo's size (the size the engine renders it at).
     */
    public void setViewSize(float[] size) {
        width = size[0];
        height = size[1];
    }

    /**
     * The size in pixels of the view the photo is drawn on, for the view points of transform.
     */
    public void setSurfaceSize(float width, float height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * While a crop or rotation is edited the view shows the whole frame, the crop view marks the
     * clip on it.
     */
    public void setWholeFrame(boolean wholeFrame) {
        this.wholeFrame = wholeFrame;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private boolean isUpright() {
        return Math.round(degree / 90f) % 2 != 0;
    }

    /**
     * Width over height of what the view shows: the crop of the turned frame.
     */
    public float getViewRatio() {
        float frameRatio = isUpright() ? height / width : width / height;
        if (wholeFrame) {
            return frameRatio;
        }
        return frameRatio * Math.abs(clipRect.width()) / clipRect.height();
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
            out[i] = points[i] / surfaceWidth();
            out[i + 1] = points[i + 1] / surfaceHeight();
        }
        return mapPosition(out);
    }

    private float surfaceWidth() {
        return surfaceWidth > 0 ? surfaceWidth : width;
    }

    private float surfaceHeight() {
        return surfaceHeight > 0 ? surfaceHeight : height;
    }

    /**
     * View points in [0,1] of the view to the photo's [0,1] space, undoing crop and rotation;
     * returns a new array.
     */
    public float[] mapPosition(float[] points) {
        float[] out = new float[points.length];
        float frameWidth = isUpright() ? height : width;
        float frameHeight = isUpright() ? width : height;
        double rad = Math.toRadians(degree);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        // the turn beyond the quarter turns: the photo is scaled up by this to cover the frame
        double rest = Math.abs(Math.toRadians(degree - 90f * Math.round(degree / 90f)));
        float scale = (float) Math.max(Math.cos(rest) + frameHeight / frameWidth * Math.sin(rest),
                Math.cos(rest) + frameWidth / frameHeight * Math.sin(rest));
        for (int i = 0; i + 1 < points.length; i += 2) {
            float x = (clipRect.left + points[i] * clipRect.width() - 0.5f) * frameWidth / scale;
            float y = (clipRect.top + points[i + 1] * clipRect.height() - 0.5f) * frameHeight / scale;
            out[i] = (x * cos + y * sin) / width + 0.5f;
            out[i + 1] = (y * cos - x * sin) / height + 0.5f;
        }
        return out;
    }

    /**
     * View points (pixels) to [0,1] of the view with y pointing up; returns a new array.
     */
    public float[] toNormalizedFlipY(float[] points) {
        float[] out = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            out[i] = points[i] / surfaceWidth();
            out[i + 1] = 1f - points[i + 1] / surfaceHeight();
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
