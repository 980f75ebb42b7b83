/*
 * A point that also keeps the array and position numbers it was created with, along with a list of
 * MiArrayPair objects. The list starts empty, and callers fill it through getPairs, which returns
 * the list itself.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class LinkedArrayPointWapper extends PointWapper {
    private List<MiArrayPair> pairs = new ArrayList<>();
    private int arrayIndex = 0;
    private int pointIndex = 0;

    public LinkedArrayPointWapper(int arrayIndex, int pointIndex, PointF originalPoint) {
        super(originalPoint);

        this.arrayIndex = arrayIndex;
        this.pointIndex = pointIndex;
    }

    public List<MiArrayPair> getPairs() {
        return pairs;
    }

    public int getArrayIndex() {
        return arrayIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }
}
