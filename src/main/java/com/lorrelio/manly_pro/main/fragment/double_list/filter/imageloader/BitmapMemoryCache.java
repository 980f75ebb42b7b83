/*
 * Sizes a Picasso LruCache from the heap the system grants the app. calculateCacheSize reads the
 * memory class, or the large memory class when the manifest asks for a large heap, and takes a
 * fraction of it in bytes. The constructors pass that byte figure to LruCache as its limit.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.squareup.picasso.LruCache;

public class BitmapMemoryCache extends LruCache {

    public BitmapMemoryCache(Context context) {
        this(calculateCacheSize(context));
    }

    public BitmapMemoryCache(Context context, float maxSizePercentage) {
        this(calculateCacheSize(context, maxSizePercentage));
    }

    public BitmapMemoryCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a service name of the
     * wrong kind fails with ClassCastException at that assignment.
     */
    static <T> T getService(Context context, String str) {
        return (T) context.getSystemService(str);
    }

    public static int calculateCacheSize(Context context) {
        return calculateCacheSize(context, 0.14285715F);
    }

    /**
     * Example: a 64 MB memory class with the default fraction gives 0.14285715 × 67108864, about
     * 9.59 million bytes after truncation to int.
     */
    public static int calculateCacheSize(Context context, float maxSizePercentage) {
        // A fraction outside 0 to 1 falls back to the default rather than failing.
        if (maxSizePercentage < 0.0F || maxSizePercentage > 1.0F) {
            maxSizePercentage = 0.14285715F;
        }
        ActivityManager am = getService(context, Context.ACTIVITY_SERVICE);
        int flag = context.getApplicationInfo().flags;
        boolean hasLargeHeap = (flag & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (hasLargeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = BitmapMemoryCache.LargeHeapHelper.getLargeMemoryClass(am);
        }

        return (int) (maxSizePercentage * (memoryClass * 1024 * 1024));

    }

    /**
     * Kept in its own class so getLargeMemoryClass is reached only through the SDK check above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class LargeHeapHelper {
        static int getLargeMemoryClass(ActivityManager manager) {
            return manager.getLargeMemoryClass();
        }
    }
}
