/*
 * Turns the manly.saved broadcasts sent by SaverService into three callbacks that subclasses
 * implement: onSaved, onProgress and onError.
 */
package com.lorrelio.manly_pro.save;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

public abstract class SaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        intent.getAction();

        // A non-empty SaverPath whose file exists means success. The empty path SaverService sends
        // when saveBitmap returns "" falls to the progress branch; with no progress extra the
        // value is -1, so it ends in onError with the ERROR extra, which may be null.
        String path = intent.getStringExtra("SaverPath");
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);

            if (file.exists()) {
                onSaved(path);

            } else {
                onError("file not exsit+\n" + intent.getStringExtra("ERROR"));
            }

        } else {

            float progress = intent.getFloatExtra("progress", -1f);
            if (progress >= 0.0f) {
                onProgress(progress);
            } else {
                onError(intent.getStringExtra("ERROR"));
            }
        }
    }

    public abstract void onSaved(String path);

    public abstract void onProgress(float percent);

    public abstract void onError(String detail);

}
