/*
 * Lists all bundled course videos in an auto-playing list and scrolls to the requested one.
 * onCreate loads the entries from video/config.json and hands them to a VideoCourseAdapter. It
 * then configures the custom recycler and scrolls to the index passed in the intent. Stopping the
 * activity stops playback.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.autoplayvideos.AAH_CustomRecyclerView;
import com.lorrelio.manly_pro.autoplayvideos.VideoCourseAdapter;
import com.lorrelio.manly_pro.autoplayvideos.VideoItem;
import com.lorrelio.manly_pro.entity.VideoCourseEntity;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VideoCourseActivity extends AnalyticActivity {

    View backButton;
    AAH_CustomRecyclerView recyclerView;

    private final List<VideoItem> videoList = new ArrayList<VideoItem>();

    /**
     * Unlike the single-video screen, the video_type extra here is an int list position, not an
     * ID.
     */
    public static void start(Activity context, int currentVideoPlayPosition) {
        if (null != context) {
            Intent intent = new Intent(context, VideoCourseActivity.class);
            intent.putExtra("video_type", currentVideoPlayPosition);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_in_bottom_slow, 0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);


        backButton = findView(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // loadVideos runs before the adapter is created, so the adapter is built over the filled
        // list.
        recyclerView = (AAH_CustomRecyclerView) findView(R.id.AAH_recyclerView);

        loadVideos();

        VideoCourseAdapter adapter = new VideoCourseAdapter(this, videoList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setActivity(this);

        recyclerView.setPlayOnlyFirstVideo(true);
        recyclerView.setCheckForMp4(false);
        recyclerView.setDownloadPath(Environment.getExternalStorageDirectory() + "/MyVideo");
        recyclerView.setDownloadVideos(false);

        recyclerView.setAdapter(adapter);

        // The position is clamped into 0 to count-1. With 5 videos, a request of 7 becomes 4. With
        // an empty list the first check gives -1, which the second check raises to 0.
        if (getIntent() != null) {
            int scrollPosition = getIntent().getIntExtra("video_type", 0);
            if (scrollPosition >= adapter.getItemCount())
                scrollPosition = adapter.getItemCount() - 1;
            if (scrollPosition < 0) scrollPosition = 0;

            recyclerView.scrollToPosition(scrollPosition);
        }
        // Scrolling one pixel down and straight back leaves the list where it was, but the list
        // still goes through scroll callbacks after the initial jump.
        recyclerView.smoothScrollBy(0, 1);
        recyclerView.smoothScrollBy(0, -1);
    }

    /**
     * Parses the assets in the same way as SingleVideoCourseActivity: each config entry becomes a
     * VideoItem whose caption is the ID, extra the info, subtitle the name and thumbnail the asset
     * path. A null result or an IOException leaves the list empty or only partly filled.
     */
    private void loadVideos() {
        try {
            InputStream inputStream = getAssets().open("video/config.json");
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            List<VideoCourseEntity> videoCourseEntities = new Gson().fromJson(reader, new TypeToken<List<VideoCourseEntity>>() {
            }.getType());
            if (videoCourseEntities != null) {
                for (int i = 0; i < videoCourseEntities.size(); i++) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setThumbnail("video/" + videoCourseEntities.get(i).getVideoPath());
                    videoItem.setCaption(videoCourseEntities.get(i).getVideoID());
                    videoItem.setExtra(videoCourseEntities.get(i).getVideoInfo());
                    videoItem.setSubtitle(videoCourseEntities.get(i).getVideoName());
                    videoItem.setUri(Uri.fromFile(new File(FileUtils.getVideoFirstFramePath() + "/" +
                            FileUtils.toPngFileName(videoCourseEntities.get(i).getVideoName()))));
                    videoList.add(videoItem);
                }
            }
            inputStream.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        recyclerView.stopVideos();
    }
}
