/*
 * Builds a textured triangle mesh for a beard overlay from a fixed template of 38 points in a unit
 * square, and keeps its per-vertex arrays in step as the shape changes. The constructor places the
 * template inside a four-corner quad, records each point's local position, triangulates the
 * template into the static contourIndices shared by every instance, and expands that index list
 * into parallel uvCoords and glCoords arrays. warpByCorners, resize, movePoints and updateGlCoords
 * later rewrite glCoords from the live points, resize also rebuilds uvCoords, and toggleMirror
 * flips only the u values. Parcelling carries the four corners, both arrays and the mirror flag.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import cn.beltevo.slamtexture.render.MyGl;

import java.util.ArrayList;
import java.util.List;

public class BeardArrayPair implements Parcelable {
    /**
     * The beard mesh: three template point numbers per triangle, made from the template the first
     * time one is laid out (see triangulate).
     */
    private static int[] contourIndices = new int[]{};
    /**
     * Template points in a fixed order that the rest of the class relies on: 0 to 2 are the top
     * row, 33 and 34 the left and right edge points, 35 the bottom middle, and 36 and 37 the
     * bottom corners. Numbers stored in contourIndices point into this list, so its order must not
     * change.
     */
    private final transient List<BeardPointWapper> points = new ArrayList<>();
    /**
     * Clip-space positions, two floats per triangle corner in contourIndices order, so a point
     * shared by several triangles appears several times.
     */
    private float[] glCoords;
    /**
     * Texture coordinates laid out like glCoords, taken from each point's template position, with
     * u flipped while mirrored.
     */
    private float[] uvCoords;

    /**
     * The corner fields are the same objects as entries 0, 36, 2 and 37 of points, so moving one
     * of them moves that vertex of the mesh too.
     */
    private BeardPointWapper topLeft;
    private BeardPointWapper bottomLeft;
    private BeardPointWapper topRight;
    private BeardPointWapper bottomRight;
    private boolean mirrored = false;

    /**
     * Size the layout was last made for; resize compares it with the new size.
     */
    private transient float width;
    private transient float height;

    // lay out the template points and map them into the given corners
    public BeardArrayPair(float[] coords, float width, float height) {
        this.width = width;
        this.height = height;
        points.clear();
        // Template x values are divided by 860, and row values, less 30, are scaled by mult.
        // Example: for 1080 by 1920 the aspect is 0.5625 and mult is about 0.000654, so row 236
        // lands at y = 1 - 206 * 0.000654, about 0.865.
        float aspect=width/height;
        float mult = aspect/860.0f;

        // The top row sits at y = 1, and its corners are kept in fields as well as in the list.
        topLeft = new BeardPointWapper(new PointF(0,1));
        points.add(topLeft);
        points.add(new BeardPointWapper(new PointF(0.5f,1)));
        topRight = new BeardPointWapper(new PointF(1,1));
        points.add(topRight);

        points.add(new BeardPointWapper(new PointF(375.0f/860.0f,1-(218-30)*mult)));
        points.add(new BeardPointWapper(new PointF(402.0f/860.0f,1-(228-30)*mult)));
        points.add(new BeardPointWapper(new PointF(430.0f/860.0f,1-(236-30)*mult)));
        points.add(new BeardPointWapper(new PointF(456.0f/860.0f,1-(228-30)*mult)));
        points.add(new BeardPointWapper(new PointF(482.0f/860.0f,1-(218-30)*mult)));

        points.add(new BeardPointWapper(new PointF(166.0f/860.0f,1-(176-30)*mult)));
        points.add(new BeardPointWapper(new PointF(694.0f/860.0f,1-(176-30)*mult)));
        points.add(new BeardPointWapper(new PointF(178/860.0f,1-(246-30)*mult)));

        points.add(new BeardPointWapper(new PointF(310.0f/860.0f,1-(312-30)*mult)));
        points.add(new BeardPointWapper(new PointF(360.0f/860.0f,1-(302-30)*mult)));
        points.add(new BeardPointWapper(new PointF(398.0f/860.0f,1-(292-30)*mult)));
        points.add(new BeardPointWapper(new PointF(430.0f/860.0f,1-(300-30)*mult)));
        points.add(new BeardPointWapper(new PointF(462.0f/860.0f,1-(292-30)*mult)));
        points.add(new BeardPointWapper(new PointF(500.0f/860.0f,1-(302-30)*mult)));
        points.add(new BeardPointWapper(new PointF(550.0f/860.0f,1-(312-30)*mult)));

        points.add(new BeardPointWapper(new PointF(682.0f/860.0f,1-(246-30)*mult)));
        points.add(new BeardPointWapper(new PointF(194.0f/860.0f,1-(320-30)*mult)));

        points.add(new BeardPointWapper(new PointF(360.0f/860.0f,1-(354-30)*mult)));
        points.add(new BeardPointWapper(new PointF(398.0f/860.0f,1-(370-30)*mult)));
        points.add(new BeardPointWapper(new PointF(430.0f/860.0f,1-(370-30)*mult)));
        points.add(new BeardPointWapper(new PointF(462.0f/860.0f,1-(370-30)*mult)));
        points.add(new BeardPointWapper(new PointF(500.0f/860.0f,1-(354-30)*mult)));

        points.add(new BeardPointWapper(new PointF(666.0f/860.0f,1-(320-30)*mult)));
        points.add(new BeardPointWapper(new PointF(224.0f/860.0f,1-(386-30)*mult)));
        points.add(new BeardPointWapper(new PointF(274.0f/860.0f,1-(442-30)*mult)));
        points.add(new BeardPointWapper(new PointF(336.0f/860.0f,1-(486-30)*mult)));
        points.add(new BeardPointWapper(new PointF(430.0f/860.0f,1-(500-30)*mult)));
        points.add(new BeardPointWapper(new PointF(524.0f/860.0f,1-(486-30)*mult)));
        points.add(new BeardPointWapper(new PointF(586.0f/860.0f,1-(442-30)*mult)));
        points.add(new BeardPointWapper(new PointF(636.0f/860.0f,1-(386-30)*mult)));

        points.add(new BeardPointWapper(new PointF(0.0f,1-(300-30)*mult)));
        points.add(new BeardPointWapper(new PointF(1,1-(300-30)*mult)));

        // The bottom row sits at y = 0: the middle is index 35, then the bottom corners are 36 and
        // 37.
        points.add(new BeardPointWapper(new PointF(0.5f,0)));
        bottomLeft = new BeardPointWapper(new PointF(0,0));
        points.add(bottomLeft);
        bottomRight = new BeardPointWapper(new PointF(1,0));
        points.add(bottomRight);


        // stretch the lower corners along the left and right edges by the aspect ratio
        float a = coords[0], b = coords[1];
        float c = coords[2], d = coords[3];
        float e = coords[4], f = coords[5];
        float g = coords[6], h = coords[7];

        // cor_t depends only on the aspect ratio: for 0.5625 it is 1.8297873 / 0.5625, about 3.25.
        // The lower corners of the working quad are taken along the left and right edges at that
        // fraction instead of from the given lower corners.
        float cor_ar = width / height;
        float cor_t = 1.8297873f / cor_ar;
        float midL_x = MyGl.lerp(a, c, cor_t);
        float midL_y = MyGl.lerp(b, d, cor_t);
        float midR_x = MyGl.lerp(e, g, cor_t);
        float midR_y = MyGl.lerp(f, h, cor_t);

        // From here on coords is the working quad, so mapToLocal below measures local positions
        // against these derived lower corners, not the caller's.
        coords = new float[]{a, b, midL_x, midL_y, e, f, midR_x, midR_y};


        // place each template point bilinearly inside the corner quad
        for (BeardPointWapper p : points) {
            float origin_u = p.getOriginalPoint().x;
            float origin_v = p.getOriginalPoint().y;

            // Each point is placed by blending along the left and right edges by its v, then
            // across between those two results by its u.
            float l_x = MyGl.lerp(midL_x, a, origin_v);
            float l_y = MyGl.lerp(midL_y, b, origin_v);

            float r_x = MyGl.lerp(midR_x, e, origin_v);
            float r_y = MyGl.lerp(midR_y, f, origin_v);

            float point_x = MyGl.lerp(l_x, r_x, origin_u);
            float point_y = MyGl.lerp(l_y, r_y, origin_u);
            p.getPoint().set(point_x, point_y);
            // mapToLocal must run after the point is set, because it reads the placed position
            // back into the local coordinates that warpByCorners and resize use later.
            p.mapToLocal(coords);
        }

        // calculate values
        if (contourIndices.length == 0) {
            contourIndices = triangulate(points);
        }
        // There are two floats per triangle corner, and an empty mesh gives empty arrays.
        uvCoords = new float[contourIndices.length * 2];
        glCoords = new float[contourIndices.length * 2];
        for (int i = 0; i < contourIndices.length; i++) {
            uvCoords[i * 2] = points.get(contourIndices[i]).getOriginalPoint().x;
            uvCoords[i * 2 + 1] = points.get(contourIndices[i]).getOriginalPoint().y;
            if (mirrored) uvCoords[i * 2] = 1 - uvCoords[i * 2];

            // This maps 0..1 onto -1..1 clip space; for example, x = 0.25 becomes -0.5.
            glCoords[i * 2] = points.get(contourIndices[i]).getPoint().x * 2 - 1;
            glCoords[i * 2 + 1] = points.get(contourIndices[i]).getPoint().y * 2 - 1;
        }
    }

    // re-places every point bilinearly from the given corners using its stored local position
    public void warpByCorners(float[] coords) {
        float a = coords[0], b = coords[1];
        float c = coords[2], d = coords[3];
        float e = coords[4], f = coords[5];
        float g = coords[6], h = coords[7];

        for (int i = 0; i < points.size(); i++) {
            BeardPointWapper p = points.get(i);
            float origin_u = p.originalPosition.x;
            float origin_v = p.originalPosition.y;

            float l_x = MyGl.lerp(c, a, origin_v);
            float l_y = MyGl.lerp(d, b, origin_v);

            float r_x = MyGl.lerp(g, e, origin_v);
            float r_y = MyGl.lerp(h, f, origin_v);

            float point_x = MyGl.lerp(l_x, r_x, origin_u);
            float point_y = MyGl.lerp(l_y, r_y, origin_u);
            p.getPoint().set(point_x, point_y);
        }

        for (int i = 0; i < contourIndices.length; i++) {
            glCoords[i * 2] = points.get(contourIndices[i]).getPoint().x * 2 - 1;
            glCoords[i * 2 + 1] = points.get(contourIndices[i]).getPoint().y * 2 - 1;
        }
    }

    /**
     * 根据原始屏幕比例和新的屏幕比例，调整胡子的形状
     */
    public void resize(float width, float height) {
        float screen_ratio = this.width / this.height;
        float new_screen_ratio = width / height;

        // factor is the old aspect ratio over the new one; for example, going from 0.5625 to 0.75
        // gives 0.75.
        float factor = screen_ratio / new_screen_ratio;

        this.width = width;
        this.height = height;

        float l_x1 = topLeft.getPoint().x;
        float l_y1 = topLeft.getPoint().y;

        // Each bottom corner moves along its edge away from its top corner by factor, so the top
        // row stays where it was.
        float l_x2 = MyGl.lerp(topLeft.getPoint().x, bottomLeft.getPoint().x, factor);
        float l_y2 = MyGl.lerp(topLeft.getPoint().y, bottomLeft.getPoint().y, factor);

        bottomLeft.getPoint().set(l_x2, l_y2);

        float r_x1 = topRight.getPoint().x;
        float r_y1 = topRight.getPoint().y;

        float r_x2 = MyGl.lerp(topRight.getPoint().x, bottomRight.getPoint().x, factor);
        float r_y2 = MyGl.lerp(topRight.getPoint().y, bottomRight.getPoint().y, factor);

        bottomRight.getPoint().set(r_x2, r_y2);


        float mid_x = MyGl.lerp(l_x2, r_x2, 0.5f);
        float mid_y = MyGl.lerp(l_y2, r_y2, 0.5f);
        // The bottom-middle point is put halfway between the two moved corners.
        points.get(35).getPoint().set(mid_x, mid_y);//底边中点保持在两个下角的中点


        // Every point outside the top row and bottom row has its distance from the top divided by
        // factor, in both its template and its local coordinates. With factor 0.75, v = 0.865
        // becomes 1 - 0.135 / 0.75 = 0.82. The placed positions of these points are not recomputed
        // here, and the mesh indices are kept as they are.
        for (int i = 0; i < points.size(); i++) {
            if (i == 0 || i == 1 || i == 2) continue;
            if (i >= 35 && i <= 37) continue;//跳过底边的三个点
            PointF originUVOld = points.get(i).getOriginalPoint();
            originUVOld.set(originUVOld.x, 1 - (1 - originUVOld.y) / factor);

            PointF originPositionOld = points.get(i).getOriginalPosition();
            originPositionOld.set(originPositionOld.x, 1 - (1 - originPositionOld.y) / factor);
        }

        // calculate values
        uvCoords = new float[contourIndices.length * 2];
        glCoords = new float[contourIndices.length * 2];
        for (int i = 0; i < contourIndices.length; i++) {
            uvCoords[i * 2] = points.get(contourIndices[i]).getOriginalPoint().x;
            uvCoords[i * 2 + 1] = points.get(contourIndices[i]).getOriginalPoint().y;
            if (mirrored) uvCoords[i * 2] = 1 - uvCoords[i * 2];

            glCoords[i * 2] = points.get(contourIndices[i]).getPoint().x * 2 - 1;
            glCoords[i * 2 + 1] = points.get(contourIndices[i]).getPoint().y * 2 - 1;
        }
    }

    /**
     * Refreshes glCoords for every triangle corner that uses one of the given point numbers, after
     * the caller has moved those points through getPoints. Points 0 to 2 and 33 to 37 throw a
     * RuntimeException, but the check runs inside the loop over the mesh, so with an empty mesh
     * nothing is checked.
     */
    public void movePoints(int... indices) {
        for (int i = 0; i < contourIndices.length; i++) {
            for (int index : indices) {
                if (index == 0 || index == 1 || index == 2 || (index >= 33 && index <= 37)) {
                    throw new RuntimeException("do not move edge");
                }
                if (index == contourIndices[i]) {
                    glCoords[i * 2] = points.get(contourIndices[i]).getPoint().x * 2 - 1;
                    glCoords[i * 2 + 1] = points.get(contourIndices[i]).getPoint().y * 2 - 1;
                }

            }
        }
    }

    /**
     * Same refresh as movePoints, but for every point and without the edge check.
     */
    public void updateGlCoords() {
        for (int i = 0; i < contourIndices.length; i++) {
            glCoords[i * 2] = points.get(contourIndices[i]).getPoint().x * 2 - 1;
            glCoords[i * 2 + 1] = points.get(contourIndices[i]).getPoint().y * 2 - 1;
        }
    }

    /**
     * Flips u in place rather than rebuilding, so calling it twice restores the array; the flag
     * keeps later rebuilds in resize consistent with the flip.
     */
    public void toggleMirror() {
        mirrored = !mirrored;

        for (int i = 0; i < uvCoords.length; i += 2) {
            uvCoords[i] = 1 - uvCoords[i];
        }
    }

    /**
     * Delaunay triangles (Bowyer-Watson) over the template positions: each point is added in
     * turn, the triangles whose circumcircle holds it are taken out and the hole is fanned from it.
     */
    private static int[] triangulate(List<BeardPointWapper> template) {
        // Works on template positions and adds three extra vertices at n, n+1 and n+2, well
        // outside the unit square. It returns a flat array of point numbers, three per triangle,
        // and drops every triangle that touches an extra vertex.
        int n = template.size();
        float[] x = new float[n + 3];
        float[] y = new float[n + 3];
        for (int i = 0; i < n; i++) {
            x[i] = template.get(i).getOriginalPoint().x;
            y[i] = template.get(i).getOriginalPoint().y;
        }
        // a triangle around the whole template
        x[n] = -10f;
        y[n] = -10f;
        x[n + 1] = 20f;
        y[n + 1] = -10f;
        x[n + 2] = 0.5f;
        y[n + 2] = 20f;
        List<int[]> triangles = new ArrayList<>();
        triangles.add(new int[]{n, n + 1, n + 2});
        for (int p = 0; p < n; p++) {
            List<int[]> bad = new ArrayList<>();
            for (int[] t : triangles) {
                if (inCircumcircle(x, y, t, x[p], y[p])) {
                    bad.add(t);
                }
            }
            // An edge of a bad triangle is on the hole's border only when no other bad triangle
            // has both of its ends; the new point is fanned to those border edges.
            List<int[]> edges = new ArrayList<>();
            for (int[] t : bad) {
                for (int e = 0; e < 3; e++) {
                    int a = t[e];
                    int b = t[(e + 1) % 3];
                    boolean shared = false;
                    for (int[] other : bad) {
                        if (other != t && contains(other, a) && contains(other, b)) {
                            shared = true;
                        }
                    }
                    if (!shared) {
                        edges.add(new int[]{a, b});
                    }
                }
            }
            // removeAll matches by equals, which for arrays is identity, so exactly the collected
            // triangles are removed.
            triangles.removeAll(bad);
            for (int[] edge : edges) {
                triangles.add(new int[]{edge[0], edge[1], p});
            }
        }
        List<Integer> indices = new ArrayList<>();
        for (int[] t : triangles) {
            // Only triangles made entirely of template points are kept.
            if (t[0] < n && t[1] < n && t[2] < n) {
                indices.add(t[0]);
                indices.add(t[1]);
                indices.add(t[2]);
            }
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    private static boolean contains(int[] triangle, int index) {
        return triangle[0] == index || triangle[1] == index || triangle[2] == index;
    }

    /**
     * Shifts the triangle so the tested point is the origin and takes the 3x3 in-circle
     * determinant. Its sign means inside only for counter-clockwise triangles, so the orientation
     * cross product decides which sign to accept. A point exactly on the circle gives zero and
     * counts as outside.
     */
    private static boolean inCircumcircle(float[] x, float[] y, int[] t, float px, float py) {
        double ax = x[t[0]] - px, ay = y[t[0]] - py;
        double bx = x[t[1]] - px, by = y[t[1]] - py;
        double cx = x[t[2]] - px, cy = y[t[2]] - py;
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        double orientation = (x[t[1]] - x[t[0]]) * (y[t[2]] - y[t[0]]) - (y[t[1]] - y[t[0]]) * (x[t[2]] - x[t[0]]);
        return orientation > 0 ? det > 0 : det < 0;
    }

    public float[] getGlCoords() {
        return glCoords;
    }

    public float[] getUvCoords() {
        return uvCoords;
    }

    /**
     * Returns the live list; after points are moved through it, glCoords changes only once
     * movePoints or updateGlCoords runs.
     */
    public List<BeardPointWapper> getPoints() {
        return points;
    }

    /**
     * Gives the corners in the constructor's order with y flipped as 1 - y, in a new array on each
     * call.
     */
    public float[] getCornerCoords() {
        return new float[]{topLeft.getPoint().x, 1 - topLeft.getPoint().y,
                bottomLeft.getPoint().x, 1 - bottomLeft.getPoint().y,
                topRight.getPoint().x, 1 - topRight.getPoint().y,
                bottomRight.getPoint().x, 1 - bottomRight.getPoint().y};
    }

    /**
     * A template point that also keeps a local (u, v) position inside the corner quad.
     */
    public static class BeardPointWapper extends PointWapper {
        private PointF originalPosition;

        public BeardPointWapper(PointF originalPoint) {
            super(originalPoint);
            // Starts as a separate copy of the template point; mapToLocal replaces its values.
            originalPosition = new PointF(getOriginalPoint().x, getOriginalPoint().y);
        }

        /**
         * Solves point - c = u * (g - c) + v * (a - c) for u and v with 2D cross products, which
         * matches the bilinear placement exactly only when the quad is a parallelogram. Example
         * with a = (0,1), c = (0,0), g = (1,0): cross is -1, and the point (0.3, 0.7) gives u =
         * 0.3 and v = 0.7. If the two edges are parallel, cross is 0 and the division gives
         * infinity or NaN.
         */
        public void mapToLocal(float[] corners) {
            float a = corners[0], b = corners[1];
            float c = corners[2], d = corners[3];
            float e = corners[4], f = corners[5];
            float g = corners[6], h = corners[7];

            float e1_x = g - c, e1_y = h - d;
            float e2_x = a - c, e2_y = b - d;
            float p_cx = getPoint().x - c, p_cy = getPoint().y - d;

            float cross = e2_x * e1_y - e2_y * e1_x;
            float u = (p_cx * e2_y - p_cy * e2_x) / -cross;
            float v = (p_cx * e1_y - p_cy * e1_x) / cross;

            originalPosition.set(u, v);
        }

        public PointF getOriginalPosition() {
            return originalPosition;
        }

        public static final Creator<BeardPointWapper> CREATOR = new Creator<BeardPointWapper>() {
            @Override
            public BeardPointWapper createFromParcel(Parcel in) {
                return new BeardPointWapper(in);
            }

            @Override
            public BeardPointWapper[] newArray(int size) {
                return new BeardPointWapper[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the base fields first and then the local position; the Parcel constructor reads
         * them back in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(originalPosition, flags);
        }

        protected BeardPointWapper(Parcel in) {
            super(in);
            originalPosition = in.readParcelable(PointF.class.getClassLoader());
        }
    }

    /**
     * Reads fields in the same order that writeToParcel writes them.
     */
    protected BeardArrayPair(Parcel in) {
        topLeft = in.readParcelable(BeardPointWapper.class.getClassLoader());
        bottomLeft = in.readParcelable(BeardPointWapper.class.getClassLoader());
        topRight = in.readParcelable(BeardPointWapper.class.getClassLoader());
        bottomRight = in.readParcelable(BeardPointWapper.class.getClassLoader());
        glCoords = in.createFloatArray();
        uvCoords = in.createFloatArray();
        mirrored = in.readByte() != 0;

        // 无法读取节点数据。
    }

    public static final Creator<BeardArrayPair> CREATOR = new Creator<BeardArrayPair>() {
        @Override
        public BeardArrayPair createFromParcel(Parcel in) {
            return new BeardArrayPair(in);
        }

        @Override
        public BeardArrayPair[] newArray(int size) {
            return new BeardArrayPair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /*
        * points、width、height 不需要存储
        * mirrored 存储
        * 其他都需要存储
        * */
        dest.writeParcelable(topLeft, flags);
        dest.writeParcelable(bottomLeft, flags);
        dest.writeParcelable(topRight, flags);
        dest.writeParcelable(bottomRight, flags);
        dest.writeFloatArray(glCoords);
        dest.writeFloatArray(uvCoords);

        dest.writeByte((byte) (mirrored ? 1 : 0));
    }
}
