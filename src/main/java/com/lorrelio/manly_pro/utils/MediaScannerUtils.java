/*
 * Asks the media scanner to index an existing file so it shows up in galleries; null or missing
 * files are skipped.
 */
package com.lorrelio.manly_pro.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScannerUtils {
    public static void scanFile(Context context, File file){
        if(file!=null && file.exists()) MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
