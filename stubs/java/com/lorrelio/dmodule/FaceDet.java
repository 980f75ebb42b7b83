/*
 * Stand-in for the native dlib face landmark detector (FaceDet over the "facenode.dat" model, in
 * the app's native library, not shipped with the sources). It loads no model: a picture of one
 * flat colour, with nothing in it, has no face; any other picture has one face, its 68 landmarks
 * (the usual 68-point layout: jaw 0-16, brows 17-26, nose 27-35, eyes 36-47, mouth 48-67) a fixed
 * template fitted to the middle of the picture, so that the face tools run on any photo.
 */
package com.lorrelio.dmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class FaceDet {
    /**
     * Landmarks 17..67 as x,y fractions of the face box (the jaw, 0..16, is built in template()).
     */
    private static final float[] INNER = {
            // brows 17-21, 22-26
            0.12f, 0.20f, 0.19f, 0.15f, 0.27f, 0.14f, 0.35f, 0.15f, 0.42f, 0.18f,
            0.58f, 0.18f, 0.65f, 0.15f, 0.73f, 0.14f, 0.81f, 0.15f, 0.88f, 0.20f,
            // nose bridge 27-30, nostrils 31-35
            0.50f, 0.32f, 0.50f, 0.42f, 0.50f, 0.52f, 0.50f, 0.62f,
            0.40f, 0.68f, 0.45f, 0.70f, 0.50f, 0.71f, 0.55f, 0.70f, 0.60f, 0.68f,
            // left eye 36-41, right eye 42-47
            0.21f, 0.36f, 0.26f, 0.325f, 0.34f, 0.325f, 0.39f, 0.36f, 0.34f, 0.395f, 0.26f, 0.395f,
            0.61f, 0.36f, 0.66f, 0.325f, 0.74f, 0.325f, 0.79f, 0.36f, 0.74f, 0.395f, 0.66f, 0.395f,
            // outer lips 48-59
            0.35f, 0.82f, 0.40f, 0.79f, 0.45f, 0.775f, 0.50f, 0.78f, 0.55f, 0.775f, 0.60f, 0.79f,
            0.65f, 0.82f, 0.60f, 0.86f, 0.55f, 0.88f, 0.50f, 0.885f, 0.45f, 0.88f, 0.40f, 0.86f,
            // inner lips 60-67
            0.37f, 0.82f, 0.45f, 0.805f, 0.50f, 0.805f, 0.55f, 0.805f, 0.63f, 0.82f,
            0.55f, 0.835f, 0.50f, 0.835f, 0.45f, 0.835f
    };

    private final String modelPath;

    public FaceDet(String modelPath) {
        this.modelPath = modelPath;
    }

    public List<VisionDetRet> detect(Bitmap bitmap) {
        if (bitmap == null || flat(bitmap)) {
            return new ArrayList<>();
        }
        return fit(bitmap.getWidth(), bitmap.getHeight());
    }

    public List<VisionDetRet> detect(String imagePath) {
        return detect(BitmapFactory.decodeFile(imagePath));
    }

    /** Every pixel the colour of the first: a picture with nothing in it. */
    private static boolean flat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (pixel != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The template, x and y in 0..1 of the face box: the jaw a half ellipse from (0, 0.3) through
     * the chin (0.5, 1) to (1, 0.3), then INNER.
     */
    static float[] template() {
        float[] points = new float[68 * 2];
        for (int i = 0; i <= 16; i++) {
            double angle = Math.PI * i / 16;
            points[i * 2] = (float) (0.5 - 0.5 * Math.cos(angle));
            points[i * 2 + 1] = (float) (0.3 + 0.7 * Math.sin(angle));
        }
        System.arraycopy(INNER, 0, points, 17 * 2, INNER.length);
        return points;
    }

    /**
     * One face whose box is half the picture's shorter side wide and 1.2 times that high, centred
     * in the picture.
     */
    private List<VisionDetRet> fit(int width, int height) {
        List<VisionDetRet> faces = new ArrayList<>();
        float boxWidth = Math.min(width, height) * 0.5f;
        float boxHeight = boxWidth * 1.2f;
        float left = (width - boxWidth) / 2f;
        float top = (height - boxHeight) / 2f;
        float[] template = template();
        ArrayList<Point> landmarks = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            landmarks.add(new Point(Math.round(left + template[i * 2] * boxWidth),
                    Math.round(top + template[i * 2 + 1] * boxHeight)));
        }
        faces.add(new VisionDetRet(landmarks));
        return faces;
    }
}
