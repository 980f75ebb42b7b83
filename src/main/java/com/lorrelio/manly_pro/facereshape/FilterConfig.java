package com.lorrelio.manly_pro.facereshape;

/**
 * The size of the image the face tools work on, shared by the mesh deformer and the face filter.
 */
public class FilterConfig {
    public static ImageSize imageSize = new ImageSize();
}
