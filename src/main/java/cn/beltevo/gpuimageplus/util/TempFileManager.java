/*
 * Lazily creates one shared instance that hands out two cache directories under the app's internal
 * files directory, making each directory when it is requested. Each directory has a ready flag: a
 * getter skips the existence check while the flag is set. The clear methods delete the whole
 * directory tree and reset the flag, so the next getter call checks again and recreates the
 * directory.
 */
package cn.beltevo.gpuimageplus.util;

import android.content.Context;

import java.io.File;

/**
 * 临时文件管理器
 */
public class TempFileManager {

    private static TempFileManager instance;

    private TempFileManager() {
    }

    public static TempFileManager getInstance() {
        if (instance == null) {
            instance = new TempFileManager();
        }
        return instance;
    }

    private String tag = "FileUtils";

    /**
     * 获取图片的缓存文件目录
     *
     * @param context context
     * @return path
     */
    public String getImageCachePath(Context context) {
        if (context == null) {
            return null;
        }
        String cachePath = context.getFilesDir() + File.separator + "tempImageFile";
        // The flag becomes true only when this call itself created the directory; if the directory
        // already existed, the flag stays false and the existence check repeats on every call.
        if (!imageDirReady) {
            File file = new File(cachePath);
            if (!file.exists()) {
                boolean result = file.mkdirs();
                imageDirReady = result;
            }
        }

        return cachePath;
    }

    private boolean mainImageDirReady;

    /**
     * main image cache file directory
     *
     * @param context context
     * @return path
     */
    public String getMainImageCachePath(Context context) {
        if (context == null) {
            return null;
        }
        String cachePath = context.getFilesDir() + File.separator + "tempMainImageFile";
        if (!mainImageDirReady) {
            File file = new File(cachePath);
            if (!file.exists()) {
                boolean result = file.mkdirs();
                mainImageDirReady = result;
            }
        }

        return cachePath;
    }

    /**
     * 清理图片文件缓存文件夹
     *
     * @param context context
     */
    public void clearImageCache(Context context) {
        // The getter runs first, so clearing a directory that is absent creates it and then
        // deletes it again.
        File cacheDir = new File(getImageCachePath(context));
        //删除所有
        deleteRecursively(cacheDir);
        imageDirReady=false;
    }

    public void clearMainImageCache(Context context) {
        File cacheDir = new File(getMainImageCachePath(context));
        //删除所有
        deleteRecursively(cacheDir);
        mainImageDirReady=false;
    }

    private Boolean imageDirReady = false;

    /**
     * 递归删除
     *
     * @param fileOrDirectory 文件或目录
     */
    public void deleteRecursively(File fileOrDirectory) {
        // Works depth-first: every child is deleted before its parent, because File.delete fails
        // on a directory that still has entries.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }

        // file or files
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles gives null when the directory can't be listed, for example on an I/O
            // error; in that case deleting the directory itself is still attempted.
            if (children == null || children.length == 0) {
                fileOrDirectory.delete();
                return;
            }
            for (File child : children) {
                deleteRecursively(child);
            }
            fileOrDirectory.delete();
        }
    }


}
