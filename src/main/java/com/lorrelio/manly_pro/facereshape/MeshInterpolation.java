/*
 * Defines a mesh relation that places a point at a fixed ratio between two other points of a point
 * source.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

public class MeshInterpolation extends MeshRelation {
    public int index;
    int fromIndex;
    int toIndex;
    float ratio;

    public MeshInterpolation(int index, int fromIndex, int toIndex, float ratio) {
        this.index = index;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.ratio = ratio;
    }

    /**
     * Linear blend where alpha 0 gives a and 1 gives b; a=(0,0), b=(10,4) and alpha 0.25 give
     * (2.5, 1).
     */
    public static PointF lerp(PointF a, PointF b, float alpha) {
        float x = (a.x + (b.x - a.x) * alpha);
        float y = (a.y + (b.y - a.y) * alpha);

        return new PointF(x, y);
    }

    @Override
    public PointF caculate(PointSource p) {
        return lerp(p.pointAt(fromIndex), p.pointAt(toIndex), ratio);
    }
}
