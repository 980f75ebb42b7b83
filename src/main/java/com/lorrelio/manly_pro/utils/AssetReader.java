/*
 * Copies one packaged asset byte for byte into a newly created temporary file and returns that
 * file.
 */
package com.lorrelio.manly_pro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
    public static File copyAssetToTempFile(Context context, String path) throws IOException {
        // A null context or path returns null before any file is created.
        if (path == null || context == null) {
            return null;
        }

        // Each call makes a new file in the default temp directory, and nothing here deletes it;
        // if opening or copying throws, the IOException propagates and this file remains.
        File tempPlyFile = File.createTempFile("prefix", "suffix");

        try (InputStream is = context.getAssets().open(path);
             FileOutputStream fos = new FileOutputStream(tempPlyFile)) {

            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        }

        return tempPlyFile;
    }
}
