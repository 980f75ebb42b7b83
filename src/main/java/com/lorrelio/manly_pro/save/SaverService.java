/*
 * Runs each save request on the IntentService worker thread, one at a time, as a foreground
 * service while it lasts. It reports the outcome with a manly.saved broadcast that carries either
 * SaverPath or ERROR.
 */
package com.lorrelio.manly_pro.save;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class SaverService extends IntentService {

    private static boolean isRunning = false;

    public SaverService() {
        super("WaaaaSavService");
    }

    public static void start(Context context, Bundle data) {
        Intent intent = new Intent(context, SaverService.class);
        intent.putExtras(data);
        // startService can throw, for example when the platform refuses to start a service from
        // the background; the failure is only printed and no broadcast follows.
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        isRunning = true;

        Notification.Builder builder = new Notification.Builder(this);

        // Builder.build() exists from Jelly Bean on and older versions use getNotification(); both
        // branches use the same fixed notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startForeground(12446, builder.build());
        } else {
            startForeground(12446, builder.getNotification());
        }

        try {
            String path = new ImageSaver().saveBitmap(intent);
            // The path is sent even when empty, and SaverReceiver treats that case as an error.
            Intent intent1 = new Intent("manly.saved");
            intent1.putExtra("SaverPath", path);
            sendBroadcast(intent1);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent1 = new Intent("manly.saved");
            intent1.putExtra("ERROR", e.getMessage());
            sendBroadcast(intent1);
        } finally {
            isRunning = false;
        }


        // Passing true also removes the notification; this runs after every intent, success or
        // failure.
        stopForeground(true);
    }

}
