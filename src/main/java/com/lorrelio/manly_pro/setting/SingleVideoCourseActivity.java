/*
 * Plays one course video, chosen by ID, in a looping view with its title and description. onCreate
 * reads the requested ID from the launching intent, and loadVideoConfig turns the bundled
 * video/config.json into VideoItem entries. The first entry whose caption equals that ID is bound
 * to the views. Tapping anywhere on the root layout or pressing back closes the screen with a
 * slide-down animation.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.autoplayvideos.AAH_VideoImage;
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
import java.util.Random;

public class SingleVideoCourseActivity extends AnalyticActivity {

    private String videoType;

    private VideoItem selectedVideo;
    private View rootLayout;
    private TextView titleView, contentView;
    private AAH_VideoImage videoImage;
    private View closeView;
    private final List<VideoItem> videoList = new ArrayList<VideoItem>();

    /**
     * Drawn once per process when the class loads, in the range 0 to 9999.
     */
    public final static int requestCode = new Random().nextInt(10000);

    /**
     * Does nothing for a null activity. The videoType string is what onCreate compares against
     * each video's ID.
     */
    public static void start(Activity context, String videoType) {
        if (null != context) {
            Intent intent = new Intent(context, SingleVideoCourseActivity.class);
            intent.putExtra("video_type", videoType);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_in_bottom_slow, 0);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Overridden so that every way of closing, including the root-layout tap, plays the slide-out
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video_course);

        if (getIntent() != null)
            videoType = getIntent().getStringExtra("video_type");

        // Without a type, the layout stays on screen but nothing is bound to it.
        if (TextUtils.isEmpty(videoType)) return;

        loadVideoConfig();

        // Captions hold the video IDs from the config, so the match is by ID. If nothing matches,
        // selectedVideo stays null and the views are left unbound.
        for (int i = 0; i < videoList.size(); i++) {
            if (videoType.equals(videoList.get(i).getCaption())) {
                selectedVideo = videoList.get(i);
                break;
            }
        }

        if (selectedVideo != null) {
            rootLayout = findView(R.id.layout_root);
            titleView = findView(R.id.tv_title);
            contentView = findView(R.id.tv_content);
            closeView = findView(R.id.img_close);
            videoImage = findView(R.id.videoImage);

            titleView.setText(selectedVideo.getSubtitle());
            contentView.setText(selectedVideo.getExtra());
            videoImage.getCustomVideoView().set_act(this);
            videoImage.getCustomVideoView().setVisibility(View.VISIBLE);
            // The thumbnail field carries the asset path of the video file. For example, a config
            // path of a.mp4 becomes video/a.mp4 in loadVideoConfig.
            videoImage.getCustomVideoView().setAssetsPath(selectedVideo.getThumbnail());
            videoImage.getCustomVideoView().setLooping(true);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    /**
     * Fills videoList from the asset config. A null parse result adds nothing, and an IOException
     * is logged, leaving whatever entries were added before it.
     */
    private void loadVideoConfig() {
        try {
            InputStream inputStream = getAssets().open("video/config.json");
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            List<VideoCourseEntity> videoCourseEntities = new Gson().fromJson(reader, new TypeToken<List<VideoCourseEntity>>() {
            }.getType());
            if (videoCourseEntities != null) {
                for (int i = 0; i < videoCourseEntities.size(); i++) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setThumbnail("video/" + videoCourseEntities.get(i).getVideoPath());
                    // The VideoItem fields carry other data here: caption holds the ID, extra the
                    // description and subtitle the name. The URI points at a PNG named after the
                    // video in the first-frame folder.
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
}
