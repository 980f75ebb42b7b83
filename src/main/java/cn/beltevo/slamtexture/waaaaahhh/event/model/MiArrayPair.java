/*
 * Holds one quad cell of a warp mesh as four movable source corners and four target corners, each
 * turned into four triangles fanned around the corners' centre, 24 floats per array. Source
 * corners feed the clip array through refreshClip, and target corners feed the position array
 * through refreshPositions. Both run once at construction. A standalone pair writes into its own
 * 24-float arrays. A pair built with an OffscreenArrayPair writes into the owner's shared arrays
 * and FloatBuffers instead, at the slice given by offset, which the owner assigns in addPair
 * before the first refresh.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import cn.beltevo.slamtexture.render.MyGl;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public class MiArrayPair implements Parcelable {
    /**
     * Owner whose shared arrays receive this cell's floats; when it is set, the positions and
     * clipCoords fields here stay null.
     */
    private transient OffscreenArrayPair owner;
    /**
     * Start of this cell's 24-float slice in the owner's arrays, always a multiple of 24 when set
     * by addPair.
     */
    private transient int offset = 0;
    /**
     * Scratch object reused for index 4 by both getPoint and getTargetPoint, so a centre held
     * across another index-4 call changes under the caller.
     */
    private PointF centerPoint = new PointF();
    private List<PointWapper> points;
    private float[] clipCoords;
    private float[] positions;
    private transient List<PointWapper> targetPoints;

    /**
     * Restores only the source points and the two arrays; owner stays null and offset 0, and
     * targetPoints is null, so getTargetPoint and refreshPositions cannot run on such an instance.
     */
    protected MiArrayPair(Parcel in) {
        points = in.createTypedArrayList(PointWapper.CREATOR);
        clipCoords = in.createFloatArray();
        positions = in.createFloatArray();
    }

    public static final Creator<MiArrayPair> CREATOR = new Creator<MiArrayPair>() {
        @Override
        public MiArrayPair createFromParcel(Parcel in) {
            return new MiArrayPair(in);
        }

        @Override
        public MiArrayPair[] newArray(int size) {
            return new MiArrayPair[size];
        }
    };

    public MiArrayPair(OffscreenArrayPair owner, List<LinkedArrayPointWapper> points0, List<LinkedArrayPointWapper> points1) {
        this.owner = owner;
        // Each list needs at least four entries, stored in input order 0, 2, 1, 3. With
        // OffscreenArrayPair's corner order (i,j), (i+1,j), (i,j+1), (i+1,j+1), pickPoint's
        // indices 0, 2, 6, 8 become (i,j), (i,j+1), (i+1,j), (i+1,j+1).
        this.points = new ArrayList<>();
        this.points.add(points0.get(0));
        this.points.add(points0.get(2));
        this.points.add(points0.get(1));
        this.points.add(points0.get(3));

        this.targetPoints = new ArrayList<>();
        this.targetPoints.add(points1.get(0));
        this.targetPoints.add(points1.get(2));
        this.targetPoints.add(points1.get(1));
        this.targetPoints.add(points1.get(3));


        // Without an owner the pair gets its own 24-float arrays; with one, addPair must run
        // before refreshAll so the writes land at the assigned offset rather than at 0.
        if (this.owner == null) {
            positions = new float[24];
            clipCoords = new float[24];
        } else {
            owner.addPair(this);
        }

        refreshAll();
    }

    /**
     * Standalone variant with the same 0, 2, 1, 3 reordering; results stay in this object's
     * arrays.
     */
    public MiArrayPair(List<PointWapper> points0, List<PointWapper> points1) {
        this.points = new ArrayList<>();
        this.points.add(points0.get(0));
        this.points.add(points0.get(2));
        this.points.add(points0.get(1));
        this.points.add(points0.get(3));

        this.targetPoints = new ArrayList<>();
        this.targetPoints.add(points1.get(0));
        this.targetPoints.add(points1.get(2));
        this.targetPoints.add(points1.get(1));
        this.targetPoints.add(points1.get(3));
        positions = new float[24];
        clipCoords = new float[24];
        refreshAll();
    }

    public List<PointWapper> getPoints() {
        return points;
    }

    public List<PointWapper> getTargetPoints() {
        return targetPoints;
    }

    /**
     * Index is 0..23 within the cell. With an owner the value goes into both the shared array and
     * the FloatBuffer at offset + index, leaving the buffer's position just after it; for example,
     * offset 48 and index 5 write slot 53.
     */
    public void setPosition(int index, float value) {
        if (owner == null) {
            positions[index] = value;
        } else {
            owner.getPositions()[offset + index] = value;
            ((Buffer) owner.getPositionBuffer()).position(offset + index);
            owner.getPositionBuffer().put(value);
        }
    }

    public void setClip(int index, float value) {
        if (owner == null) {
            clipCoords[index] = value;
        } else {
            owner.getClipCoords()[offset + index] = value;
            ((Buffer) owner.getClipBuffer()).position(offset + index);
            owner.getClipBuffer().put(value);
        }
    }

    /**
     * Moves each source corner by MyGl.lerp(centre, corner, factor), then rewrites only the clip
     * coordinates, since the targets are unchanged. The centre is computed once before the loop,
     * so all four corners blend toward the same point even as they move.
     */
    public void blendToCenter(float factor) {
        List<PointWapper> points = getPoints();
        PointF centerPoint = getPoint(4);
        for (PointWapper point : points) {
            point.getPoint().set(MyGl.lerp(centerPoint.x, point.getPoint().x, factor), MyGl.lerp(centerPoint.y, point.getPoint().y, factor));
        }
        refreshClip();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @NonNull
    public PointF getPoint(int i) {
        return pickPoint(points, i);
    }

    @NonNull
    public PointF getTargetPoint(int i) {
        return pickPoint(targetPoints, i);
    }

    // Indices 0, 2, 6 and 8 are the corners of a 3x3 layout, 4 is the computed centre.
    @NonNull
    public PointF pickPoint(List<PointWapper> pointWappers, int i) {
        PointF point;
        switch (i) {
            case 0:
                point = pointWappers.get(0).getPoint();
                break;
            case 2:
                point = pointWappers.get(1).getPoint();
                break;
            case 6:
                point = pointWappers.get(2).getPoint();
                break;
            case 8:
                point = pointWappers.get(3).getPoint();
                break;
            // The centre blends the midpoints of corners 0–6 and 2–8 at 0.5, i.e. the average of
            // the four corners; corners (0,0), (0,1), (1,0), (1,1) give (0.5, 0.5). The result is
            // written into the shared centerPoint field, and that same object is returned.
            case 4:
                PointF point0 = pickPoint(pointWappers, 0);
                PointF point6 = pickPoint(pointWappers, 6);
                PointF point2 = pickPoint(pointWappers, 2);
                PointF point8 = pickPoint(pointWappers, 8);
                centerPoint.set(MyGl.lerp(MyGl.lerp(point0.x, point6.x, 0.5F), MyGl.lerp(point2.x, point8.x, 0.5F), 0.5F),
                        MyGl.lerp(MyGl.lerp(point0.y, point6.y, 0.5F), MyGl.lerp(point2.y, point8.y, 0.5F), 0.5F));
                point = centerPoint;
                break;
            // Any other index, including 1, 3, 5 and 7, is rejected.
            default:
                throw new RuntimeException("i is out of range");
        }
        return point;
    }

    public float[] getClipCoords() {
        return clipCoords;
    }

    public float[] getPositions() {
        return positions;
    }


    // Four triangles around the centre, mapped from [0,1] to clip space [-1,1].
    private void computeClip() {
        // The triangles are (centre, 0, 6), (centre, 6, 8), (centre, 8, 2) and (centre, 2, 0),
        // with two floats per vertex. Each coordinate maps v to 2v - 1, so 0.25 becomes -0.5 and 1
        // stays 1.
        PointF centerPoint = getPoint(4);
        PointF point6 = getPoint(6);
        PointF point0 = getPoint(0);
        PointF point2 = getPoint(2);
        PointF point8 = getPoint(8);
        setClip(0, centerPoint.x * 2 - 1);
        setClip(1, centerPoint.y * 2 - 1);
        setClip(2, point0.x * 2 - 1);
        setClip(3, point0.y * 2 - 1);
        setClip(4, point6.x * 2 - 1);
        setClip(5, point6.y * 2 - 1);
        setClip(6, centerPoint.x * 2 - 1);
        setClip(7, centerPoint.y * 2 - 1);
        setClip(8, point6.x * 2 - 1);
        setClip(9, point6.y * 2 - 1);
        setClip(10, point8.x * 2 - 1);
        setClip(11, point8.y * 2 - 1);
        setClip(12, centerPoint.x * 2 - 1);
        setClip(13, centerPoint.y * 2 - 1);
        setClip(14, point8.x * 2 - 1);
        setClip(15, point8.y * 2 - 1);
        setClip(16, point2.x * 2 - 1);
        setClip(17, point2.y * 2 - 1);
        setClip(18, centerPoint.x * 2 - 1);
        setClip(19, centerPoint.y * 2 - 1);
        setClip(20, point2.x * 2 - 1);
        setClip(21, point2.y * 2 - 1);
        setClip(22, point0.x * 2 - 1);
        setClip(23, point0.y * 2 - 1);
    }

    /**
     * With an owner, the whole 24-float write happens while holding the owner's clip array as a
     * lock, so code synchronizing on that array never sees a half-updated cell.
     */
    public void refreshClip() {
        if (owner == null) {
            computeClip();
        } else {
            synchronized (owner.getClipCoords()) {
                computeClip();
            }
        }
    }

    /**
     * Same four-triangle fan as computeClip, but built from the target corners and copied without
     * the 2v - 1 mapping.
     */
    private void computePositions() {
        PointF centerPoint = getTargetPoint(4);
        PointF point6 = getTargetPoint(6);
        PointF point0 = getTargetPoint(0);
        PointF point2 = getTargetPoint(2);
        PointF point8 = getTargetPoint(8);
        setPosition(0, centerPoint.x);
        setPosition(1, centerPoint.y);
        setPosition(2, point0.x);
        setPosition(3, point0.y);
        setPosition(4, point6.x);
        setPosition(5, point6.y);
        setPosition(6, centerPoint.x);
        setPosition(7, centerPoint.y);
        setPosition(8, point6.x);
        setPosition(9, point6.y);
        setPosition(10, point8.x);
        setPosition(11, point8.y);
        setPosition(12, centerPoint.x);
        setPosition(13, centerPoint.y);
        setPosition(14, point8.x);
        setPosition(15, point8.y);
        setPosition(16, point2.x);
        setPosition(17, point2.y);
        setPosition(18, centerPoint.x);
        setPosition(19, centerPoint.y);
        setPosition(20, point2.x);
        setPosition(21, point2.y);
        setPosition(22, point0.x);
        setPosition(23, point0.y);
    }

    /**
     * Locks the owner's position array for the same reason refreshClip locks the clip array.
     */
    public void refreshPositions() {
        if (owner == null) {
            computePositions();
        } else {
            synchronized (owner.getPositions()) {
                computePositions();
            }
        }
    }

    /**
     * Used only by the constructors; later changes refresh just the side that moved, as
     * blendToCenter and OffscreenArrayPair.updatePairs refresh only clip.
     */
    private void refreshAll() {
        refreshPositions();
        refreshClip();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Owner, offset and target points are not written; for an owned pair both arrays here are
        // null, since its floats live in the owner.
        dest.writeTypedList(points);
        dest.writeFloatArray(clipCoords);
        dest.writeFloatArray(positions);
    }
}
