/*
 * Describes an axis-aligned rectangle by an origin point plus a width and height; create fills
 * both fields of a new region.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

public class MeshRegion {

    PointF origin = new PointF();
    ImageSize size = new ImageSize();

    public static MeshRegion create(float x, float y, float w, float h) {
        MeshRegion meshRegion = new MeshRegion();
        meshRegion.origin.x = x;
        meshRegion.origin.y = y;
        meshRegion.size.width = w;
        meshRegion.size.height = h;

        return meshRegion;
    }

}
