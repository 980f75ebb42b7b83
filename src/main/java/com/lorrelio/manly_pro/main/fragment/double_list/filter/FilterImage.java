/*
 * GPUImage processor that BitmapNativeManager keeps one of per registered id. Its render and load
 * methods are synchronized on the instance, and loadFromManager holds that lock across the
 * manager's whole loadBitmap call, so renders on one processor run one at a time. toString shows a
 * per-instance number and the current source size for logs.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import cn.beltevo.gpuimageplus.GPUImage;

import com.lorrelio.manly_pro.utils.bmpprovider.FilterEntity;

import java.io.IOException;

public class FilterImage extends GPUImage {
	private static int instanceCount = 0;
	/**
	 * Numbers instances in creation order from 0, for toString.
	 */
	private int instanceId = instanceCount++;

	private String description;

	public FilterImage(Context context) {
		super(context);
	}

	public synchronized Bitmap renderBitmap() {
		return getBitmapWithFilterApplied();
	}
	public synchronized Bitmap loadFromManager(BitmapNativeManager manager, @NonNull String id, @NonNull FilterEntity entity,
                                               Context context) throws IOException{
		return manager.loadBitmap(id, entity, context);
	}

	@Override
	public void setImage(Bitmap bitmap) {
		super.setImage(bitmap);
		if(bitmap != null){
			// Records size as height*width, e.g. "size: 1080*720" for a bitmap 720 wide and 1080
			// tall.
			description = bitmap.toString() + " size: "+bitmap.getHeight()+"*"+bitmap.getWidth();
		}else{
			description = "null";
		}
	}

	@Override
	public void deleteImage() {
		super.deleteImage();
		description = "null";
	}

	@Override
	public String toString() {
		return instanceId+"@"+description;
	}


}
