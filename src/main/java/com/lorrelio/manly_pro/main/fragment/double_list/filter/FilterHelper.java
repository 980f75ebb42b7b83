/*
 * Produces filter previews of one thumbnail, one per FilterEntity. The constructor taking a bitmap
 * registers that thumbnail with BitmapNativeManager under its own key; getPreview then returns a
 * preview from this helper's cache at once or, on a new thread, asks the manager to render it,
 * caching the result under the entity's unique ID and reporting through BitmapCallback. pendingIds
 * lets only one render per entity run at a time. release clears the cache and unregisters the key,
 * after which new renders fail with onFailed.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterEntity;
import com.squareup.picasso.Cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FilterHelper {
    private Cache cache;
    private String cacheKey;
    private Bitmap thumbnail;
    private final String tag = "FilterHelper";
    /**
     * Unique IDs of entities whose render is running; add returning false marks a duplicate
     * request.
     */
    private Set<Integer> pendingIds = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Keeps thumbnail null and registers nothing, so getPreview answers only from the cache and
     * otherwise returns null without a callback, or throws in debug mode.
     */
    public FilterHelper() {
        cache = new com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.BitmapMemoryCache(AppContext.getAppContext());
        cacheKey = "default";

    }

    public FilterHelper(Bitmap source, String cacheKey) {
        cache = new com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.BitmapMemoryCache(AppContext.getAppContext());
        // E.g. key "photo1" registers the thumbnail under "photo1thubnail", which is also the id
        // passed to requestBitmap.
        this.cacheKey = cacheKey + "thubnail";
        thumbnail = source;
        initThumbnail();
    }

    private void initThumbnail() {
        BitmapNativeManager instance = BitmapNativeManager.getInstance();
        // Drops any processor left under "default" before registering this helper's key.
        instance.unregister("default");
        if (thumbnail != null) {
            if (cacheKey == null) {
                cacheKey = String.valueOf(System.currentTimeMillis());
            }
            // A registered key keeps its existing source, so a second helper built with the same
            // key renders from the first helper's bitmap, and a release by either unregisters it
            // for both.
            if (!instance.isRegistered(cacheKey)) {
                instance.register(cacheKey, thumbnail);
            }
        }
    }

    public void release() {
        cache.clear();
        BitmapNativeManager.getInstance().unregister(cacheKey);
        System.gc();
    }

    public Bitmap getPreview(final FilterEntity entity, @NonNull final BitmapCallback callback) {

        if(entity == null){
          new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
            return null;
        }

        final String key = cacheKey;
        // A cached preview is returned at once without calling the callback; a null return means
        // the answer comes through the callback.
        Bitmap bitmap = cache.get(entity.getUniqueID() + "@perview");
        if (bitmap != null) {
            return bitmap;
        }
        if(thumbnail == null){
            if(ManlyApplication.isDebugMode() ){
                throw new RuntimeException("preview must not be null");
            }
            return null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker, since an earlier request may have filled the cache
                // after the first check.
                final Bitmap bitmap = cache.get(entity.getUniqueID() + "@perview");
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(bitmap);
                        }
                    });
                    return;
                }
                try {
                    final Context context = AppContext.getAppContext();
                    // A second request for an entity already rendering gets onFailed at once
                    // instead of waiting; the first request's callback still fires.
                    if(!pendingIds.add(entity.getUniqueID())){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed();
                            }
                        });
                        return;
                    }

                    // When the manager already has this render cached, its onLoaded runs
                    // synchronously on this worker thread, so callback.onLoaded comes off the main
                    // thread in that case; otherwise it arrives on the main looper.
                    BitmapNativeManager.getInstance().requestBitmap(context, key, entity, new BitmapNativeManager.LoadCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                cache.set(entity.getUniqueID() + "@perview", bitmap);
                                callback.onLoaded(bitmap);
                            } else {
                                callback.onFailed();
                            }
                            // Each completion path removes the ID so a later request for the
                            // entity can render again.
                            pendingIds.remove(entity.getUniqueID());
                        }

                        @Override
                        public void onFailed() {
                            callback.onFailed();
                            pendingIds.remove(entity.getUniqueID());
                        }
                    });
                } catch (BitmapNativeManager.UnRegistedException e) {
                    pendingIds.remove(entity.getUniqueID());
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    });
                }
            }
        }).start();
        return null;
    }

    public interface BitmapCallback{
        void onLoaded(Bitmap bitmap);
        void onFailed();
    }
}
