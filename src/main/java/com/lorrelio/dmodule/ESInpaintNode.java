/*
 * Holds a point, a float radio and a bitmap's width and height, and can be passed between
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order (height, width, point, radio), or values are read into the wrong fields.
 */
package com.lorrelio.dmodule;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当抠除，消除各种算法操作时的节点模型。
 */
public class ESInpaintNode implements Parcelable {
	// 高
	private int bitmapHeight;
	// 宽
	private int bitmapWidth;
	private PointF point;
	private float radio;
	
	public int getBitmapHeight() {
		return bitmapHeight;
	}
	
	public int getBitmapWidth() {
		return bitmapWidth;
	}
	
	
	/**
	 * Leaves point null and the numeric fields at zero until the setters are called.
	 */
	public ESInpaintNode() {
	}
	
	public PointF getPoint() {
		return point;
	}
	
	public void setPoint(PointF point) {
		this.point = point;
	}
	
	public float getRadio() {
		return radio;
	}
	
	public void setRadio(float radio) {
		this.radio = radio;
	}
	
	/**
	 * Requires point to be set; with a null point this throws NullPointerException.
	 */
	public float getPointFX() {
		return getPoint().x;
	}
	
	public float getPointFY() {
		return getPoint().y;
	}
	
	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}
	
	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}
	
	@Override public int describeContents() {
		return 0;
	}
	
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.bitmapHeight);
		dest.writeInt(this.bitmapWidth);
		dest.writeParcelable(this.point, flags);
		dest.writeFloat(this.radio);
	}
	
	protected ESInpaintNode(Parcel in) {
		this.bitmapHeight = in.readInt();
		this.bitmapWidth = in.readInt();
		this.point = in.readParcelable(PointF.class.getClassLoader());
		this.radio = in.readFloat();
	}
	
	/**
	 * Android uses this to rebuild nodes from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<ESInpaintNode> CREATOR =
					new Parcelable.Creator<ESInpaintNode>() {
						@Override public ESInpaintNode createFromParcel(Parcel source) {
							return new ESInpaintNode(source);
						}
						
						@Override public ESInpaintNode[] newArray(int size) {
							return new ESInpaintNode[size];
						}
					};
}
