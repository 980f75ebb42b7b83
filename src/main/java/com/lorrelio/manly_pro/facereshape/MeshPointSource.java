/*
 * Exposes the current deformed vertex positions of a mesh as 2D points, each returned as a new
 * PointF copy.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

public class MeshPointSource implements PointSource {

    MeshTransform mesh;

    @Override
    public PointF pointAt(int index) {
        MeshPoint3 meshPoint3 = mesh.getVertex(index).vertexPoint;
        return new PointF(meshPoint3.x, meshPoint3.y);
    }

    public MeshTransform getMesh() {
        return mesh;
    }
}
