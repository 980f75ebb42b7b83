package com.lorrelio.manly_pro.facereshape;

import java.util.List;

/**
 * Told when a face mesh changes: the mesh and, when known, its triangle indices per face.
 */
public interface FaceListener {
    void onMeshUpdated(boolean reset, MeshTransform mesh, List<int[]> faceIndices);
}
