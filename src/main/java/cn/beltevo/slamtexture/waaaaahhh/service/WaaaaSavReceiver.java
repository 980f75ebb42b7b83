/*
 * Listens for the save service's start, progress and end broadcasts and forwards them to the
 * abstract callbacks, ignoring broadcasts whose "savetask" extra differs from taskName. register
 * and unregister must be called as a pair with the same activity.
 */
package cn.beltevo.slamtexture.waaaaahhh.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;

public abstract class WaaaaSavReceiver extends BroadcastReceiver {

	public String taskName;

	public WaaaaSavReceiver(String taskName) {
		this.taskName = taskName;
	}

	public void register(Activity activity) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WaaaaSavService.ACTION_START);
		intentFilter.addAction(WaaaaSavService.ACTION_PROCESS);
		intentFilter.addAction(WaaaaSavService.ACTION_END);
		activity.registerReceiver(this, intentFilter);
	}

	public void unregister(Activity activity) {
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The service copies the task name from the request into every broadcast, so this check
		// lets several receivers share the same actions.
		String task = intent.getStringExtra("savetask");
		if (taskName.equals(task)) {
			String path = intent.getStringExtra("SaverPath");
			boolean handled = false;
			String action = intent.getAction();
			if (WaaaaSavService.ACTION_START.equals(action)) {
				handled = true;
				onStart();
				return;
			}
			if (WaaaaSavService.ACTION_PROCESS.equals(action)) {
				handled = true;
				// update Progress
				float progress = intent.getFloatExtra("progress", -1);
				if (!(progress >= 0))
					return;
				onProgress(progress);
				return;
			}
			if (WaaaaSavService.ACTION_END.equals(action)) {
				Log.e("aaaaa", "path " + path);
				// An existing file yields onEnd and a missing one yields onError; either way
				// onFinish follows.
				if (null != path) {
					handled = true;
					if (new File(path).exists()) {
						onEnd(path);
					} else {
						onError("file not exsit+\n" + intent.getStringExtra("ERROR"));
					}
					onFinish();
				}
			}
			// Any other action, and an end without a path, reports the error.
			if (!handled) {
				String error = intent.getStringExtra("ERROR");
				onError(error);
				onFinish();
			}

		}
	}

	public abstract void onStart();

	public abstract void onProgress(float progress);

	public abstract void onEnd(String path);

	public abstract void onFinish();

	public abstract void onError(String error);
}
