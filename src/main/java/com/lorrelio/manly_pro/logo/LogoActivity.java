/*
 * Runs the splash screen. It counts launches to decide whether to fetch an interstitial ad, starts
 * background threads that copy bundled assets to storage and load sticker and video configs, and
 * then opens HomeExtraActivity. Navigation comes from whichever happens first: the 3-second timer
 * firing or the ad flow ending through the status listener. The shared flags adShowing and
 * finishing gate every path into launchHome, and finishing is never cleared, so home is started at
 * most once per instance.
 */
package com.lorrelio.manly_pro.logo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.reserved.ListTask;
import com.lorrelio.manly_pro.entity.VideoCourseEntity;
import com.lorrelio.manly_pro.home.HomeConfigLoader;
import com.lorrelio.manly_pro.home.HomeExtraActivity;
import com.lorrelio.manly_pro.home.MediaUpdateService;
import com.lorrelio.manly_pro.utils.TaskBus;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.NativeAdUtils;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.materials.MaterialsLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LogoActivity extends AnalyticActivity
{
    final String tag="LogoActivity";
    /**
     * Created on the background thread started in onCreate, and cancelled whenever an interstitial
     * is displayed so the 3-second jump cannot cover the ad.
     */
    private Timer splashTimer;
    /**
     * True while an interstitial is on screen. The timer task, onAvailable, proceedToHome and
     * launchHome all refuse to navigate while it is set, and each terminal ad event clears it
     * first.
     */
    private boolean adShowing =false;
    /**
     * The pair checked by hasStoragePermission and requested with request code 6666 by
     * createVideoCourseFirstFrameTask.
     */
    private static final String[] STORAGE_PERMISSIONS={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //为true 代表启动主屏幕 false 减少开销减少误触发
    private boolean finishing=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before initAds, because shouldShowAd reads the counters this call has just
        // updated.
        recordLaunch();     //记录启动
        initAds();          //初始化广告
        setContentView(R.layout.activity_logo);
        BillingHelper.getInstance().connect();
        // Each of these helpers starts its own thread, so onCreate does not wait for the copies.
        // Their completion order is not fixed relative to each other or to navigation.
        copyMaterialAssets();
        copyFaceNodeData();
        copyBundledImages();
        preloadStickerConfigs(this);                      //加载config.json
        // May start frame generation now, or only ask for storage permission and defer the work
        // until the grant.
        createVideoCourseFirstFrameTask();
        initHomeTasks();

        // Resets this counter to 0 on every launch.
        PrefsUtils.putInt2("key_count_edit_confirm", 0);
        new Thread(new Runnable()           //一个定时3秒是否跳转的线程
        {
            @Override
            public void run()
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                {
                }
                // Below Android M, permissions are granted at install time, so the runtime check
                // is skipped and the permission counts as held.
                boolean hasPermission=Build.VERSION.SDK_INT<Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if(hasPermission)
                {
                    // The media update is only attempted when read access to external storage is
                    // available.
                    MediaUpdateService.startUpdateIfDue(activity, true);
                }
                // Passing true makes the timer thread a daemon, so a pending task does not keep
                // the process alive.
                splashTimer=new Timer(true);
                final TimerTask timerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Fires after 3000 ms; skips navigation if an ad has started or launchHome
                        // has already run.
                        if(!LogoActivity.this.adShowing&&!LogoActivity.this.finishing)
                            LogoActivity.this.proceedToHome("thread");
                    }
                };

                splashTimer.schedule(timerTask, 3000);
            }
        }).start();

        // Shows the ad immediately if the fetch from initAds has already finished by this point.
        // Later fetch results reach onAvailable instead.
        if(InterstitialAd.isAvailable()) //如果广告能加载成功
        {
            // the timer is created on the background thread and may not exist yet
            if(splashTimer!=null)
                splashTimer.cancel();
            adShowing =true;
            InterstitialAd.display(activity);
        }
        {
            // Covers both an ad shown above and one still loading. Every terminal event below
            // clears adShowing before navigating, so the guard in proceedToHome lets it through.
            InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener()
            {
                @Override
                public void onShow(String s)
                {
                }

                @Override
                public void onClick(String s)
                {
                }

                @Override
                public void onHide(String s)
                {
                    // The ad closed normally, so the user continues to home.
                    adShowing =false;
                    proceedToHome("hide");
                }

                @Override
                public void onFailedToShow(String s)
                {
                    adShowing =false;
                    proceedToHome("onFailedToShow");
                }

                @Override
                public void onAvailable(String s)
                {
                    // A fetch that completes during the splash shows its ad only if nothing is
                    // showing and navigation has not begun. Otherwise it routes to home, where the
                    // guards in launchHome drop the call if the timer already navigated.
                    if(InterstitialAd.isAvailable()&&!adShowing&&!finishing)
                    {
                        if(splashTimer!=null)
                            splashTimer.cancel();
                        adShowing =true;
                        // Uses the same "logo" placement that initAds fetched.
                        InterstitialAd.display(activity,"logo");
                    }
                    else
                    {
                        //取消广告 进入主屏幕
                        proceedToHome("notAvailable");
                    }

                }

                @Override
                public void onFailedToFetch(String s)
                {
                    // No ad could be loaded, so the splash does not wait for one.
                    adShowing =false;
                    proceedToHome("onFailedToFetch");
                }

                @Override
                public void onAudioStarted()
                {
                }

                @Override
                public void onAudioFinished()
                {
                    // Treated as another terminal event: the flag is cleared so proceedToHome is
                    // not blocked.
                    adShowing =false;
                    proceedToHome("onAudioFinished");
                }
            });
        }
    }


    private void recordLaunch()
    {
        // Day key used to detect the first launch of a new day.
        String today=new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        SharedPreferences prefs= AppContext.getPrefs("launch_count");
        String date=prefs.getString("date","");
        Log.e("msc",today+"   "+date);
        // Same day: both the daily count and the lifetime launch total go up by one.
        if(date.equals(today))
        {
            prefs.edit().putInt("count",prefs.getInt("count",0)+1)
                    .putInt("launch",prefs.getInt("launch",0)+1).apply();
        }
        else
        {
            // New day, or no stored date on first run: the date is stored, the daily count
            // restarts at 1, and the lifetime total keeps growing.
            prefs.edit().putString("date",today)
                    .putInt("launch",prefs.getInt("launch",0)+1)
                    .putInt("count",1).apply();
        }
    }

    private void initAds()
    {
        // Ads are initialised and fetched only when NativeAdUtils allows ads and the launch-count
        // rule in shouldShowAd passes.
        if(NativeAdUtils.shouldShowAds()&&shouldShowAd())
        {
            //initHeyzap
            HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this,1);
            // Starts an asynchronous fetch. The result arrives through the status listener
            // registered in onCreate.
            InterstitialAd.fetch("logo");
        }
    }

    private boolean shouldShowAd()  //根据启动次数确定是否在启动时显示广告
    {
        SharedPreferences sharedPreferences=AppContext.getPrefs("launch_count");
        int count=sharedPreferences.getInt("count",0);
        int launch=sharedPreferences.getInt("launch",0);
        if(ManlyApplication.isDebugMode())
            showToastMessage("启动次数 = "+launch+"\n当日启动次数 = "+count+"\n日期 = "+sharedPreferences.getString("date","---"));
        // Requires at least 3 lifetime launches and an even daily count no higher than 20. Traced
        // from a fresh install: launches 1 and 2 fail the total, the third (count 3) is odd, and
        // the fourth (launch 4, count 4) shows an ad. The 22nd launch of a day never does.
        return launch>=3&&count<=20&&count%2==0;
    }

    private void proceedToHome(String tag)
    {
        // Posts the call with zero delay instead of calling launchHome directly. This lets
        // listener and timer callbacks from other threads funnel through one posted path.
        postOnMainThreadDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Rechecked when the runnable runs, since an ad may have started between posting
                // and running.
                if(!LogoActivity.this.adShowing)
                    LogoActivity.this.launchHome(tag);
            }
        },0);
    }

    private synchronized void launchHome(String tag)
    {
        // Synchronized, and finishing is set before navigating, so racing calls from the timer and
        // ad callbacks start home only once.
        if(adShowing||finishing)
            return;
        finishing=true;
        HomeExtraActivity.start(this);
        // Removes the splash from the back stack, so Back from home does not return to it.
        finish();
    }

    /**
     * Parses two asset JSON files on a new thread. The chest config fills
     * ManlyApplication.localMaterials and the abs config fills ManlyApplication.pendingMaterials.
     * A ListTask is posted on TaskBus only after both lists are filled.
     */
    public static void preloadStickerConfigs(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream inputStream = null;
                try
                {
                    inputStream = context.getAssets().open("sticker/chest/config.json");
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    // A missing chest config is reported through runWithToast with a message and a
                    // runnable that throws.
                    ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable()
                    {
                        @Override
                        public String toast()
                        {
                            return "config.json is missing";
                        }

                        @Override
                        public void run()
                        {
                            throw new RuntimeException("config.json is missing");
                        }
                    });
                }
                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                // The anonymous TypeToken subclass keeps the generic element type at runtime,
                // which Gson needs to build LocalMaterialInfoEntity objects instead of plain maps.
                Type type = new TypeToken<ArrayList<LocalMaterialInfoEntity>>(){}.getType();//注意此处有一个另外创建的内部类
                // Cleared before adding, so a repeated call replaces the list rather than
                // appending duplicates.
                ManlyApplication.localMaterials.clear();
                ManlyApplication.localMaterials.addAll((ArrayList<LocalMaterialInfoEntity>) gson.fromJson(reader, type));
                // Closing the reader also closes the asset stream under it.
                closeQuietly(reader);

                try
                {
                    inputStream = context.getAssets().open("sticker/abs/config.json");
                }
                catch(IOException e)
                {
                    // Reset so the chest stream, already closed with its reader, is not parsed
                    // again.
                    inputStream = null;
                    e.printStackTrace();
                    ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable()
                    {
                        @Override
                        public String toast()
                        {
                            return "config.json is missing";
                        }

                        @Override
                        public void run()
                        {
                            throw new RuntimeException("config.json is missing");
                        }
                    });
                }
                gson = new Gson();
                reader = new JsonReader(new InputStreamReader(inputStream));
                type = new TypeToken<ArrayList<LocalMaterialInfoEntity>>(){}.getType();//注意此处有一个另外创建的内部类
                // Same replace-not-append rule for the abs list.
                ManlyApplication.pendingMaterials.clear();
                ManlyApplication.pendingMaterials.addAll((ArrayList<LocalMaterialInfoEntity>) gson.fromJson(reader, type));
                closeQuietly(reader);

                // Signals listeners that both material lists are ready.
                TaskBus.getInstance().post(new ListTask());
            }
        }).start();
    }

    /**
     * Copies two body template images from assets into the image directory under fixed names. A
     * copy happens only when the target is absent, so later launches skip work already done.
     */
    private void copyBundledImages()
    {
        new Thread(new Runnable()           //把身体模板复制到对应路径
        {
            @Override
            public void run()
            {
                AssetManager am=ManlyApplication.instance2.getAssets();
                File bodyImage=new File(FileUtils.getInstance().getImageDir(activity),"manchest.jpg");
                // Data goes to a timestamped temp file first and is renamed at the end. A partly
                // written file therefore never appears under the final name, and the next launch
                // retries when it is absent.
                if(!bodyImage.exists())
                {
                    File temp=new File(FileUtils.getInstance().getImageDir(activity),"manlyctemp"+System.currentTimeMillis());
                    InputStream inputStream=null;
                    OutputStream outputStream=null;
                    try
                    {
                        inputStream=am.open("manly_body3.jpg");
                        outputStream=new FileOutputStream(temp);
                        // Copies in 8192-byte chunks and writes only len bytes each time. A
                        // 20000-byte file goes out as 8192, 8192 and 3616.
                        byte[] bs=new byte[8192];
                        int len;
                        while((len=inputStream.read(bs))!=-1)
                        {
                            outputStream.write(bs,0,len);
                        }
                        outputStream.flush();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // A failed copy deletes the temp file, so the rename below has no source
                        // and the final name stays absent.
                        temp.delete();
                    }
                    finally
                    {
                        if(inputStream!=null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if(outputStream!=null)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    temp.renameTo(bodyImage);
                }
                // Same temp-then-rename sequence for the second template image.
                bodyImage=new File(FileUtils.getInstance().getImageDir(activity),"manabs.jpg");
                if(!bodyImage.exists())
                {
                    File temp=new File(FileUtils.getInstance().getImageDir(activity),"manlyatemp"+System.currentTimeMillis());
                    InputStream inputStream=null;
                    OutputStream outputStream=null;
                    try
                    {
                        inputStream=am.open("manly_body1.jpg");
                        outputStream=new FileOutputStream(temp);
                        byte[] bs=new byte[8192];
                        int len;
                        while((len=inputStream.read(bs))!=-1)
                        {
                            outputStream.write(bs,0,len);
                        }
                        outputStream.flush();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        temp.delete();
                    }
                    finally
                    {
                        if(inputStream!=null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if(outputStream!=null)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    temp.renameTo(bodyImage);
                }
            }
        }).start();
    }

    /**
     * Collects beard, abs, chest and hair materials from MaterialsLoader and hands each bundled
     * asset's stream to FileDownloader.saveStream, keyed by its original URL.
     */
    private void copyMaterialAssets()
    {
        new Thread(new Runnable()           //把贴图复制到对应路径
        {
            @Override
            public void run()
            {
                try
                {
                    AssetManager am=ManlyApplication.instance2.getAssets();
                    List<MaterialsInfoEntity> list = new ArrayList<>();
                    list.addAll(MaterialsLoader.getInstance().getBeardMaterials());
                    list.addAll(MaterialsLoader.getInstance().getAbsMaterials());
                    list.addAll(MaterialsLoader.getInstance().getChestMaterials());
                    list.addAll(MaterialsLoader.getInstance().getHairMaterials());
                    for (int i = 0; i < list.size(); i++)
                    {
                        String url= list.get(i).originalUrl;
                        InputStream inputStream = am.open(url.substring("file:///android_asset/".length()));
                        try
                        {
                            FileDownloader.saveStream(inputStream,url);
                        }
                        finally
                        {
                            // Closes each stream even when saveStream throws. Any exception ends
                            // the whole loop, because the catch wraps the loop.
                            inputStream.close();
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies facenode.dat from assets to the path from FileUtils.getFaceNodeFilePath.
     */
    private void copyFaceNodeData()
    {
        new Thread(new Runnable()           //把脸型数据复制出来
        {
            @Override
            public void run()
            {
                File file=new File(FileUtils.getFaceNodeFilePath());

                // Copies again if the file is missing or the copied flag is not set. A partial
                // file left by an interrupted copy is therefore rewritten on the next launch.
                if(!file.exists()||!PrefsUtils.isFaceFileCopied())
                {
                    // Cleared before writing and set only after a full write and flush, so the
                    // flag never claims a copy that did not finish.
                    PrefsUtils.setFaceFileCopied(false);

                    AssetManager am = ManlyApplication.instance2.getAssets();
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try
                    {
                        inputStream = am.open("facenode.dat");
                        // Writes straight to the final path, truncating any earlier partial file.
                        outputStream = new FileOutputStream(file);
                        byte[] bs = new byte[8192];
                        int len;
                        while((len = inputStream.read(bs)) != -1)
                        {
                            outputStream.write(bs, 0, len);
                        }
                        outputStream.flush();
                        PrefsUtils.setFaceFileCopied(true);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(inputStream != null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if(outputStream != null)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private boolean hasStoragePermission()
    {
        return EasyPermissions.hasPermissions(this,STORAGE_PERMISSIONS);
    }

    /**
     * Annotated so EasyPermissions can call this method again once request 6666 is granted, which
     * starts frame generation at that point.
     */
    @AfterPermissionGranted(6666)
    public void createVideoCourseFirstFrameTask()
    {
        if(hasStoragePermission())
            generateVideoFirstFrames();
        else
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), 6666, STORAGE_PERMISSIONS);
    }

    /**
     * Reads video/config.json and, for each VideoCourseEntity, pulls a frame from the bundled
     * video. The frame is saved as a bitmap named after the entry's video name in the first-frame
     * directory.
     */
    private void generateVideoFirstFrames()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // One retriever is reused for every video and released once in the finally block.
                MediaMetadataRetriever titleMediaRetriever = new MediaMetadataRetriever();
                String videoFrameDir = FileUtils.getVideoFirstFramePath();
                InputStream inputStream = null;
                try
                {
                    inputStream = getAssets().open("video/config.json");
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                    Gson gson = new Gson();
                    ArrayList<VideoCourseEntity> videoList;
                    videoList = gson.fromJson(reader,new TypeToken<ArrayList<VideoCourseEntity>>(){}.getType());
                    // Gson returns null for an empty document, so the loop is skipped in that
                    // case.
                    if(null != videoList)
                        for(int i = 0; i < videoList.size(); i++)
                        {
                            String videoUrl = "video/" + videoList.get(i).getVideoPath();
                            // Assets live inside the package file. The descriptor, its start
                            // offset and its length together select just this video's bytes.
                            AssetFileDescriptor afd = ManlyApplication.getAppContext().getAssets().openFd(videoUrl);
                            try
                            {
                                titleMediaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            }
                            finally
                            {
                                // The descriptor is closed once the data source is set; the frame
                                // is read from the retriever afterwards.
                                afd.close();
                            }
                            Bitmap bitmap = titleMediaRetriever.getFrameAtTime();
                            FileUtils.getInstance().saveBitmap(videoFrameDir,videoList.get(i).getVideoName(),bitmap);
                        }
                }
                catch(IOException e)
                {
                    // An IOException from any video stops the remaining ones; frames already saved
                    // stay on disk.
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        titleMediaRetriever.release();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Closing the stream also closes the reader over it.
                    closeQuietly(inputStream);
                }
            }
        }).start();
    }

    /**
     * Closes a possibly null resource, logging instead of throwing, so callers can use it from
     * finally blocks.
     */
    private static void closeQuietly(Closeable c)
    {
        if(c == null) return;
        try
        {
            c.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private void initHomeTasks()
    {
        // Starts loading the home configuration through HomeConfigLoader while the splash is
        // showing.
        new HomeConfigLoader().loadHomeConfig();
    }
}
