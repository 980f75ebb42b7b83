/*
 * Stand-in for the native detector's result (one face and its landmark points), see FaceDet.
 */
package com.lorrelio.dmodule;

import android.graphics.Point;

import java.util.ArrayList;

public class VisionDetRet {
    private final ArrayList<Point> landmarks;

    public VisionDetRet(ArrayList<Point> landmarks) {
        this.landmarks = landmarks;
    }

    public ArrayList<Point> getFaceLandmarks() {
        return landmarks;
    }
}
