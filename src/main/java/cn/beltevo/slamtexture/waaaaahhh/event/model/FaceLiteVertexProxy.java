/*
 * Carries a mesh as public arrays of vertices, uvs and triangle indices, plus a vertex number that
 * starts at -1, and passes them through an Android Parcel.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceLiteVertexProxy implements Parcelable {
    public int vertexIndex = -1;
    public float[] vertices;
    public float[] uvs;
    public int[] triangles;

    public FaceLiteVertexProxy() {

    }

    protected FaceLiteVertexProxy(Parcel in) {
        // Fields are read in the order writeToParcel writes them; an array written as null comes
        // back as null.
        vertexIndex = in.readInt();
        vertices = in.createFloatArray();
        uvs = in.createFloatArray();
        triangles = in.createIntArray();
    }

    public static final Creator<FaceLiteVertexProxy> CREATOR = new Creator<FaceLiteVertexProxy>() {
        @Override
        public FaceLiteVertexProxy createFromParcel(Parcel in) {
            return new FaceLiteVertexProxy(in);
        }

        @Override
        public FaceLiteVertexProxy[] newArray(int size) {
            return new FaceLiteVertexProxy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vertexIndex);
        dest.writeFloatArray(vertices);
        dest.writeFloatArray(uvs);
        dest.writeIntArray(triangles);
    }
}
