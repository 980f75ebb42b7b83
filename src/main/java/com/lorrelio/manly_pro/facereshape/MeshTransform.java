/*
 * Holds a deformable mesh as vertices, each with a rest point and a current point, plus quad faces
 * that index those vertices. fromRegion lays a grid over a rectangle and adds an extra ring of
 * vertices that reaches 0 and 1 on each side. fromFace sizes that rectangle from 68 face
 * landmarks. fromPoints builds vertices from paired point lists without faces. The vertex and
 * pinned-index vectors are returned directly, so callers edit the mesh in place.
 */
package com.lorrelio.manly_pro.facereshape;

import android.graphics.PointF;
import android.util.Log;

import java.util.List;
import java.util.Vector;

public class MeshTransform {

    private final String tag = "ESMeshTransform";

    private String method;
    private Vector<FaceIndices> faces;
    private Vector<MeshVertex> vertices;

    private Vector<Integer> pinnedIndices;

    public MeshTransform() {
        reset();
    }

    void reset() {
        faces = new Vector<>();
        vertices = new Vector<>();
        pinnedIndices = new Vector<>();
    }

    /**
     * Source and destination lists are read at the same positions, so destination must be at least
     * as long as source; every current point gets z = 0.
     */
    public static MeshTransform fromPoints(List<PointF> source, List<PointF> destination, List<Integer> pinned) {

        MeshTransform im = new MeshTransform();

        for (int i = 0; i < source.size(); i++) {

            PointF src = source.get(i);
            PointF dst = destination.get(i);

            MeshVertex vert = new MeshVertex(src, new MeshPoint3(dst.x, dst.y, 0));

            im.addVertex(vert);
        }

        for (int i = 0; i < pinned.size(); i++) {

            im.addPinnedIndex(pinned.get(i));
        }

        return im;
    }

    /**
     * Builds numRows + 3 rows of numSteps + 3 vertices each. The region grid has numRows + 1 by
     * numSteps + 1 points, with an extra column at x 0 and x 1 on each row and an extra row at y 0
     * above and y 1 below.
     */
    public static MeshTransform fromRegion(MeshRegion region, int numRows, int numSteps) {
        MeshTransform im = new MeshTransform();

        for (int y = 0; y <= numRows; y++) {

            if (y == 0) {
                // add row 0

                im.addVertex(new MeshVertex(new PointF(0, 0), new MeshPoint3(0, 0, 0)));
                for (int x = 0; x <= numSteps; x++) {
                    float px = ((float) x / (float) numSteps) * region.size.width;
                    px = px + region.origin.x;
                    im.addVertex(new MeshVertex(new PointF(px, 0), new MeshPoint3(px, 0, 0)));
                }
                im.addVertex(new MeshVertex(new PointF(1, 0), new MeshPoint3(1, 0, 0)));
            }

            for (int x = 0; x <= numSteps; x++) {

                if (x == 0) {
                    float py = (float) y / (float) numRows;
                    py = py * region.size.height;
                    py = py + region.origin.y;
                    im.addVertex(new MeshVertex(new PointF(0, py), new MeshPoint3(0, py, 0)));
                }

                float px = (float) x / (float) numSteps;
                px = px * region.size.width;
                px = px + region.origin.x;

                float py = (float) y / (float) numRows;
                py = py * region.size.height;
                py = py + region.origin.y;
                im.addVertex(new MeshVertex(new PointF(px, py), new MeshPoint3(px, py, 0)));

                if (x == numSteps) {

                    float opy = (float) y / (float) numRows;
                    opy = opy * region.size.height;
                    opy = opy + region.origin.y;
                    im.addVertex(new MeshVertex(new PointF(1, opy), new MeshPoint3(1, opy, 0)));
                }
            }

            if (y == numRows) {
                // add last row

                im.addVertex(new MeshVertex(new PointF(0, 1), new MeshPoint3(0, 1, 0)));
                for (int x = 0; x <= numSteps; x++) {
                    float px = ((float) x / (float) numSteps) * region.size.width;
                    px = px + region.origin.x;
                    im.addVertex(new MeshVertex(new PointF(px, 1), new MeshPoint3(px, 1, 0)));

                }

                im.addVertex(new MeshVertex(new PointF(1, 1), new MeshPoint3(1, 1, 0)));
            }
        }

        // Widening both counts by two turns them into the quad counts of the bordered grid, and
        // numSteps + 1 then becomes the row stride. With numRows = numSteps = 1 there are 16
        // vertices and 9 quads, and the first quad is {0, 1, 5, 4}.
        numRows = numRows + 2;
        numSteps = numSteps + 2;
        for (int y = 0; y < numRows; y++) {
            for (int x = 0; x < numSteps; x++) {

                FaceIndices quad = new FaceIndices(new int[]{
                        (y + 0) * (numSteps + 1) + x,
                        (y + 0) * (numSteps + 1) + (x + 1),
                        (y + 1) * (numSteps + 1) + (x + 1),
                        (y + 1) * (numSteps + 1) + x
                });

                im.addFace(quad);
            }
        }

        im.method = "average";

        return im;
    }

