/*
 * Runs as an IntentService, so onHandleIntent executes on a worker thread. It queries external
 * MediaStore images newest first and builds an ImageEntity for each row. Each entity goes either
 * into BucketManager2's staging set, which is committed once the whole scan is done, or straight
 * into the live set, depending on what prepareTempBuckets returns. After the scan it posts
 * MediaUpdatedEvent. The service is registered with EventBus from onCreate until onDestroy.
 */
package com.lorrelio.manly_pro.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.BitmapUtils;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.MediaUpdatedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * this class helps to scan storage and query images
 */
public class MediaUpdateService extends IntentService {
    private static final String[] BUCKET_COLUMNS = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    };
    private BucketEntity bucket = null;
    /**
     * createImageEntity reads columns by position in this array, so reordering it changes which
     * value ends up in which field.
     */
    private final String[] imageColumns = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };

    public MediaUpdateService() {
        super(MediaUpdateService.class.getSimpleName());
    }


    // only refresh if it's been this many milliseconds
    private final static long REFRESH_TIME = 1000000;
    /**
     * 30 seconds, the threshold used when immediate is true.
     */
    private final static long SHORT_TIME = 30000;

    /**
     * starts the update service once the refresh interval has passed
     */
    public static void startUpdateIfDue(Context context, boolean immediate) {
        // no last refresh time is kept, so the elapsed time counts from 0
        long lastRefresh = 0;
        // With lastRefresh at 0, elapsed is the current epoch time in milliseconds, which is far
        // above both thresholds, so every call starts the service.
        long elapsed = System.currentTimeMillis() - lastRefresh;
        if (elapsed > (immediate ? SHORT_TIME : REFRESH_TIME))
            context.startService(new Intent(context, MediaUpdateService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor cursor;
        try {
            // Sorting by DATE_ADDED descending, together with append-only addImage, leaves each
            // bucket's list in newest-first order.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null)
                return;
        } catch (final SQLiteDiskIOException me) {
            me.printStackTrace();
            // Toast needs a looper thread, so it is posted to the main looper; this path returns
            // without posting MediaUpdatedEvent.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.getAppContext(), "Database error. Please check your phone memory." , Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // An empty result skips the scan but still closes the cursor and posts the event, leaving
        // the buckets unchanged.
        if (cursor.getCount() > 0) {
            if (bucket == null) {//FIXME if bucket is not null, images will not update.
                boolean prepared = BucketManager2.prepareTempBuckets();
                if (cursor.moveToFirst()) {
                    do {
                        ImageEntity entity = createImageEntity(cursor);
                        if (entity != null) {
                            FileInputStream fis = null;
                            try {
                                File file = new File(entity.getUrl());
                                // A row whose file is missing on disk is still added, and continue
                                // then skips the empty-file check.
                                if (false == file.exists()) {
                                    if (false == prepared)
                                        BucketManager2.addImage(entity);
                                    else
                                       BucketManager2.addPendingImage(entity);
                                    // In a do-while, continue jumps to the moveToNext condition,
                                    // so the cursor still advances, and the finally block still
                                    // runs.
                                    continue;
                                }

                                fis = new FileInputStream(file);
                                // Skips files whose stream reports no bytes available, such as an
                                // empty file.
                                if (fis.available() == 0)
                                    continue;
                                if (!prepared)
                                    BucketManager2.addImage(entity);
                                else
                                    BucketManager2.addPendingImage(entity);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }

                // Committing only after the full scan means readers of the live set keep the
                // previous buckets until the new ones are complete.
                if (prepared)
                    BucketManager2.commitPendingUpdate();
            }

        }

        cursor.close();

        EventBus.getDefault().post(new MediaUpdatedEvent());
    }

    /**
     * Returns null for a row without a DATA path, and the caller skips that row. Missing sizes are
     * read from the file header. When the EXIF rotation is 90 or 270, width and height are
     * swapped, so a 4000x3000 image rotated by 90 is stored as 3000x4000. If the EXIF read throws,
     * no swap happens.
     */
    private ImageEntity createImageEntity(Cursor cursor) {


        int index = cursor.getColumnIndexOrThrow(imageColumns[0]);
        String id = cursor.getString(index);

        index = cursor.getColumnIndexOrThrow(imageColumns[1]);
        final String url = cursor.getString(index);
        if (url == null)
            return null;

        index = cursor.getColumnIndexOrThrow(imageColumns[2]);
        final String display_name = cursor.getString(index);


        index = cursor.getColumnIndexOrThrow(imageColumns[3]);
        long date_added = cursor.getLong(index);
        index = cursor.getColumnIndexOrThrow(imageColumns[4]);
        long date_modified = cursor.getLong(index);


        index = cursor.getColumnIndexOrThrow(imageColumns[5]);
        String bucket_display_name = cursor.getString(index);
        index = cursor.getColumnIndexOrThrow(imageColumns[6]);
        Integer bucket_id = cursor.getInt(index);

        boolean needRotate = false;
        final int rotation;
        try {
            rotation = BitmapUtils.getExifRotation(url);
            if (rotation % 180 != 0)
                needRotate = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //size
        index = cursor.getColumnIndexOrThrow(imageColumns[7]);
        int width = cursor.getInt(index);
        index = cursor.getColumnIndexOrThrow(imageColumns[8]);
        int height = cursor.getInt(index);
        boolean reload = false;
        if (width == 0 || height == 0)
            reload = true;
        if (reload) {
            int[] size = ImageSizes.decodeImageSize(url);
            width = size[0];
            height = size[1];
        }
        if (needRotate) {
            // index is reused as the temporary for the swap.
            index = width;
            width = height;
            height = index;
        }
        return new ImageEntity(id, url, display_name, date_added, date_modified, bucket_display_name, bucket_id, width, height);
    }
}
