/*
 * Splash screen that starts the app's one-time asset setup and the media scan, then hands over to
 * HomeActivity. onCreate launches several independent background threads: copying material assets,
 * the face model and two background images to local storage, parsing the sticker configs, and
 * extracting video-course cover frames once storage permission is held. None of these threads is
 * waited on. A last thread checks read-storage permission, starts MediaUpdateService when allowed,
 * and then schedules opening HomeActivity and finishing this screen. Other screens learn that
 * sticker configs are ready through the StickersLoadedEvent posted on EventDispatcher.
 */
package com.lorrelio.manly.logo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.lorrelio.manly.ManlyApplication;
import com.lorrelio.manly.R;
import com.lorrelio.manly.events.StickersLoadedEvent;
import com.lorrelio.manly.entity.VideoCourseEntity;
import com.lorrelio.manly.home.HomeActivity;
import com.lorrelio.manly.home.HomeInitializer;
import com.lorrelio.manly.home.MediaUpdateService;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly.utils.AssetCopier;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.showme.ShowMeManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LogoActivity extends AnalyticActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logo);

        ShowMeManager.getInstance().prepare();

        // 拷贝assets目录下的文件
        copyAssetMaterials();
        copyFaceModel();
        copyBackgroundImages();
        loadStickerConfigs(this);

        // Either extracts the cover frames now or asks for storage permission; when that
        // permission is granted, EasyPermissions calls this method again through its
        // @AfterPermissionGranted request code.
        createVideoCourseFirstFrameTask();

        // Runs on the main thread, before the scan thread below is started.
        initHomeTasks();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Before Android M (API 23) storage permission is granted at install, so the scan
                // always starts; from M on it starts only when READ_EXTERNAL_STORAGE has been
                // granted at runtime.
                boolean needScan;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                    needScan = result == PackageManager.PERMISSION_GRANTED;
                }
                else
                {
                    needScan = true;
                }
                if (needScan) MediaUpdateService.startIfDue(mContext, true);

                // Home is scheduled whether or not the scan started, and without waiting for any
                // of the setup threads.
                scheduleOpenHome();
            }
        }).start();
    }

    /**
     * 打开home，在预期的时间
     */
    private void scheduleOpenHome()
    {
        runDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                openHomeAndFinish();
            }
        }, 0);
    }

    /**
     * Launches home, then finishes so the splash screen leaves the back stack; the method is
     * synchronized on this activity.
     */
    private synchronized void openHomeAndFinish()
    {
        HomeActivity.launch(this);
        finish();
    }

    /**
     * On a new thread, parses two bundled sticker lists, chest then abs, into ManlyApplication's
     * static lists, and posts StickersLoadedEvent once both are filled; it is static so any
     * Context can drive it.
     */
    public static void loadStickerConfigs(final Context context)
    {
        // 本地有私有化的贴图
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream stream = null;
                try
                {
                    stream = context.getAssets()
                        .open("sticker/chest/config.json");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A missing config hands ManlyApplication.runDebugAction an action whose run
                    // throws a RuntimeException and whose toast text names the missing config.
                    ManlyApplication.runDebugAction(new ManlyApplication.DebugAction()
                    {
                        @Override
                        public void run()
                        {
                            throw new RuntimeException("config.json is missing");
                        }

                        @Override
                        public String toast()
                        {
                            return "config.json is missing";
                        }
                    });
                }

                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new InputStreamReader(stream));
                // The anonymous TypeToken subclass keeps the generic
                // ArrayList<LocalMaterialInfoEntity> type at runtime, so Gson builds entity
                // objects instead of maps.
                Type type = new TypeToken<ArrayList<LocalMaterialInfoEntity>>()
                {
                }.getType();

                // Clearing first makes each call replace the list rather than append to it, so
                // loading twice does not duplicate entries.
                ManlyApplication.localChestMaterials.clear();
                ManlyApplication.localChestMaterials.addAll((ArrayList<LocalMaterialInfoEntity>) gson.fromJson(reader, type));
                // Closing the JsonReader also closes the InputStreamReader and the asset stream
                // beneath it.
                closeQuietly(reader);

                // Dropped before the abs config is opened; the chest stream was already closed
                // together with its reader above.
                stream = null;
                try
                {
                    stream = context.getAssets()
                        .open("sticker/abs/config.json");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ManlyApplication.runDebugAction(new ManlyApplication.DebugAction()
                    {
                        @Override
                        public void run()
                        {
                            throw new RuntimeException("config.json is missing");
                        }

                        @Override
                        public String toast()
                        {
                            return "config.json is missing";
                        }
                    });
                }

                gson = new Gson();
                reader = new JsonReader(new InputStreamReader(stream));
                type = new TypeToken<ArrayList<LocalMaterialInfoEntity>>()
                {
                }.getType();

                ManlyApplication.localAbsMaterials.clear();
                ManlyApplication.localAbsMaterials.addAll((ArrayList<LocalMaterialInfoEntity>) gson.fromJson(reader, type));
                closeQuietly(reader);

                // Posted from this worker thread, only after both lists have been refilled.
                com.lorrelio.base.core.EventDispatcher.getInstance()
                    .post(new StickersLoadedEvent());
            }
        }).start();
    }

    /**
     * Copies two bundled JPEGs into the app directory as manchest.jpg and manabs.jpg on a
     * background thread, each only when it is not already there.
     */
    private void copyBackgroundImages()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AssetManager manager = ManlyApplication.appContext.getAssets();
                InputStream in = null;

                File manChestImg = new File(com.lorrelio.manly.utils.FileUtil.getInstance()
                    .getAppDir(mContext), "manchest.jpg");
                // Bytes go first to a uniquely named temp file (a prefix plus the current millis)
                // and are renamed into place afterwards, so manchest.jpg only appears after a
                // complete copy. A failed copy deletes the temp file, the rename then does
                // nothing, and the check retries on the next run.
                if (!manChestImg.exists())
                {
                    File temp = new File(com.lorrelio.manly.utils.FileUtil.getInstance()
                        .getAppDir(mContext), "manlyctemp" + System.currentTimeMillis());
                    OutputStream out = null;
                    try
                    {
                        in = manager.open("manly_body3.jpg");
                        out = new FileOutputStream(temp);
                        // 8192-byte buffer; read returns -1 at end of stream and otherwise the
                        // count of bytes read, so only those bytes are written.
                        byte[] buff = new byte[8192];
                        int len = 0;
                        while ((len = in.read(buff)) != -1)
                        {
                            out.write(buff, 0, len);
                        }
                        out.flush();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        temp.delete();
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Runs after the finally block has closed both streams, so the renamed file is
                    // complete on disk.
                    temp.renameTo(manChestImg);
                }


                File manAbsImg = new File(com.lorrelio.manly.utils.FileUtil.getInstance()
                    .getAppDir(mContext), "manabs.jpg");
                // Same temp-then-rename copy as above, for the abs image from manly_body1.jpg.
                if (!manAbsImg.exists())
                {
                    File temp = new File(com.lorrelio.manly.utils.FileUtil.getInstance()
                        .getAppDir(mContext), "manlyatemp" + System.currentTimeMillis());
                    OutputStream out = null;
                    try
                    {
                        in = manager.open("manly_body1.jpg");
                        out = new FileOutputStream(temp);
                        byte[] buff = new byte[8192];
                        int len = 0;
                        while ((len = in.read(buff)) != -1)
                        {
                            out.write(buff, 0, len);
                        }
                        out.flush();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        temp.delete();
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                    temp.renameTo(manAbsImg);
                }
            }
        }).start();
    }

    /**
     * Copies every asset-backed material, sticker, frame and filter listed by MaterialRepository
     * to local storage through AssetCopier, passing each entry's original asset URL as the key.
     */
    private void copyAssetMaterials()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AssetManager manager = ManlyApplication.appContext.getAssets();
                    InputStream in = null;

                    List<MaterialsInfoEntity> materialsInfoEntities = new ArrayList<>();
                    materialsInfoEntities.addAll(com.lorrelio.manly.utils.materials.MaterialRepository.getInstance()
                        .getAssetMaterials());
                    materialsInfoEntities.addAll(com.lorrelio.manly.utils.materials.MaterialRepository.getInstance()
                        .getAssetStickers());
                    materialsInfoEntities.addAll(com.lorrelio.manly.utils.materials.MaterialRepository.getInstance()
                        .getAssetFrames());
                    materialsInfoEntities.addAll(com.lorrelio.manly.utils.materials.MaterialRepository.getInstance()
                        .getAssetFilters());

                    // One try wraps the whole loop, so an exception on any entry ends this run and
                    // the entries after it are not copied in this pass.
                    for (int i = 0; i < materialsInfoEntities.size(); i++)
                    {
                        String originalUrl = materialsInfoEntities.get(i).originalUrl;
                        String name = originalUrl.substring("file:///android_asset/".length());
                        in = manager.open(name);
                        try
                        {
                            AssetCopier.copyToLocal(in, originalUrl);
                        }
                        finally
                        {
                            // The asset stream is closed even when copyToLocal throws.
                            in.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("LogoActivity", "---log---copyAssetMaterial exception!>" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Copies the bundled face-model data to FileUtil.getFaceModelPath() on a background thread
     * unless an earlier copy finished.
     */
    private void copyFaceModel()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Skipped only when the file exists and the flag confirms a completed copy; a file
                // left behind by an interrupted copy has the flag false and is copied again.
                if (new File(com.lorrelio.manly.utils.FileUtil.getFaceModelPath()).exists()
                    && ModelFlags.isFaceModelCopied())
                {
                    return;
                }

                InputStream in = null;
                OutputStream out = null;
                // The flag is cleared before writing and set only after the last bytes are
                // flushed, so an IOException or a crash mid-copy leaves it false.
                ModelFlags.setFaceModelCopied(false);
                AssetManager assetManager = ManlyApplication.appContext.getAssets();
                try
                {
                    in = assetManager.open("facenode.dat");
                    out = new FileOutputStream(new File(com.lorrelio.manly.utils.FileUtil.getFaceModelPath()));
                    byte[] buff = new byte[8192];
                    int len;
                    while ((len = in.read(buff)) != -1)
                    {
                        out.write(buff, 0, len);
                    }
                    out.flush();
                    ModelFlags.setFaceModelCopied(true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();


    }

    final String tag = "LogoActivity";

    /**
     * Both read and write storage; hasStoragePermission is true only when all of them are granted.
     */
    private final static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private boolean hasStoragePermission()
    {
        return EasyPermissions.hasPermissions(this, permissions);
    }

    /**
     * 6666 must match the request code passed to requestPermissions below, because EasyPermissions
     * re-invokes this method when that request is fully granted.
     */
    @AfterPermissionGranted(6666)
    public void createVideoCourseFirstFrameTask()
    {
        if (hasStoragePermission())
        {
            extractVideoFirstFrames();
        }
        else
        {
            // Shows the storage rationale string and asks for both permissions; extraction waits
            // for the annotated re-call.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), 6666, permissions);
        }
    }

    /**
     * 提取视频第一帧
     */
    private void extractVideoFirstFrames()
    {
        // Reads video/config.json and, for each listed course, saves one cover bitmap from its
        // video into FileUtil.getVideoCoverDir(), named by the course's video name.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A single retriever is reused for every video and released in finally.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                String parentPath = com.lorrelio.manly.utils.FileUtil.getVideoCoverDir();
                InputStream inputStream = null;
                JsonReader reader = null;
                try
                {
                    inputStream = getAssets().open("video/config.json");
                    reader = new JsonReader(new InputStreamReader(inputStream));
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<VideoCourseEntity>>()
                    {
                    }.getType();
                    // A null parse result means no covers are extracted, and an IOException on any
                    // video ends the loop.
                    ArrayList<VideoCourseEntity> ents = (ArrayList<VideoCourseEntity>) gson.fromJson(reader, type);
                    if (ents != null)
                    {
                        for (int i = 0; i < ents.size(); i++)
                        {
                            String videoPath = "video/" + ents.get(i)
                                .getVideoPath();
                            // Assets are stored inside the APK, so this descriptor covers the
                            // package file; the start offset and length passed to setDataSource
                            // pick out just this video's bytes.
                            AssetFileDescriptor assetFileDescriptor = ManlyApplication.getInstance()
                                .getAssets()
                                .openFd(videoPath);
                            try
                            {
                                mmr.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                            }
                            finally
                            {
                                // Closed right after setDataSource, before the frame is read from
                                // the retriever.
                                assetFileDescriptor.close();
                            }
                            //获取视频的第一帧图像 也即是缩略图
                            Bitmap coverBitmap = mmr.getFrameAtTime();

                            //获取视频第一帧，保存到本地
                            com.lorrelio.manly.utils.FileUtil.getInstance()
                                .saveBitmap(parentPath, ents.get(i)
                                    .getVideoName(), coverBitmap);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Closing the reader also closes inputStream, so the second call repeats a
                    // close; both calls accept null when opening failed.
                    closeQuietly(reader);
                    closeQuietly(inputStream);
                    try
                    {
                        // release is guarded so an exception there is printed instead of escaping
                        // the worker thread.
                        mmr.release();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Null-safe close that prints an IOException rather than throwing it.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs HomeInitializer.init synchronously on the calling thread, which in onCreate is the main
     * thread.
     */
    private void initHomeTasks()
    {
        new HomeInitializer().init();
    }

}
