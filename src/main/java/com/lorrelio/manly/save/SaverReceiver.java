/*
 * Turns save broadcasts into three callbacks for subclasses. A non-empty SaverPath reports success
 * if that file exists and an error otherwise. With no path, a progress extra of zero or more
 * reports progress, and a missing one, which defaults to -1, reports the ERROR extra as an error.
 */
package com.lorrelio.manly.save;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

public abstract class SaverReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		String path=intent.getStringExtra("SaverPath");
		if(!TextUtils.isEmpty(path)){
			if(new File(path).exists()){
				onSaved(path);
			}else{
				onError("file not exsit+\n"+intent.getStringExtra("ERROR"));
			}
		}else{
			float progress=intent.getFloatExtra("progress", -1);
			if(progress>=0){
				onProgress(progress);
			}else{
				onError(intent.getStringExtra("ERROR"));
			}
		}			
	}
	
	public abstract void onSaved(String pathSaved);
	
	public abstract void onProgress(float progress);
	
	public abstract void onError(String error);
	 
}
