package com.lorrelio.manly_pro.autoplayvideos;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;

/**
 * A row of an AAH_CustomRecyclerView: an AAH_VideoImage (id videoImage) playing one asset video
 * under its cover picture.
 */
public class BaseVideoViewHolder extends RecyclerView.ViewHolder {

    private final AAH_VideoImage videoImage;
    private String coverPath;
    String assetsPath;
    boolean autoPlay;
    /** Set by the recycler while this row is the one it plays. */
    boolean active;

    public BaseVideoViewHolder(View itemView) {
        super(itemView);
        videoImage = (AAH_VideoImage) itemView.findViewById(R.id.videoImage);
        videoImage.getCustomVideoView().onStartAction = new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        };
    }

    /**
     * The path of the cover picture shown in getPlayerView() until the video starts.
     */
    public void setVideoPath(String path) {
        coverPath = path;
    }

    public void setCaption(String caption) {
        videoImage.setContentDescription(caption);
    }

    /**
     * The asset path of the video this row plays. A new path drops the player of the old one.
     */
    public void setSubtitle(String assetsPath) {
        if (this.assetsPath != null && !this.assetsPath.equals(assetsPath)) {
            videoImage.getCustomVideoView().release();
            active = false;
        }
        this.assetsPath = assetsPath;
    }

    /**
     * Whether the list starts this row's video by itself when the row comes into view.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public ImageView getPlayerView() {
        return videoImage.getImageView();
    }

    public boolean isPlaying() {
        return videoImage.getCustomVideoView().isPlaying();
    }

    public void play() {
        AAH_VideoImage.CustomVideoView videoView = videoImage.getCustomVideoView();
        if (assetsPath != null && assetsPath.equals(videoView.getAssetsPath())) {
            videoView.start();
        } else {
            videoView.setAssetsPath(assetsPath);
        }
    }

    public void pause() {
        videoImage.getCustomVideoView().pause();
    }

    public void mute() {
        videoImage.getCustomVideoView().setVolume(0f);
    }

    public void unmute() {
        videoImage.getCustomVideoView().setVolume(1f);
    }

    /**
     * Called on the UI thread each time the video starts or resumes playing.
     */
    public void onStart() {
    }

    void setActivity(android.app.Activity activity) {
        videoImage.getCustomVideoView().set_act(activity);
    }
}
