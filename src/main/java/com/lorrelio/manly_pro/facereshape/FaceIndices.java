/*
 * Wraps the vertex indices of one mesh face; meshes from MeshTransform.fromRegion give four per
 * face.
 */
package com.lorrelio.manly_pro.facereshape;

public class FaceIndices {
    int[] indices;

    FaceIndices(int[] indices) {
        this.indices = indices;
    }
}
