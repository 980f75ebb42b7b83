package com.lorrelio.manly_pro.autoplayvideos;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView of BaseVideoViewHolders that plays the videos of the rows in view once
 * scrolling stops, and pauses those that leave.
 */
public class AAH_CustomRecyclerView extends RecyclerView {

    private Activity activity;
    private boolean playOnlyFirstVideo;
    private boolean checkForMp4 = true;
    private String downloadPath;
    private boolean downloadVideos;

    public AAH_CustomRecyclerView(Context context) {
        super(context);
    }

    public AAH_CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AAH_CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True: only the first row that is at least half in view plays. False: every such row plays.
     */
    public void setPlayOnlyFirstVideo(boolean playOnlyFirstVideo) {
        this.playOnlyFirstVideo = playOnlyFirstVideo;
    }

    /**
     * True: a row plays only when its video path ends in ".mp4".
     */
    public void setCheckForMp4(boolean checkForMp4) {
        this.checkForMp4 = checkForMp4;
    }

    /**
     * The folder for downloaded videos, used when downloading is on. The rows' videos are assets,
     * so nothing is downloaded for them.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setDownloadVideos(boolean downloadVideos) {
        this.downloadVideos = downloadVideos;
    }

    /**
     * Pauses every row; a row plays again when it next comes into view.
     */
    public void stopVideos() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder viewHolder = getChildViewHolder(getChildAt(i));
            if (viewHolder instanceof BaseVideoViewHolder) {
                BaseVideoViewHolder holder = (BaseVideoViewHolder) viewHolder;
                holder.active = false;
                if (holder.isPlaying()) holder.pause();
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) playAvailableVideos();
    }

    /**
     * Also reached after a layout changes the rows in view.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (getScrollState() == SCROLL_STATE_IDLE) playAvailableVideos();
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder viewHolder = getChildViewHolder(child);
        if (viewHolder instanceof BaseVideoViewHolder) {
            // Its player is released as the view leaves the window.
            ((BaseVideoViewHolder) viewHolder).active = false;
        }
    }

    private void playAvailableVideos() {
        boolean played = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewHolder viewHolder = getChildViewHolder(child);
            if (!(viewHolder instanceof BaseVideoViewHolder)) continue;
            BaseVideoViewHolder holder = (BaseVideoViewHolder) viewHolder;
            if (isMostlyVisible(child) && !(playOnlyFirstVideo && played)) {
                played = true;
                if (!holder.active) {
                    holder.active = true;
                    if (holder.autoPlay && holder.assetsPath != null
                            && (!checkForMp4 || holder.assetsPath.toLowerCase().endsWith(".mp4"))) {
                        holder.setActivity(activity);
                        holder.play();
                    }
                }
            } else if (holder.active) {
                holder.active = false;
                if (holder.isPlaying()) holder.pause();
            }
        }
    }

    private boolean isMostlyVisible(View child) {
        int height = child.getHeight();
        if (height == 0) return false;
        int visible = Math.min(child.getBottom(), getHeight()) - Math.max(child.getTop(), 0);
        return visible * 2 >= height;
    }
}
