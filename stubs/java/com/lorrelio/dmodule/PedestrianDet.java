/*
 * Stand-in for the native dlib/OpenCV inpainting entry (PedestrianDet.test in the app's native
 * library, not shipped with the sources). It fills each node's circle with the mean colour of the
 * ring of pixels just outside it.
 */
package com.lorrelio.dmodule;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PedestrianDet {

    public PedestrianDet() {
    }

    /**
     * Inpaints the circles of the nodes (point, radius in the bitmap's pixels) in place and
     * returns the bitmap.
     */
    public Bitmap test(Bitmap bitmap, ESInpaintNode[] nodes) {
        if (bitmap == null || nodes == null) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (ESInpaintNode node : nodes) {
            if (node == null || node.getPoint() == null) {
                continue;
            }
            float cx = node.getPoint().x;
            float cy = node.getPoint().y;
            float r = Math.max(1f, node.getRadio());
            float outer = r + Math.max(2f, r * 0.25f);
            long sr = 0, sg = 0, sb = 0, sa = 0, n = 0;
            int x0 = Math.max(0, (int) Math.floor(cx - outer));
            int x1 = Math.min(width - 1, (int) Math.ceil(cx + outer));
            int y0 = Math.max(0, (int) Math.floor(cy - outer));
            int y1 = Math.min(height - 1, (int) Math.ceil(cy + outer));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    float d = (float) Math.hypot(x - cx, y - cy);
                    if (d > r && d <= outer) {
                        int c = bitmap.getPixel(x, y);
                        sr += Color.red(c);
                        sg += Color.green(c);
                        sb += Color.blue(c);
                        sa += Color.alpha(c);
                        n++;
                    }
                }
            }
            if (n == 0) {
                continue;
            }
            int fill = Color.argb((int) (sa / n), (int) (sr / n), (int) (sg / n), (int) (sb / n));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (Math.hypot(x - cx, y - cy) <= r) {
                        bitmap.setPixel(x, y, fill);
                    }
                }
            }
        }
        return bitmap;
    }
}
