package com.lorrelio.manly_pro.facereshape;

/**
 * A width and height (pixels for an image, fractions for a mesh region).
 */
public class ImageSize {
    public float width;
    public float height;

    public ImageSize() {
    }

    public ImageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
