package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * The points of one face: the 68 landmarks, then added points. A point added through a relation
 * is computed from the points before it. add returns the new point's number.
 */
public class FaceInfo implements PointSource {
    private final ArrayList<PointF> points;

    public FaceInfo(ArrayList<PointF> landmarks) {
        points = new ArrayList<>(landmarks);
    }

    public int add(PointF point) {
        points.add(point);
        return points.size() - 1;
    }

    public int add(MeshRelation relation) {
        return add(relation.caculate(this));
    }

    public PointF getPoint(int index) {
        return points.get(index);
    }

    @Override
    public PointF pointAt(int index) {
        return getPoint(index);
    }

    /**
     * All the points, in number order.
     */
    public ArrayList<PointF> getSize() {
        return points;
    }
}
