/*
 * Scans the device's MediaStore images in the background, feeds each readable row to
 * ImageRepository and then announces that the scan is done. onHandleIntent runs on IntentService's
 * worker thread and queries all external images, newest first by date_added. It turns each row
 * into an ImageEntity through readImageEntity and adds it to the repository either directly or
 * into a pending batch, which is committed at the end when ImageRepository.needsRefresh asks for
 * it. Between onCreate and onDestroy the service is registered with EventDispatcher, and once the
 * cursor is closed it posts a MediaUpdatedEvent.
 */
package com.lorrelio.manly.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lorrelio.base.core.ContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaUpdateService extends IntentService
{
    private static final String[] bucketColumns = {"bucket_id", "bucket_display_name"};

    private BucketEntity cachedBucket = null;

    public MediaUpdateService()
    {
        super("MediaUpdateService");
    }

    /**
     * Order matters: readImageEntity reads these columns by position 0 to 8, and the query sorts
     * on position 3, date_added.
     */
    private final String[] imageColumns = {"_id", "_data", "_display_name", "date_added", "date_modified",
        "bucket_display_name", "bucket_id", "width", "height"};

    /**
     * Returns null when the row's _data path is null, and the caller then skips that row. Width
     * and height come from the row, or from ImageSizeReader when either is 0, and they are swapped
     * for an EXIF rotation of 90 or 270 degrees; for example, a stored 4000x3000 photo rotated 90
     * degrees becomes 3000x4000.
     */
    private ImageEntity readImageEntity(Cursor cursor)
    {
        String id = cursor.getString(cursor.getColumnIndexOrThrow(imageColumns[0]));
        String url = cursor.getString(cursor.getColumnIndexOrThrow(imageColumns[1]));
        ImageEntity entity = null;
        if (url != null)
        {
            String display_name = cursor.getString(cursor.getColumnIndexOrThrow(imageColumns[2]));
            long date_added = cursor.getLong(cursor.getColumnIndexOrThrow(imageColumns[3]));
            long date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(imageColumns[4]));
            String bucket = cursor.getString(cursor.getColumnIndexOrThrow(imageColumns[5]));

            int bucketId = cursor.getInt(cursor.getColumnIndexOrThrow(imageColumns[6]));

            int width = 0;
            int height = 0;
            boolean rotate90or270 = false;
            try
            {
                // Rotations divisible by 180 (0 and 180) keep the stored order, and a failed EXIF
                // read counts as unrotated.
                rotate90or270 = com.lorrelio.manly.utils.ExifHelper.getRotationDegree(url) % 180 != 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            width = cursor.getInt(cursor.getColumnIndexOrThrow(imageColumns[7]));
            height = cursor.getInt(cursor.getColumnIndexOrThrow(imageColumns[8]));
            if (width == 0 || height == 0)
            {
                int[] size = ImageSizeReader.readSize(url);
                width = size[0];
                height = size[1];
            }

            int correctedWidth = rotate90or270 ? height : width;
            int correctedHeight = rotate90or270 ? width : height;

            entity = new ImageEntity(id, url, display_name, date_added, date_modified, bucket, bucketId, correctedWidth,
                correctedHeight);
        }
        return entity;
    }

    public static void startIfDue(Context context, boolean highPriority)
    {
        // The period is 30 * 1000 = 30,000 ms for high priority and 1,000,000 ms otherwise, and
        // the service starts only when the left-hand value exceeds it.
        long duePeriod = highPriority ? 30 * 1000 : 1000000L;
        if ((System.currentTimeMillis() - 0) > duePeriod)
        {
            context.startService(new Intent(context, MediaUpdateService.class));
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registration lasts for the service's lifetime, and onDestroy removes it before the
        // parent teardown.
        com.lorrelio.base.core.EventDispatcher.getInstance()
            .register(this);
    }

    @Override
    public void onDestroy()
    {
        com.lorrelio.base.core.EventDispatcher.getInstance()
            .unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.e("msc", "onHandleIntent");
        Cursor cursor;
        try
        {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null,
                imageColumns[3] + " DESC");
            // A null cursor ends the run without posting MediaUpdatedEvent.
            if (cursor == null) return;
        }
        catch (SQLiteDiskIOException e)
        {
            // A disk I/O failure in the media database ends the run without an event; the toast is
            // posted to the main looper so it is shown from the UI thread rather than from this
            // worker.
            e.printStackTrace();

            // Tell the user about the database error on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(ContextHolder.getContext(), "Database error. Please check your phone memory.",
                        Toast.LENGTH_LONG)
                        .show();
                }
            });

            return;
        }

        if (cursor.getCount() > 0)
        {
            {

                // The scan runs only while cachedBucket is null. refresh is read once before the
                // loop, so every row in this pass takes the same add path.
                if (cachedBucket == null)
                {
                    boolean refresh = ImageRepository.needsRefresh();

                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            // Rows without a file path come back null and are skipped.
                            ImageEntity entity = readImageEntity(cursor);

                            if (entity != null)
                            {

                                FileInputStream fis = null;
                                try
                                {
                                    File file = new File(entity.getUrl());

                                    // A path that is missing on disk is still added; only a file
                                    // that exists but is empty is left out below.
                                    if (!file.exists())
                                    {
                                        if (!refresh) ImageRepository.add(entity);
                                        else ImageRepository.addPending(entity);

                                        // In a do-while loop, continue jumps to the moveToNext
                                        // condition, so the cursor still advances; the finally
                                        // block runs first and closes fis if it was opened.
                                        continue;
                                    }

                                    fis = new FileInputStream(file);
                                    // available() returning 0 on a freshly opened stream is taken
                                    // to mean an empty file, which is kept out of the repository.
                                    if (fis.available() == 0)
                                    {
                                        continue;
                                    }
                                    if (!refresh) ImageRepository.add(entity);
                                    else ImageRepository.addPending(entity);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    if (fis != null)
                                    {
                                        try
                                        {
                                            fis.close();
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        while (cursor.moveToNext());
                    }

                    // Committed only after the whole cursor has been read, so the pending entities
                    // arrive as one batch.
                    if (refresh) ImageRepository.commitPending();
                }
            }

        }

        // The cursor is closed and the event posted even when the query returned no rows.
        cursor.close();
        com.lorrelio.base.core.EventDispatcher.getInstance()
            .post(new com.lorrelio.base.core.MediaUpdatedEvent());
    }

}
