/*
 * Pairs a live, mutable PointF with a copy of its coordinates taken at construction, and carries
 * both through a Parcel.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class PointWapper implements Parcelable {
    private PointF point;
    private PointF originalPoint;

    public PointWapper(PointF point) {
        // The given PointF is kept by reference, so moves made through it or through getPoint show
        // up in every mesh cell sharing this wrapper; originalPoint is a separate copy that later
        // moves leave unchanged.
        this.point = point;
        this.originalPoint = new PointF(point.x, point.y);
    }

    public PointF getPoint() {
        return point;
    }

    public PointF getOriginalPoint() {
        return originalPoint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes point first, then originalPoint; the Parcel constructor reads them back in the
        // same order.
        dest.writeParcelable(this.point, flags);
        dest.writeParcelable(this.originalPoint, flags);
    }

    protected PointWapper(Parcel in) {
        this.point = in.readParcelable(PointF.class.getClassLoader());
        this.originalPoint = in.readParcelable(PointF.class.getClassLoader());
    }

    public static final Parcelable.Creator<PointWapper> CREATOR = new Parcelable.Creator<PointWapper>() {
        @Override
        public PointWapper createFromParcel(Parcel source) {
            return new PointWapper(source);
        }

        @Override
        public PointWapper[] newArray(int size) {
            return new PointWapper[size];
        }
    };
}