    /**
     * Bounds the first 68 landmarks; starting min at 1 and max at 0 makes the box exact when all
     * coordinates lie in 0..1.
     */
    public static MeshTransform fromFace(FaceInfo face, ImageSize imageSize) {
        float minX = 1.f, maxX = 0.f, minY = 1.f, maxY = 0.f;
        for (int i = 0; i < 68; ++i) {
            float x = face.getPoint(i).x;
            float y = face.getPoint(i).y;
            float _minX = x, _maxX = x, _minY = y, _maxY = y;
            if (_minX < minX) {
                minX = _minX;
            }

            if (_maxX > maxX) {
                maxX = _maxX;
            }

            if (_minY < minY) {
                minY = _minY;
            }

            if (_maxY > maxY) {
                maxY = _maxY;
            }
        }
        MeshRegion region = MeshRegion.create(minX, minY, maxX - minX, maxY - minY);
        int step = 30;
        // Rows stay at 30, and this value becomes numSteps: box height over box width times 30,
        // times image height over image width, truncated. A 0.4 high, 0.5 wide box in a 500 wide,
        // 1000 high image gives 0.4 * 30 / 0.5 * 1000 / 500 = 48.
        int row = (int) (Math.abs(maxY - minY) * step / Math.abs(minX - maxX) * imageSize.height / imageSize.width);
        return fromRegion(region, step, row);
    }

    public int getFaceCount() {
        return faces.size();
    }

    public int getVertexCount() {
        return vertices.size();
    }

    public FaceIndices getFace(int ndx) {
        // An out-of-range index is logged, and Vector.get then still throws
        // ArrayIndexOutOfBoundsException.
        if (ndx >= faces.size()) {
            Log.i(tag, "---log--->Requested faceIndex (%lu) is larger or equal to number of faces (%lu)");
        }

        return faces.get(ndx);
    }

    /**
     * Returns the live vector, so edits made through it change this mesh.
     */
    public Vector<MeshVertex> getVertices() {
        return vertices;
    }

    public MeshVertex getVertex(int ndx) {

        if (ndx >= vertices.size()) {
            Log.i(tag, "---log--->Requested vertexIndex (%lu) is larger or equal to number of vertices (%lu)");
        }

        return vertices.get(ndx);
    }

    public void addFace(FaceIndices face) {
        faces.add(face);
    }

    public void addPinnedIndex(int index) {
        pinnedIndices.add(index);
    }

    public Vector<Integer> getPinnedIndices() {
        return pinnedIndices;
    }

    public void addVertex(MeshVertex vertex) {
        vertices.add(vertex);
    }

    /**
     * Replaces the vertex at an existing index; Vector.set throws if ndx is not below the vertex
     * count.
     */
    public void setVertex(int ndx, MeshVertex vertex) {
        vertices.set(ndx, vertex);
    }
}
