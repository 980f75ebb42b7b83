/*
 * Lazily builds one shared Picasso instance with double-checked locking, backed by a
 * BitmapMemoryCache sized at 0.2857143 of the heap; only the context from the first call is used.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class ImageLoader {

    static volatile LruCache memoryCache;
    static volatile Picasso instance=null;

    public static Picasso getInstance(Context context){
        if (instance==null){
            synchronized (Picasso.class){
                if (instance==null){
                    memoryCache=new BitmapMemoryCache(context, 0.2857143f);
                    instance=new Picasso.Builder(context).memoryCache(memoryCache).build();
                }
            }
        }
        return instance;
    }
}
