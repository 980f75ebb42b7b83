/*
 * Stand-in for the native dlib face landmark detector (FaceDet over the "facenode.dat" model, in
 * the app's native library, not shipped with the sources). It loads no model and finds no face:
 * detect returns an empty list, so callers take their no-face path.
 */
package com.lorrelio.dmodule;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FaceDet {
    private final String modelPath;

    public FaceDet(String modelPath) {
        this.modelPath = modelPath;
    }

    public List<VisionDetRet> detect(Bitmap bitmap) {
        return new ArrayList<>();
    }

    public List<VisionDetRet> detect(String imagePath) {
        return new ArrayList<>();
    }
}
