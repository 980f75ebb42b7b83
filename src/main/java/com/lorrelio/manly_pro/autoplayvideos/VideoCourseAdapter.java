/*
 * Shows a list of VideoItem entries in a RecyclerView as autoplaying video cards.
 * onCreateViewHolder and onBindViewHolder forward to createVideoHolder and bindVideoHolder, which
 * inflate a square card and fill it from the item at the same position. Each card's play and
 * volume icons drive the holder's playback calls. The holder's own muted flag records the volume
 * state between clicks and restarts. The adapter stores the list reference it is given, so
 * getItemCount and every bind read that list directly.
 */
package com.lorrelio.manly_pro.autoplayvideos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.ScreenUtils;

import java.util.List;

public class VideoCourseAdapter extends BaseVideoAdapter {
    private Context context;

    private final List<VideoItem> videos;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createVideoHolder only creates VideoViewHolder instances.
        bindVideoHolder((BaseVideoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    public VideoCourseAdapter(final Context context, final List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public BaseVideoViewHolder createVideoHolder(final ViewGroup parent, final int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_autoplayvideos, parent, false);

        final View layoutContent = root.findViewById(R.id.layout_content);
        // The content area is a square whose side is four fifths of the screen width, truncated to
        // int; a 1080 px wide screen gives 864 px.
        int w = (int) (4f * ScreenUtils.getScreenWidth() / 5f);
        layoutContent.setLayoutParams(new LinearLayout.LayoutParams(w, w));

        return new VideoViewHolder(root);
    }

    @Override
    public void bindVideoHolder(final BaseVideoViewHolder holder, final int position) {
        ((VideoViewHolder) holder).subtitleView.setText(videos.get(position).getSubtitle());
        // ImageLoader is given the item's Uri and draws into the player view returned by the
        // holder.
        ImageLoader.getInstance(context)
                .load(videos.get(position).getUri())
                .into(holder.getPlayerView());

        holder.setVideoPath(videos.get(position).getUri().getPath());
        holder.setCaption(videos.get(position).getTitle());
        holder.setSubtitle(videos.get(position).getThumbnail());

        holder.setAutoPlay(true);

        ((VideoViewHolder) holder).playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each bind replaces the previous listener, so a recycled holder only toggles
                // playback for its current item; isPlaying chooses between pause and play.
                if (holder.isPlaying()) {
                    holder.pause();
                } else {
                    holder.play();
                }
            }
        });

        ((VideoViewHolder) holder).volumeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon set here shows the state after the click, and the flag is flipped after
                // the call, so muted matches the last mute or unmute sent from this button.
                if (((VideoViewHolder) holder).muted) {
                    holder.unmute();
                    ((VideoViewHolder) holder).volumeView.setImageResource(R.drawable.ic_unmute);
                } else {
                    holder.mute();
                    ((VideoViewHolder) holder).volumeView.setImageResource(R.drawable.ic_mute);
                }
                ((VideoViewHolder) holder).muted = !((VideoViewHolder) holder).muted;
            }
        });

        // Both buttons are hidden only when getTitle and getThumbnail are both null.
        if (videos.get(position).getTitle() == null && videos.get(position).getThumbnail() == null) {
            ((VideoViewHolder) holder).volumeView.setVisibility(View.GONE);
            ((VideoViewHolder) holder).playbackView.setVisibility(View.GONE);
        } else {
            ((VideoViewHolder) holder).volumeView.setVisibility(View.VISIBLE);
            ((VideoViewHolder) holder).playbackView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses view type 0, so one layout and one holder class serve the whole
        // list.
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count follows the stored list reference, so adding items to or removing them from
        // the caller's list changes it.
        return this.videos.size();
    }

    /**
     * Holds the card's subtitle text and its two icon buttons. It also holds a muted flag that
     * bindVideoHolder does not reset, so a recycled holder keeps its last volume state.
     */
    public class VideoViewHolder extends BaseVideoViewHolder {

        final TextView subtitleView;

        final ImageView volumeView;

        final ImageView playbackView;
        boolean muted;

        public VideoViewHolder(View view) {
            super(view);

            subtitleView = (TextView) view.findViewById(R.id.tv);
            volumeView = (ImageView) view.findViewById(R.id.img_vol);
            playbackView = (ImageView) view.findViewById(R.id.img_playback);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Starting playback shows the pause icon and reapplies the stored muted flag to both
            // the player and the volume icon.
            playbackView.setImageResource(R.drawable.ic_pause);
            if (muted) {
                mute();
                volumeView.setImageResource(R.drawable.ic_mute);
            } else {
                unmute();
                volumeView.setImageResource(R.drawable.ic_unmute);
            }
        }

        @Override
        public void pause() {
            super.pause();
            // After the base pause, the icon switches to play, so the next tap on it resumes.
            playbackView.setImageResource(R.drawable.ic_play);
        }
    }
}
