package com.lorrelio.manly_pro.facereshape;

/**
 * Two mesh vertex numbers that move together (left and right of the face).
 */
public class IndexPair {
    public final int first;
    public final int second;

    public IndexPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
