/*
 * Runs save requests one at a time on the IntentService worker thread, as a foreground service,
 * and reports each through broadcasts that WaaaaSavReceiver consumes. Subclasses supply the
 * notification content and the BitmapSource and RenderConfig built from the request extras, and
 * SaveTask does the work. A request with an action sends ACTION_START, then ACTION_END carrying
 * either SaverPath or ERROR. The static saving and stopRequested flags are shared with callers in
 * the same process.
 */
package cn.beltevo.slamtexture.waaaaahhh.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.RenderConfig;

import java.io.File;

public abstract class WaaaaSavService extends IntentService {
	public static final String ACTION_START = "action_glsaver_start";
	public static final String ACTION_PROCESS = "action_glsaver_process";
	public static final String ACTION_END = "action_glsaver_end";
	public static final String ERROR = "ERROR";
	/**
	 * Set while onHandleIntent runs and cleared at its end, on destroy and on task removal.
	 */
	public static boolean saving = false;

	public interface SaveCallback {
		void onResult(Bundle bundle, String path);

		boolean isCancelled();

		int getPicSize();

		File getOutputFile();
	}

	/**
	 * Stores the task name into bd itself, so the caller's bundle is changed. The action must be
	 * non-null, since onHandleIntent drops intents without one; a failure to start the service is
	 * only printed.
	 */
	public static void start(Context ctx, String saveTaskName, Class cls, Bundle bd, String action) {
		Intent intent = new Intent(ctx, cls);
		bd.putString("savetask", saveTaskName);
		intent.putExtras(bd);
		intent.setAction(action);
		try {
			ctx.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WaaaaSavService() {
		super(WaaaaSavService.class.getName());
	}

	/**
	 * Checked after each request finishes; when set, it is cleared and stopSelf is called.
	 */
	public static boolean stopRequested = false;

	@DrawableRes
	public abstract int getIconRes();

	public abstract Bitmap getLargeIcon();

	public abstract String getTitle();

	public abstract String getContentText();

	public abstract BitmapSource getBitmapSource(Bundle data);

	public abstract RenderConfig getRenderConfig(Bundle data);

	private void showForegroundNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(getIconRes()).setLargeIcon(getLargeIcon());
		builder.setContentTitle(getTitle());
		builder.setContentText(getContentText());
		Notification n;
		// Notification.Builder.build() exists from API 16; older versions use getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n = builder.build();
		} else {
			n = builder.getNotification();
		}
		startForeground(12346, n);
	}

	private void hideForegroundNotification() {
		stopForeground(true);
	}

	/**
	 * Copies "savetask" from the request so the receiver's taskName check matches; the request
	 * must carry extras.
	 */
	private void sendStatus(Intent from, Intent intent) {
		intent.putExtra("savetask", from.getExtras().getString("savetask"));
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		saving = true;
		if (null == intent || null == intent.getAction()) {
			return;
		}
		Exception error = null;
		String outputPath = "";
		sendStatus(intent, new Intent(ACTION_START));
		showForegroundNotification();
		try {
			SaveTask task = new SaveTask(getBitmapSource(intent.getExtras()), getRenderConfig(intent.getExtras()));
			outputPath = task.run(intent, new SaveTask.Listener() {

			});
		} catch (Exception e) {
			Log.e("manly", "" + e.getMessage());
			error = e;
		}
		// A path counts as success only if it is non-empty and the file exists. Otherwise ERROR
		// carries the exception's message or "invalid path", and the receiver takes its error
		// branch.
		Intent done = new Intent(ACTION_END);
		if (error == null) {
			if (outputPath != null && !outputPath.isEmpty() && new File(outputPath).exists()) {
				done.putExtra("SaverPath", outputPath);
			} else {
				done.putExtra(ERROR, "invalid path");
			}
		} else {
			done.putExtra(ERROR, error.getMessage());
		}
		sendStatus(intent, done);
		hideForegroundNotification();
		saving = false;
		System.gc();
		if (stopRequested) {
			stopRequested = false;
			stopSelf();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saving = false;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		saving = false;
	}

}
