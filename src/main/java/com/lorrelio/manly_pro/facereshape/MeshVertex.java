/*
 * Pairs a vertex's rest position, point, with its current position, vertexPoint, which deformers
 * move and later reset from point.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

public class MeshVertex {
    public PointF point;
    public MeshPoint3 vertexPoint;

    MeshVertex(PointF point, MeshPoint3 vertexPoint) {
        this.point = point;
        this.vertexPoint = vertexPoint;
    }

    @Override
    public String toString() {
        return "BCMeshVertex{" +
                "from=" + point +
                ", to=" + vertexPoint +
                '}';
    }
}
