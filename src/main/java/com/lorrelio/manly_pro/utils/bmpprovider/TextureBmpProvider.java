/*
 * Resolves integer texture ids to bitmaps for the renderer. addUri and getSampleSize load an
 * image, register a TextureBmpEntity under an id derived from a hash code, and prime a memory
 * cache under "texture_" plus that id. getBitmap answers from that cache first and otherwise
 * reloads from the registered entity's uri. Images are fitted inside 3072 by 3072 without
 * enlarging, and the registration methods block on synchronous loads, so they run on worker
 * threads.
 */
package com.lorrelio.manly_pro.utils.bmpprovider;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.RawBitmapFiles;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.AppContext;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureBmpProvider implements BitmapSource {

    private final String texturePrefix = "texture_";

    /**
     * May hold several entries with the same id; lookups return the first one.
     */
    private final ArrayList<TextureBmpEntity> entities = new ArrayList<>();

    /**
     * Picasso's LruCache built from a Context sizes itself from the app's memory budget, so
     * entries can be evicted and later rebuilt by getBitmap.
     */
    private final LruCache bitmapCache;

    public TextureBmpProvider() {
        bitmapCache = new LruCache(AppContext.getAppContext());
    }

    public TextureBmpProvider(List<TextureBmpEntity> entities) {
        this.entities.addAll(entities);
        bitmapCache = new LruCache(AppContext.getAppContext());
    }

    /**
     * Returns a new empty entity instead of null when no id matches, so getBitmap can read its uri
     * directly.
     */
    private TextureBmpEntity findEntity(int id){
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getId() == id) {
                return entities.get(i);
            }
        }
        return new TextureBmpEntity();
    }


    @Override
    public Bitmap getBitmap(int textureId) {
        // preset guide stickers: 222 abs, 111 chest (bundled drawables)
        if (textureId == 222) {
            return AppContext.getBitmap2(R.drawable.abs_model_subtract);
        }
        if (textureId == 111) {
            return AppContext.getBitmap2(R.drawable.chest_model_subtract);
        }
        Bitmap bitmap = null;
        if (bitmapCache != null && bitmapCache.get(texturePrefix + textureId) != null){
            bitmap = bitmapCache.get(texturePrefix + textureId);
        }else {

            Uri uri = findEntity(textureId).getUri();
            if (uri != null) {
                // Asset uris have no real filesystem path, so they are loaded by Picasso directly
                // instead of going through the real-path branch.
                if (uri.toString().startsWith("file:///android_asset/")){ //not a file real path
                    try {
                        bitmap = Picasso.with(ManlyApplication.getAppContext()).load(uri).resize(3072, 3072).centerInside().onlyScaleDown().get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String realPath = FileUtils.getInstance().getRealPathFromUri(uri);
                    File file = new File(realPath);
                    // A companion raw file found by RawBitmapFiles is preferred over decoding the
                    // image itself.
                    if (RawBitmapFiles.findDerFile(file) != null) {
                        bitmap = RawBitmapFiles.loadBitmap(RawBitmapFiles.findDerFile(file));
                    } else {
                        bitmap = FileUtils.getInstance().loadBitmap(uri);
                    }
                }

                // Only successful loads are cached, so a failed id is tried again on the next
                // call.
                if (bitmap != null) {
                    bitmapCache.set(texturePrefix + textureId, bitmap);
                }
            }
        }
        return bitmap;
    }

    public int addUri(Uri uri){

        // The runnable throws when called on the main thread, in keeping with the blocking Picasso
        // load below.
        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
            @Override
            public String toast() {
                return "debug crash";
            }

            @Override
            public void run() {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()){
                    throw new RuntimeException("you asshole");
                }
            }
        });

        // The id is the uri's hash code, so adding the same uri twice yields the same id,
        // overwrites the cached bitmap and appends a second entity; -1 signals failure.
        int tag = uri.hashCode();
        Bitmap bitmap = null;
        try {
            bitmap = Picasso.with(ManlyApplication.getAppContext()).load(uri).resize(3072, 3072).centerInside().onlyScaleDown().get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            tag = -1;
        } else {
            bitmapCache.set(texturePrefix + tag, bitmap);

            TextureBmpEntity entity = new TextureBmpEntity();
            entity.setId(tag);
            entity.setPackageName(null);
            entity.setUri(uri);
            entities.add(entity);
        }
        return tag;
    }

    @WorkerThread
    @Override
    public int getSampleSize(File file, int width, int height) {

        // Non-positive sizes fall back to 3072, e.g. (0, 1080) becomes a bound of 3072 by 1080.
        if (width <= 0)
            width = 3072;
        if (height <= 0)
            height = 3072;

        Bitmap bitmap = null;
        // Despite the method's name, the return value is a texture id like the one addUri returns:
        // the hash code of the absolute file, or -1 on failure.
        int tag = file.getAbsoluteFile().hashCode();
        if (RawBitmapFiles.findDerFile(file) != null) {
            bitmap = RawBitmapFiles.loadBitmap(RawBitmapFiles.findDerFile(file));
        } else {

            try {
                bitmap = Picasso.with(ManlyApplication.getAppContext()).load(file).resize(width, height).centerInside().onlyScaleDown().get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // only outside debug mode is a failed load reported as -1
        if (bitmap == null && !ManlyApplication.isDebugMode()) {
            tag = -1;
        } else {
            bitmapCache.set(texturePrefix + tag, bitmap);
            TextureBmpEntity entity = new TextureBmpEntity();
            entity.setId(tag);
            entity.setPackageName(null);
            entity.setPath(file.getAbsolutePath());
            entity.setUri(Uri.fromFile(file));
            entities.add(entity);
        }
        return tag;
    }

    /**
     * Returns the internal list itself, so changes made through it affect id lookups.
     */
    public ArrayList<TextureBmpEntity> getEntities(){
        return entities;
    }

}
