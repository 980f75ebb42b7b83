package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;

/**
 * Gives the point at a vertex number.
 */
public interface PointSource {
    PointF pointAt(int index);
}
