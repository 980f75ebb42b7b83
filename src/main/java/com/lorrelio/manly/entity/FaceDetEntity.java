/*
 * Holds one face-detection result: two float arrays and two point lists, set only by the
 * constructor. The getters return the same array and list objects that were passed in, so a change
 * made through one holder is seen by every other holder.
 */
package com.lorrelio.manly.entity;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;

public class FaceDetEntity {
    private float[] originalFloats;
    private float[] floats;
    private ArrayList<PointF> faceDetList;
    private ArrayList<PointF> faceDetParentList;

    /**
     * Stores each argument as given. Nothing is copied and no argument is checked for null.
     */
    public FaceDetEntity(float[] originalFloats, float[] floats, ArrayList<PointF> faceDetList, ArrayList<PointF> faceDetParentList) {
        this.originalFloats = originalFloats;
        this.floats = floats;
        this.faceDetList = faceDetList;
        this.faceDetParentList = faceDetParentList;
    }

    public float[] getFloats() {
        return floats;
    }

    public float[] getOriginalFloats() {
        return originalFloats;
    }

    public ArrayList<PointF> getFaceDetList() {
        return faceDetList;
    }


    public ArrayList<PointF> getFaceDetParentList() {
        return faceDetParentList;
    }

    @Override
    public String toString() {
        // Both arrays are printed element by element with Arrays.toString, and the lists with
        // their own toString.
        return "FaceDetEntity{" +
                "floats=" + Arrays.toString(floats) +
                "originalFloats=" + Arrays.toString(originalFloats) +
                ", faceDetList=" + faceDetList +
                ", faceDetParentList=" + faceDetParentList +
                '}';
    }
}
