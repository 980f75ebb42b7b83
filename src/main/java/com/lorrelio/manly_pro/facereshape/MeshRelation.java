/*
 * Serves as the base for rules that compute one vertex position from other points of a mesh.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

public abstract class MeshRelation {
    public int level;

    public void relate(int index, MeshPointSource p, int level) {
        // The rule runs only when its own level is at least the requested level; otherwise the
        // vertex stays as it was.
        if (this.level>=level) {
            MeshVertex v = p.getMesh().getVertex(index);
            PointF point=caculate(p);
            v.vertexPoint.x=point.x;
            v.vertexPoint.y= point.y;
            p.getMesh().setVertex(index, v);
        }
    }

    public PointF tran(MeshPoint3 p) {
        return new PointF(p.x, p.y);
    }

    public float distance(PointF p0, PointF p1) {
        return (float) Math.hypot(p0.x-p1.x,p0.y-p1.y);
    }

    public  abstract PointF caculate(PointSource source);
}
