package com.lorrelio.manly_pro.facereshape;

/**
 * A mesh vertex position (x, y in image fractions; z kept along).
 */
public class MeshPoint3 {
    public float x;
    public float y;
    public float z;

    public MeshPoint3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
