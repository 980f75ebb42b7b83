package com.lorrelio.manly_pro.utils;

import android.content.Context;

import java.io.File;

public class MediaScannerUtils {
    public static void scanFile(Context context, File file){
        // Skips null or missing files, so only existing files are scanned.
        if(file!=null && file.exists()) MediaScanHelper.scanFile(context,file);
    }
}
