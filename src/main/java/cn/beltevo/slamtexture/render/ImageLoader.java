/*
 * Saves bitmaps as JPEG and decodes them again, each job on its own new thread. A load of a file
 * that is still being written is held back until the write ends. saveQueue lists files being
 * written and pendingCallbacks holds the held-back loads; both are guarded by saveQueue's lock.
 * When a save finishes it removes its queue entry and restarts the loads held back for that file.
 * The static helpers read image bounds and EXIF rotation without decoding pixels.
 */
package cn.beltevo.slamtexture.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.media.ExifInterface;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImageLoader {

    /**
     * A file saved twice appears twice. remove drops one entry, so a resumed load that still finds
     * the other entry is held back again.
     */
    private final List<File> saveQueue = new ArrayList<>();
    /**
     * Pair compares both members, so a repeated identical file and callback request is stored
     * once.
     */
    private final Set<Pair<File, Handler.Callback>> pendingCallbacks = new HashSet<>();

    /**
     * 在线程中保存图片
     * @param bitmap bitmap
     * @param file   file
     */
    public void saveBitmap(final Bitmap bitmap, final File file){
        // The file is queued before the thread starts, so a load requested right after saveBitmap
        // returns is held back.
        synchronized (saveQueue){
            saveQueue.add(file);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException is only logged. The queue entry is still removed and any
                    // deferred load still runs.
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Quality 100 is the highest JPEG quality.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Every deferred callback for this file is resumed. The queue and the set share the
                // queue's lock, so no load is deferred between the remove and the scan.
                List<Pair<File, Handler.Callback>> resumed = new ArrayList<>();
                synchronized (saveQueue){
                    saveQueue.remove(file);
                    for(Iterator<Pair<File, Handler.Callback>> it = pendingCallbacks.iterator(); it.hasNext();){
                        Pair<File, Handler.Callback> pair = it.next();
                        if(pair.first.equals(file)){
                            it.remove();
                            resumed.add(pair);
                        }
                    }
                }
                // Each resumed load goes through loadBitmap again after the lock is released, and
                // so re-checks the queue.
                for(Pair<File, Handler.Callback> pair : resumed){
                    loadBitmap(pair.first, pair.second);
                }
            }
        }).start();
    }

    /**
     * 在线程中加载Bitmap
     * @param file  file
     * @param callback  callback
     */
    public void loadBitmap(final File file,final Handler.Callback callback){
        // The check and the add happen under one lock, so a finishing save cannot scan the set
        // between them and miss this callback.
        synchronized (saveQueue) {
            if(saveQueue.contains(file)){
                pendingCallbacks.add(new Pair<File,Handler.Callback>(file,callback));
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = file.getAbsolutePath();
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    bitmap = BitmapFactory.decodeFile(path,options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A decode that returned null or threw leaves bitmap null, and the decode is then
                // retried with the smaller RGB_565 format.
                if(bitmap == null){
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try {
                        bitmap = BitmapFactory.decodeFile(path,options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // what is -1 with the bitmap in obj, or 0 with obj null. handleMessage is called
                // directly on this worker thread, not through a Handler.
                Message message = new Message();
                message.obj = bitmap;
                if(bitmap != null) {
                    message.what = -1;
                }else {
                    message.what = 0;
                }
                callback.handleMessage(message);
            }
        }).start();
    }

    /**
     * 获取图片大小
     *
     * @param outSize image size wrap
     * @param imagePath path
     * @return image size
     */
    public static float[] getImageSize(float[] outSize, String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // Only the bounds are read and no pixels are allocated; BitmapFactory sets outWidth and
        // outHeight to -1 if decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // A passed array is reused and needs at least two slots.
        if (outSize == null) {
            outSize = new float[2];
        }
        outSize[0] = options.outWidth;
        outSize[1] = options.outHeight;
        // For a quarter turn the sizes swap: a 4000x3000 file tagged ROTATE_90 yields {3000,
        // 4000}.
        if (getExifRotation(imagePath) % 180 != 0) {
            float temp = outSize[0];
            outSize[0] = outSize[1];
            outSize[1] = temp;
        }
        return outSize;
    }

    /**
     * 获取图片的旋转角度
     * Returns the rotation in degrees of the image specified by a certain path using the
     * {@link ExifInterface}
     *
     * @param filePath the path of a file
     * @return the file EXIF based rotation in degrees, one of 0, 90, 180 or 270
     */
    public static int getExifRotation(final String filePath) {
        int result = 0;
        if (filePath != null) {
            try {
                ExifInterface imageFile = new ExifInterface(filePath);
                // A missing tag defaults to NORMAL. Flip and transpose values fall into default,
                // so they count as 0.
                switch (imageFile.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                    default:
                        result = 0;
                }
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file or a bad path yields 0, as does a null path.
                return result;
            }
        }
        return result;
    }
}
