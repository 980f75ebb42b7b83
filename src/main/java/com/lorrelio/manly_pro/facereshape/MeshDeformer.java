/*
 * Warps a face mesh by moving its vertices along offsets derived from vertex positions of a shape
 * mesh. init builds one grid mesh and one triangle index array per face. update then resets the
 * chosen face's mesh to its rest positions, builds the eye, nose, cheek and jaw regions once, and
 * adds each region group's offset scaled by the nose-width value. applyFalloff does the per-vertex
 * work, and the listener receives the moved mesh with all index arrays. The cached regions and
 * offsets are shared state, kept until onFaceChanged clears the initialized flag.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MeshDeformer {
    EdgeFalloff leftEyeRegion;
    EdgeFalloff rightEyeRegion;
    EdgeFalloff noseRegion;
    EdgeFalloff leftCheekRegion;
    EdgeFalloff rightCheekRegion;
    EdgeFalloff leftJawRegion;
    EdgeFalloff rightJawRegion;
    boolean initialized;
    /**
     * Holds one mesh per face, in the order of the list given to init; faceIndex everywhere
     * selects from it.
     */
    public List<MeshTransform> meshes;
    private FaceListener listener;
    PointF cheekLeftOffset;
    PointF cheekRightOffset;
    PointF noseOffset;
    PointF leftEyeOffset;
    PointF rightEyeOffset;
    List<EdgeFalloff> leftCheekRegions;
    List<EdgeFalloff> rightCheekRegions;
    List<EdgeFalloff> leftEyeRegions;
    List<EdgeFalloff> rightEyeRegions;
    List<EdgeFalloff> noseRegions;
    public int index;
    /**
     * Holds triangle index arrays parallel to meshes, six ints per grid quad.
     */
    private List<int[]> faceIndices;

    /**
     * Builds one mesh and one triangle index list per face, in list order. It also sets the shared
     * FilterConfig.imageSize that applyFalloff reads, so it must run first.
     */
    public void init(List<FaceInfo> faceInfoList, ImageSize size) {

        FilterConfig.imageSize = size;

        meshes = new ArrayList<>();
        faceIndices = new ArrayList<>();

        for (int i = 0; i < faceInfoList.size(); i++) {
            FaceInfo faceInfo = faceInfoList.get(i);
            MeshTransform mesh = MeshTransform.fromFace(faceInfo, size);
            meshes.add(mesh);
            int[] indices = buildFaceIndices(mesh);
            faceIndices.add(indices);
        }
    }

    public void setListener(FaceListener listener) {
        this.listener = listener;
    }

    /**
     * Before init, meshes is null; an index past the face count makes ArrayList.get throw.
     */
    public MeshTransform getMesh(int index) {
        return meshes.get(index);
    }

    public void onFaceChanged(FaceInfo faceInfo, int index) {
        // Only clears the flag, so the next update rebuilds the offsets and regions from the new
        // shape mesh; neither argument is read.
        initialized = false;
    }

    /**
     * Moves every vertex of the mesh by the offset, weighted by the strongest falloff among the regions.
     */
    public void applyFalloff(List<EdgeFalloff> regions, PointF offsetScale, int faceIndex) {

        ImageSize imageSize = FilterConfig.imageSize;
        MeshTransform meshTransform = getMesh(faceIndex);
        int totalVerteces = meshTransform.getVertexCount();

        // Maps each vertex index to the largest falloff seen so far; a vertex that every region
        // leaves at zero or below gets no entry.
        SparseArray<Float> results = new SparseArray<>();
        {
            for (int j = 0; j < regions.size(); j++) {
                EdgeFalloff falloff = regions.get(j);
                for (int v = 0; v < totalVerteces; v++) {
                    MeshVertex vertex = meshTransform.getVertex(v);
                    PointF original = new PointF(vertex.vertexPoint.x, vertex.vertexPoint.y);
                    float amount = falloff.computeFalloff(original, imageSize);
                    if (amount > 0f) {
                        // Example: if one region gives a vertex 0.3 and another gives it 0.6, the
                        // stored weight ends at 0.6 in either order.
                        float preAmount = results.get(v) == null ? 0.0f : results.get(v);
                        if (0f == preAmount) {
                            results.put(v, amount);
                        } else if (preAmount < amount) {
                            results.put(v, amount);
                        }
                    }
                }
            }
        }

        // The second pass moves each weighted vertex once by its weight times the offset; weight
        // 0.5 and offset (0.02, -0.04) add (0.01, -0.02). Unweighted vertices keep their
        // positions.
        for (int v = 0; v < totalVerteces; v++) {
            MeshVertex vertex = meshTransform.getVertex(v);
            PointF original = new PointF(vertex.vertexPoint.x, vertex.vertexPoint.y);
            float amount = results.get(v) == null ? 0.0f : results.get(v);
            if (amount != 0) {
                // The add is made in place on the mesh vertex, so calls for several region groups
                // accumulate on top of each other.
                vertex.vertexPoint.x += amount * offsetScale.x;
                vertex.vertexPoint.y += amount * offsetScale.y;
                meshTransform.setVertex(v, vertex);
            }
        }
    }

    /**
     * Splits each four-index face into two triangles, using corners 0,1,2 and 2,3,0, and writes
     * six ints per face starting at face*6; a quad {5, 6, 10, 9} gives 5, 6, 10, 10, 9, 5.
     */
    public int[] buildFaceIndices(MeshTransform meshTransform) {
        int fn = meshTransform.getFaceCount();
        int vn = meshTransform.getVertexCount();
        int[] faceIndices = new int[fn * 3 * 2];
        for (int j = 0; j < fn; j++) {
            FaceIndices indices = meshTransform.getFace(j);
            int[][] tris = {{0, 1, 2}, {2, 3, 0}};
            for (int k = 0; k < tris.length; k++) {
                int[] tri = tris[k];
                int a = indices.indices[tri[0]];
                int b = indices.indices[tri[1]];
                int c = indices.indices[tri[2]];
                faceIndices[j * 3 * 2 + k * 3] = a;
                faceIndices[j * 3 * 2 + k * 3 + 1] = b;
                faceIndices[j * 3 * 2 + k * 3 + 2] = c;
            }
        }
        return faceIndices;
    }

    public static MeshPoint3 getPoint(MeshTransform meshTransform, int index) {
        return meshTransform.getVertex(index).vertexPoint;
    }

    public static PointF toPointF(MeshTransform meshTransform, int index) {
        MeshPoint3 point = getPoint(meshTransform, index);
        return new PointF(point.x, point.y);
    }

    /**
     * Blends two mesh vertices through TurnFaceFilter.interpolate and returns the result as a 2D
     * point.
     */
    public static PointF lerpPoint(MeshTransform meshTransform, int index0, int index1, float offset) {
        MeshPoint3 p0 = getPoint(meshTransform, index0);
        MeshPoint3 p1 = getPoint(meshTransform, index1);
        MeshPoint3 dst = TurnFaceFilter.interpolate(p0, p1, offset);
        return new PointF(dst.x, dst.y);
    }

    /**
     * Returns a new point and leaves the input unchanged.
     */
    public static PointF scale(PointF point, float scale) {
        return new PointF(point.x * scale, point.y * scale);
    }

    /**
     * Recomputes one face: it restores the mesh, makes sure the regions exist, then applies the
     * five region groups. The filter's shape mesh must have vertices up to index 168, the highest
     * index read below.
     */
    public void update(int faceIndex, TurnFaceFilter turnFaceFilter) {
        index = faceIndex;
        float thin = turnFaceFilter.getNoseWidth(faceIndex);
        MeshTransform deltaMesh = turnFaceFilter.getShape(faceIndex);
        MeshTransform distMeshTransform = getMesh(faceIndex);
        // Every vertex returns to its rest point first, so repeated calls do not stack offsets
        // from earlier calls.
        for (int i = 0; i < distMeshTransform.getVertices().size(); i++) {
            MeshVertex vertex = distMeshTransform.getVertices().get(i);
            vertex.vertexPoint.setX(vertex.point.x);
            vertex.vertexPoint.setY(vertex.point.y);
        }

        // Offsets and regions are built once from the shape mesh of the current face. Later calls
        // reuse them until onFaceChanged clears the flag.
        if (!initialized) {
            initialized = true;

            leftCheekRegions = new ArrayList<>();
            rightCheekRegions = new ArrayList<>();
            leftEyeRegions = new ArrayList<>();
            rightEyeRegions = new ArrayList<>();
            noseRegions = new ArrayList<>();

            // Each offset is a fraction of the vector between two shape vertices: a quarter for
            // the cheeks, a sixteenth for the nose and an eighth for the eyes. For example, vertex
            // 102 at x 0.50 and vertex 48 at x 0.30 give a left cheek x offset of 0.05.
            cheekLeftOffset = new PointF((getPoint(deltaMesh, 102).x - getPoint(deltaMesh, 48).x) / 4.f, (getPoint(deltaMesh, 102).y - getPoint(deltaMesh, 48).y) / 4.f);
            cheekRightOffset = new PointF((getPoint(deltaMesh, 117).x - getPoint(deltaMesh, 54).x) / 4.f, (getPoint(deltaMesh, 117).y - getPoint(deltaMesh, 54).y) / 4.f);
            noseOffset = new PointF((getPoint(deltaMesh, 33).x - getPoint(deltaMesh, 8).x) / 16.f, (getPoint(deltaMesh, 33).y - getPoint(deltaMesh, 8).y) / 16.f);
            leftEyeOffset = new PointF((getPoint(deltaMesh, 38).x - getPoint(deltaMesh, 40).x) / 8.f, (getPoint(deltaMesh, 38).y - getPoint(deltaMesh, 40).y) / 8.f);
            rightEyeOffset = new PointF((getPoint(deltaMesh, 43).x - getPoint(deltaMesh, 47).x) / 8.f, (getPoint(deltaMesh, 43).y - getPoint(deltaMesh, 47).y) / 8.f);


            // Each region is an EdgeFalloff over six shape-mesh points and two trailing weights;
            // some points come from lerpPoint between two vertices.
            leftEyeRegion = new EdgeFalloff(toPointF(deltaMesh, 110), toPointF(deltaMesh, 39), toPointF(deltaMesh, 122), toPointF(deltaMesh, 127), toPointF(deltaMesh, 41), toPointF(deltaMesh, 40), 1.0f, 1.f);
            rightEyeRegion = new EdgeFalloff(toPointF(deltaMesh, 42), toPointF(deltaMesh, 120), toPointF(deltaMesh, 137), toPointF(deltaMesh, 132), toPointF(deltaMesh, 46), toPointF(deltaMesh, 47), 1.0f, 1.f);
            noseRegion = new EdgeFalloff(toPointF(deltaMesh, 8), toPointF(deltaMesh, 33), toPointF(deltaMesh, 4), toPointF(deltaMesh, 12), toPointF(deltaMesh, 48), toPointF(deltaMesh, 54), 1.0f, 1.f);
            leftCheekRegion = new EdgeFalloff(toPointF(deltaMesh, 4), toPointF(deltaMesh, 31), toPointF(deltaMesh, 109), toPointF(deltaMesh, 58), lerpPoint(deltaMesh, 165, 78, 0.5f), lerpPoint(deltaMesh, 48, 62, -0.2f), 0.7f, 0.5f);
            rightCheekRegion = new EdgeFalloff(toPointF(deltaMesh, 35), toPointF(deltaMesh, 12), toPointF(deltaMesh, 119), toPointF(deltaMesh, 56), lerpPoint(deltaMesh, 166, 90, 0.5f), lerpPoint(deltaMesh, 54, 62, -0.2f), 0.7f, 0.5f);

            leftJawRegion = new EdgeFalloff(toPointF(deltaMesh, 2), toPointF(deltaMesh, 167), toPointF(deltaMesh, 122), lerpPoint(deltaMesh, 165, 78, 0.5f), lerpPoint(deltaMesh, 2, 109, 0.8f), toPointF(deltaMesh, 165), 0.5f, 0.8f);
            rightJawRegion = new EdgeFalloff(toPointF(deltaMesh, 168), toPointF(deltaMesh, 14), toPointF(deltaMesh, 137), lerpPoint(deltaMesh, 166, 90, 0.5f), lerpPoint(deltaMesh, 14, 119, 0.8f), toPointF(deltaMesh, 166), 0.5f, 0.8f);

            // Cheek and jaw regions share one group per side, so applyFalloff gives each vertex
            // the larger of the two weights and a single offset, not their sum.
            leftCheekRegions.add(leftCheekRegion);
            rightCheekRegions.add(rightCheekRegion);
            leftCheekRegions.add(leftJawRegion);
            rightCheekRegions.add(rightJawRegion);
            leftEyeRegions.add(leftEyeRegion);
            rightEyeRegions.add(rightEyeRegion);
            noseRegions.add(noseRegion);
        }

        // All five groups are scaled by the same nose-width value, so 0 leaves the mesh at its
        // rest positions and a negative value reverses every offset.
        applyFalloff(leftEyeRegions, scale(leftEyeOffset, thin), faceIndex);
        applyFalloff(rightEyeRegions, scale(rightEyeOffset, thin), faceIndex);
        applyFalloff(noseRegions, scale(noseOffset, thin), faceIndex);
        applyFalloff(leftCheekRegions, scale(cheekLeftOffset, thin), faceIndex);
        applyFalloff(rightCheekRegions, scale(cheekRightOffset, thin), faceIndex);
        // listener is dereferenced here, so setListener must be called before the first update.
        // The index arrays of all faces are passed, not only this face's.
        listener.onMeshUpdated(true, getMesh(faceIndex), faceIndices);

        List<FaceInfo> faceInfoList = new ArrayList<>();
    }
}
