/*
 * Runs each save request on the IntentService worker thread as a foreground service and delegates
 * the work to MediaSaver. It broadcasts the outcome on the "manly.saved" action. On success the
 * returned path goes in "SaverPath"; on any exception its message goes in "ERROR". These are the
 * extras SaverReceiver reads.
 */
package com.lorrelio.manly.save;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class SaverService extends IntentService {

    /**
     * Set for the duration of each save and cleared in finally, even when saving throws.
     */
    private static boolean isSaving = false;
    public SaverService() {
        super("WaaaaSavService");
    }

    public static void startSaving(Context context,Bundle bundle) {
        Intent i = new Intent(context,SaverService.class);
        i.putExtras(bundle);
        // Any exception from startService is logged and the request is dropped instead of reaching
        // the caller.
        try {
            context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            isSaving = true;
            Notification.Builder builder = new Notification.Builder(this);
            // build() is used from API 16 and getNotification() below it; the service stays in the
            // foreground until stopForeground after the broadcast.
            startForeground(12446, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
            try {
                String result=new MediaSaver().save(intent);
                Intent intent1=new Intent("manly.saved");
                intent1.putExtra("SaverPath", result);
                sendBroadcast(intent1);
            }catch (Exception e){
                e.printStackTrace();
                Intent intent1=new Intent("manly.saved");
                intent1.putExtra("ERROR", e.getMessage());
                sendBroadcast(intent1);
            }finally {
                isSaving = false;
            }
            stopForeground(true);
        }
    }
}
