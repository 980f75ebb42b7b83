/*
 * The six reference points are copied once into MeshPoint3 corners. Whenever the image size passed
 * to computeFalloff changes, the corners are scaled to that size and rotated so that E to F runs
 * straight down, and four extents are measured from the result. Each call then moves the query
 * point with the same matrix and derives a raw weight from where it lies relative to E and F. That
 * weight is scaled by a strength graded between minStrength and maxStrength and eased with a half
 * cosine.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Computes a smooth fall-off weight for a point, relative to six reference points.
 */
public class EdgeFalloff {

    private PointF pointA, pointB, pointC, pointD, pointE, pointF;
    private MeshPoint3 cornerA, cornerB, cornerC, cornerD, cornerE, cornerF;
    private MeshPoint3 tCornerA, tCornerB, tCornerC, tCornerD, tCornerE, tCornerF;

    private float leftExtent, rightExtent, topExtent, bottomExtent;
    private float minStrength, maxStrength;

    private ImageSize lastScale;
    private Matrix rotateMatrix, scaleMatrix;

    public EdgeFalloff(PointF a, PointF b, PointF c, PointF d, PointF e,
                       PointF f, float minStrength, float maxStrength) {
        pointA = a;
        pointB = b;
        pointC = c;
        pointD = d;
        pointE = e;
        pointF = f;

        this.minStrength = minStrength;
        this.maxStrength = maxStrength;

        cornerA = new MeshPoint3(pointA.x, pointA.y, 0);
        cornerB = new MeshPoint3(pointB.x, pointB.y, 0);
        cornerC = new MeshPoint3(pointC.x, pointC.y, 0);
        cornerD = new MeshPoint3(pointD.x, pointD.y, 0);
        cornerE = new MeshPoint3(pointE.x, pointE.y, 0);
        cornerF = new MeshPoint3(pointF.x, pointF.y, 0);

        lastScale = new ImageSize(0, 0); // init with 0,0, so that we calc this at least once
        rotateMatrix = new Matrix();
        scaleMatrix = new Matrix();
    }

    public float computeFalloff(PointF coord, ImageSize scale) {
        // The matrices and extents are cached per size and rebuilt only when the width or height
        // differs from the previous call.
        if (lastScale.width != scale.width || lastScale.height != scale.height) {
            scaleMatrix.reset();
            scaleMatrix.setScale(scale.width, scale.height);

            MeshPoint3 tE = TurnFaceFilter.transformPoint(scaleMatrix, cornerE);
            MeshPoint3 tF = TurnFaceFilter.transformPoint(scaleMatrix, cornerF);

            // rotate so that the line from E to F becomes vertical
            float angle = (float) (Math.PI / 2.0f - (float) Math.atan2(tF.y - tE.y, tF.x
                    - tE.x));

            // If E to F points along +x, atan2 gives 0 and the angle is 90 degrees, which turns +x
            // into +y. After the rotation F therefore sits directly below E, with a larger y.
            rotateMatrix.reset();
            rotateMatrix.setRotate((float) Math.toDegrees(angle));
            // preConcat applies the scale before the rotation, so points are stretched to image
            // size first and then rotated.
            rotateMatrix.preConcat(scaleMatrix);

            tCornerA = TurnFaceFilter.transformPoint(rotateMatrix, cornerA);
            tCornerB = TurnFaceFilter.transformPoint(rotateMatrix, cornerB);
            tCornerC = TurnFaceFilter.transformPoint(rotateMatrix, cornerC);
            tCornerD = TurnFaceFilter.transformPoint(rotateMatrix, cornerD);
            tCornerE = TurnFaceFilter.transformPoint(rotateMatrix, cornerE);
            tCornerF = TurnFaceFilter.transformPoint(rotateMatrix, cornerF);

            // Top and bottom are the vertical gaps from C to E and from D to F; left and right are
            // the horizontal gaps from A and B to E.
            topExtent = Math.abs(tCornerC.y - tCornerE.y);
            bottomExtent = Math.abs(tCornerD.y - tCornerF.y);
            leftExtent = Math.abs(tCornerA.x - tCornerE.x);
            rightExtent = Math.abs(tCornerB.x - tCornerE.x);
        }

        lastScale = scale;
        MeshPoint3 t = new MeshPoint3(coord.x, coord.y, 0);
        t = TurnFaceFilter.transformPoint(rotateMatrix, t);

        // horizontal extent on the side of the point
        float horizontalExtent;
        // The side is judged against F's x, which matches E's x once the rotation has made E to F
        // vertical.
        if (t.x > tCornerF.x) {
            horizontalExtent = rightExtent;
        } else {
            horizontalExtent = leftExtent;
        }

        float graduatedStrength;
        float weight;
        if (t.y > tCornerF.y) { // bottom
            graduatedStrength = maxStrength;
            // Below F the weight is the squared elliptical distance from F in extent units, capped
            // at 1, and the strength is the full maxStrength.
            weight = (float) Math.min(1.0, Math.pow((t.x - tCornerF.x) / horizontalExtent, 2)
                    + Math.pow((t.y - tCornerF.y) / bottomExtent, 2));
        }
        else if (t.y < tCornerE.y) { // top
            graduatedStrength = minStrength;
            weight = (float) Math.min(1.0, Math.pow((t.x - tCornerE.x) / horizontalExtent, 2)
                    + Math.pow((t.y - tCornerE.y) / topExtent, 2));
        }
        else {
            // linear interpolate the strength between top and bottom
            graduatedStrength = (maxStrength - minStrength) * (t.y - tCornerE.y) / (tCornerF.y - tCornerE.y)
                    + minStrength;
            // Between E and F the strength rises linearly from minStrength at E to maxStrength at
            // F, and the weight depends only on the horizontal distance from E.
            float disToCenter = Math.abs(tCornerE.x - t.x);
            float ratio = t.x < tCornerE.x ? disToCenter / leftExtent
                    : disToCenter / rightExtent;
            weight = (float) Math.pow(ratio, 2);
        }

        // Example: with minStrength 0.2 and maxStrength 0.8, a point on the centre line halfway
        // between E and F gets strength 0.5 and raw weight 0, so this line yields 0.5.
        weight = 1 - graduatedStrength * Math.min(1, Math.max(0, 1 - weight));

        // The half cosine maps 0 to 0.5 and 1 to 0, so the example's 0.5 becomes 0.25.
        weight = (float) ((Math.cos(weight * Math.PI) + 1) * 0.5 / 2);

        return weight;
    }

}
