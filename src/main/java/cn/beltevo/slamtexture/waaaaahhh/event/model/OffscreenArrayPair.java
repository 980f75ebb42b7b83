/*
 * Splits a quadrilateral, given as four x,y corners, into a cols by rows mesh of MiArrayPair cells
 * whose floats all live in two shared arrays and matching FloatBuffers, 24 per cell. The grid
 * constructors compute each grid point by interpolating along two opposite edges by the column
 * fraction, then between those edges by the row fraction. Every grid point is shared by the up to
 * four cells touching it and links back to them. When grid points move, updatePairs refreshes the
 * clip coordinates of just the affected cells. Instances rebuilt from a Parcel or from two arrays
 * carry only the arrays, with no grid or cells.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import cn.beltevo.slamtexture.render.DebugLog;
import cn.beltevo.slamtexture.render.MyGl;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class OffscreenArrayPair implements Parcelable {
    public static final float[] TEX_COORDS = new float[]{0, 1, 0, 0, 1, 1, 1, 0};
    private final float[] clipCoords;
    private final float[] positions;
    private final FloatBuffer clipBuffer;
    private final FloatBuffer positionBuffer;
    /**
     * Cells in creation order; a cell's index times 24 is its offset in both arrays.
     */
    private transient List<MiArrayPair> pairs = new ArrayList<>();
    private transient int rows;
    private transient int cols;
    /**
     * Indexed [column][row] with cols + 1 by rows + 1 entries, one shared point per mesh vertex;
     * null unless a grid constructor ran.
     */
    private transient LinkedArrayPointWapper grid[][];
    private transient DebugLog tag = new DebugLog("oa");
    /**
     * Reused scratch set for updatePairs, guarded by that method's lock.
     */
    private transient HashSet<MiArrayPair> dirtyPairs = new HashSet<>();

    /**
     * points needs eight floats: corners (0,1) and (2,3) form one edge and (4,5) and (6,7) the
     * opposite edge. With zero rows or cols, no cells are created.
     */
    public OffscreenArrayPair(int rows, int cols, float[] points) {

        this.rows = rows;
        this.cols = cols;
        pairs = new ArrayList<>();
        grid = new LinkedArrayPointWapper[cols + 1][rows + 1];
        float d0 = 1F / cols;
        float d1 = 1F / rows;
        positions = new float[(cols * rows) * 24];
        clipCoords = new float[(cols * rows) * 24];
        clipBuffer = MyGl.createFloatBuffer(clipCoords);
        positionBuffer = MyGl.createFloatBuffer(positions);
        // For column i, f and f1 are the fractions of its left and right boundaries; with cols 4,
        // column 1 spans 0.25 to 0.5. The lerps below find where those boundaries meet each of the
        // two edges.
        for (int i = 0; i < cols; i++) {
            float f = i * d0;
            float f1 = (i + 1) * d0;
            //k left
            float lxk0 = MyGl.lerp(points[0], points[2], f);
            float lyk0 = MyGl.lerp(points[1], points[3], f);
            //k+ left
            float lxk1 = MyGl.lerp(points[4], points[6], f);
            float lyk1 = MyGl.lerp(points[5], points[7], f);
            //k right
            float rxk0 = MyGl.lerp(points[0], points[2], f1);
            float ryk0 = MyGl.lerp(points[1], points[3], f1);
            //k+ right
            float rxk1 = MyGl.lerp(points[4], points[6], f1);
            float ryk1 = MyGl.lerp(points[5], points[7], f1);
            // Rows are taken at fractions h0 and h1 between the two edge points; with rows 2, row
            // 1 spans 0.5 to 1.
            for (int j = 0; j < rows; j++) {
                float h0 = j * d1;
                float h1 = (j + 1) * d1;
                //(i,j)
                LinkedArrayPointWapper lt = getOrCreatePoint(i, j, MyGl.lerp(lxk0, lxk1, h0), MyGl.lerp(lyk0, lyk1, h0));
                //(i+1,j)
                LinkedArrayPointWapper rt = getOrCreatePoint(i + 1, j, MyGl.lerp(rxk0, rxk1, h0), MyGl.lerp(ryk0, ryk1, h0));
                //(i,j+1)
                LinkedArrayPointWapper lb = getOrCreatePoint(i, j + 1, MyGl.lerp(lxk0, lxk1, h1), MyGl.lerp(lyk0, lyk1, h1));
                //(i+1,j+1)
                LinkedArrayPointWapper rb = getOrCreatePoint(i + 1, j + 1, MyGl.lerp(rxk0, rxk1, h1), MyGl.lerp(ryk0, ryk1, h1));

                // The four corners come from getOrCreatePoint, which returns the point a
                // neighbouring cell already made. Adjacent cells therefore share one object per
                // vertex, and moving it deforms all of them.
                List<LinkedArrayPointWapper> sourceCorners = new ArrayList<>();
                sourceCorners.add(lt);
                sourceCorners.add(rt);
                sourceCorners.add(lb);
                sourceCorners.add(rb);

                List<LinkedArrayPointWapper> targetCorners = new ArrayList<>();

                // Target corners are new per cell and not shared. They map the row fraction to x
                // and 1 minus the column fraction to y; with cols 2 and rows 1, cell (1, 0) gets
                // (0, 0.5), (0, 0), (1, 0.5) and (1, 0).
                targetCorners.add(new LinkedArrayPointWapper(i, j, new PointF(h0, 1 - f)));
                targetCorners.add(new LinkedArrayPointWapper(i + 1, j, new PointF(h0, 1 - f1)));
                targetCorners.add(new LinkedArrayPointWapper(i, j + 1, new PointF(h1, 1 - f)));
                targetCorners.add(new LinkedArrayPointWapper(i + 1, j + 1, new PointF(h1, 1 - f1)));


                // The MiArrayPair constructor calls addPair, then fills its slice, so cell (i, j)
                // gets index i * rows + j; with rows 3, cell (1, 2) starts at float 120. Attaching
                // the cell to its four grid points lets updatePairs find it later.
                MiArrayPair miArrayPair = new MiArrayPair(this, sourceCorners, targetCorners);
                attachPair(lt, miArrayPair);
                attachPair(rt, miArrayPair);
                attachPair(lb, miArrayPair);
                attachPair(rb, miArrayPair);
            }
        }
    }

    /**
     * Same shared source grid as the three-argument constructor. Target corners are interpolated
     * from the to quad exactly as source corners are from from, and to also needs eight floats.
     */
    public OffscreenArrayPair(int rows, int cols, float[] from, float[] to) {

        this.rows = rows;
        this.cols = cols;
        pairs = new ArrayList<>();
        grid = new LinkedArrayPointWapper[cols + 1][rows + 1];
        float d0 = 1F / cols;
        float d1 = 1F / rows;


        clipCoords = new float[(cols * rows) * 24];
        positions = new float[(cols * rows) * 24];
        clipBuffer = MyGl.createFloatBuffer(clipCoords);
        positionBuffer = MyGl.createFloatBuffer(positions);

        for (int i = 0; i < cols; i++) {
            float f = i * d0;
            float f1 = (i + 1) * d0;
            //k left
            float lxk0 = MyGl.lerp(from[0], from[2], f);
            float lyk0 = MyGl.lerp(from[1], from[3], f);
            //k+ left
            float lxk1 = MyGl.lerp(from[4], from[6], f);
            float lyk1 = MyGl.lerp(from[5], from[7], f);
            //k right
            float rxk0 = MyGl.lerp(from[0], from[2], f1);
            float ryk0 = MyGl.lerp(from[1], from[3], f1);
            //k+ right
            float rxk1 = MyGl.lerp(from[4], from[6], f1);
            float ryk1 = MyGl.lerp(from[5], from[7], f1);


            //k left
            float lxk2 = MyGl.lerp(to[0], to[2], f);
            float lyk2 = MyGl.lerp(to[1], to[3], f);
            //k+ left
            float lxk3 = MyGl.lerp(to[4], to[6], f);
            float lyk3 = MyGl.lerp(to[5], to[7], f);
            //k right
            float rxk2 = MyGl.lerp(to[0], to[2], f1);
            float ryk2 = MyGl.lerp(to[1], to[3], f1);
            //k+ right
            float rxk3 = MyGl.lerp(to[4], to[6], f1);
            float ryk3 = MyGl.lerp(to[5], to[7], f1);
            for (int j = 0; j < rows; j++) {
                float h0 = j * d1;
                float h1 = (j + 1) * d1;
                //(i,j)
                LinkedArrayPointWapper lt = getOrCreatePoint(i, j, MyGl.lerp(lxk0, lxk1, h0), MyGl.lerp(lyk0, lyk1, h0));
                //(i+1,j)
                LinkedArrayPointWapper rt = getOrCreatePoint(i + 1, j, MyGl.lerp(rxk0, rxk1, h0), MyGl.lerp(ryk0, ryk1, h0));
                //(i,j+1)
                LinkedArrayPointWapper lb = getOrCreatePoint(i, j + 1, MyGl.lerp(lxk0, lxk1, h1), MyGl.lerp(lyk0, lyk1, h1));
                //(i+1,j+1)
                LinkedArrayPointWapper rb = getOrCreatePoint(i + 1, j + 1, MyGl.lerp(rxk0, rxk1, h1), MyGl.lerp(ryk0, ryk1, h1));

                List<LinkedArrayPointWapper> sourceCorners = new ArrayList<>();
                sourceCorners.add(lt);
                sourceCorners.add(rt);
                sourceCorners.add(lb);
                sourceCorners.add(rb);

                List<LinkedArrayPointWapper> targetCorners = new ArrayList<>();

                targetCorners.add(new LinkedArrayPointWapper(i, j, new PointF(MyGl.lerp(lxk2, lxk3, h0), MyGl.lerp(lyk2, lyk3, h0))));
                targetCorners.add(new LinkedArrayPointWapper(i + 1, j, new PointF(MyGl.lerp(rxk2, rxk3, h0), MyGl.lerp(ryk2, ryk3, h0))));
                targetCorners.add(new LinkedArrayPointWapper(i, j + 1, new PointF(MyGl.lerp(lxk2, lxk3, h1), MyGl.lerp(lyk2, lyk3, h1))));
                targetCorners.add(new LinkedArrayPointWapper(i + 1, j + 1, new PointF(MyGl.lerp(rxk2, rxk3, h1), MyGl.lerp(ryk2, ryk3, h1))));


                MiArrayPair miArrayPair = new MiArrayPair(this, sourceCorners, targetCorners);
                attachPair(lt, miArrayPair);
                attachPair(rt, miArrayPair);
                attachPair(lb, miArrayPair);
                attachPair(rb, miArrayPair);
            }
        }
    }

    /**
     * Restores only the two arrays; rows and cols are 0, grid is null and pairs is empty, so
     * getPoint throws.
     */
    protected OffscreenArrayPair(Parcel in) {
        clipCoords = in.createFloatArray();
        positions = in.createFloatArray();
        clipBuffer = MyGl.createFloatBuffer(clipCoords);

        positionBuffer = MyGl.createFloatBuffer(positions);
    }

    public static final Creator<OffscreenArrayPair> CREATOR = new Creator<OffscreenArrayPair>() {
        @Override
        public OffscreenArrayPair createFromParcel(Parcel in) {
            return new OffscreenArrayPair(in);
        }

        @Override
        public OffscreenArrayPair[] newArray(int size) {
            return new OffscreenArrayPair[size];
        }
    };


    /**
     * Keeps the given arrays by reference and builds no grid or cells.
     */
    public OffscreenArrayPair(float[] clipCoords, float[] positions) {
        this.clipCoords = clipCoords;
        this.positions = positions;
        clipBuffer = MyGl.createFloatBuffer(this.clipCoords);
        positionBuffer = MyGl.createFloatBuffer(this.positions);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public float[] getClipCoords() {
        return clipCoords;
    }

    public float[] getPositions() {
        return positions;
    }

    public FloatBuffer getClipBuffer() {
        return clipBuffer;
    }

    public FloatBuffer getPositionBuffer() {
        return positionBuffer;
    }

    /**
     * Collects every cell attached to the grid point at each LinkedArrayPointWapper's index pair,
     * skipping other PointWapper types, then recomputes clip coordinates once per cell. The set
     * removes duplicates: two neighbouring interior points touch four cells each but only six
     * distinct ones. Positions are not refreshed. The method lock is taken before each cell's
     * clip-array lock.
     */
    public synchronized void updatePairs(Collection<PointWapper> points) {
        dirtyPairs.clear();
        for (PointWapper point : points) {
            if (point instanceof LinkedArrayPointWapper) {
                LinkedArrayPointWapper linkedArrayPointWapper = (LinkedArrayPointWapper) point;
                // The lookup goes through grid, so only the passed point's index pair matters, not
                // the object itself.
                List<MiArrayPair> cellPairs = grid[linkedArrayPointWapper.getArrayIndex()][linkedArrayPointWapper.getPointIndex()].getPairs();
                if (cellPairs != null) {
                    dirtyPairs.addAll(cellPairs);
                }
            }
        }
        for (MiArrayPair pair : dirtyPairs) {
            pair.refreshClip();
        }
    }

    public List<MiArrayPair> getPairs() {
        return pairs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(clipCoords);
        dest.writeFloatArray(positions);
    }

    @NonNull
    private LinkedArrayPointWapper getOrCreatePoint(int i1, int j1, float x, float y) {
        if (grid == null) {
            throw new RuntimeException("do not call here");
        }
        LinkedArrayPointWapper point = getPoint(i1, j1);
        if (point == null) {
            point = new LinkedArrayPointWapper(i1, j1, new PointF(x, y));
            grid[i1][j1] = point;
        }
        return point;
    }


    /**
     * Throws when no grid was built; otherwise returns null for a vertex not yet created, and
     * throws ArrayIndexOutOfBoundsException outside 0..cols by 0..rows.
     */
    public LinkedArrayPointWapper getPoint(int i, int j) {
        if (grid == null) {
            throw new RuntimeException("do not call here");
        }
        return grid[i][j];
    }

    private void attachPair(@NonNull LinkedArrayPointWapper pointWapper, @NonNull MiArrayPair miArrayPair) {
        pointWapper.getPairs().add(miArrayPair);
    }

    /**
     * Each added pair takes the next 24 floats, so both arrays need room for (pairs.size() + 1) *
     * 24 floats when this runs.
     */
    public void addPair(@NonNull MiArrayPair pair) {
        pair.setOffset(pairs.size() * 24);
        pairs.add(pair);
    }
}
