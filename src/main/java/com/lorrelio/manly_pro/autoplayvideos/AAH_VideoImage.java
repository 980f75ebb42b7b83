/*
 * Stacks a video surface and a cover picture in one frame, with the cover drawn on top.
 * setAssetsPath drops any old player, opens an asset video and prepares it asynchronously. Until
 * preparation finishes, start only records the wish to play, and onPrepared then starts the video.
 * The drawing surface and the player can each arrive first, so whichever comes second attaches the
 * surface. Starting hides the cover; releasing, whether by a new path or by detaching from the
 * window, shows it again.
 */
package com.lorrelio.manly_pro.autoplayvideos;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * A video player with its cover picture on top. The cover shows until the video starts and again
 * once the player is released.
 */
public class AAH_VideoImage extends FrameLayout {

    private final CustomVideoView customVideoView;
    private final ImageView imageView;

    public AAH_VideoImage(Context context) {
        this(context, null);
    }

    public AAH_VideoImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        customVideoView = new CustomVideoView(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(customVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so the cover lies above the video and hides it until start sets it GONE.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CustomVideoView getCustomVideoView() {
        return customVideoView;
    }

    ImageView getImageView() {
        return imageView;
    }

    /**
     * Plays one video of the app's assets through a MediaPlayer drawing into this view.
     */
    public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener {
        private Activity act;
        private String assetsPath;
        private boolean looping;
        private float volume = 1f;
        private MediaPlayer player;
        private boolean prepared;
        /**
         * A pending wish to play: set by setAssetsPath and start, cleared by pause and release,
         * and read when preparation ends.
         */
        private boolean startWhenPrepared;
        /**
         * Kept so that a player made after the texture became available can still be given the
         * surface.
         */
        private Surface surface;
        Runnable onStartAction;

        CustomVideoView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        /**
         * The activity on whose UI thread the start of playback is reported.
         */
        public void set_act(Activity act) {
            this.act = act;
        }

        /**
         * Opens the asset (a path inside the assets folder, e.g. "video/chest.mp4") and plays it
         * as soon as it is prepared.
         */
        public void setAssetsPath(String path) {
            // Frees the previous player and shows the cover before the new path is opened; a null
            // path leaves the view with no player.
            release();
            assetsPath = path;
            if (path == null) return;
            MediaPlayer mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = null;
            try {
                afd = getContext().getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (IOException e) {
                Log.e("AAH_VideoImage", "can't open " + path, e);
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException ignored) {
                    }
                }
                // On failure player stays null, so getAssetsPath returns null and the holder's
                // next play() tries to open the path again.
                mediaPlayer.release();
                return;
            }
            player = mediaPlayer;
            // Looping and volume set while no player existed are carried over here.
            player.setLooping(looping);
            player.setVolume(volume, volume);
            if (surface != null) player.setSurface(surface);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // Starts only if no pause came while preparing.
                    if (startWhenPrepared) start();
                }
            });
            // Set before prepareAsync, so a pause during preparation clears it and the video stays
            // still when ready.
            startWhenPrepared = true;
            player.prepareAsync();
        }

        String getAssetsPath() {
            return player == null ? null : assetsPath;
        }

        public void setLooping(boolean looping) {
            this.looping = looping;
            if (player != null) player.setLooping(looping);
        }

        void start() {
            if (player == null) return;
            startWhenPrepared = true;
            // Before preparation this only keeps the flag; onPrepared calls start again.
            if (!prepared) return;
            player.start();
            imageView.setVisibility(View.GONE);
            if (onStartAction != null) {
                // Runs the start action on the activity's UI thread when an activity is set,
                // otherwise on the calling thread.
                if (act != null) act.runOnUiThread(onStartAction);
                else onStartAction.run();
            }
        }

        void pause() {
            startWhenPrepared = false;
            if (player != null && prepared && player.isPlaying()) player.pause();
        }

        /**
         * True while playing, and while preparing to play.
         */
        boolean isPlaying() {
            if (player == null) return false;
            // Before preparation the pending flag answers: just after setAssetsPath this is true,
            // and after a pause it is false.
            return prepared ? player.isPlaying() : startWhenPrepared;
        }

        void setVolume(float volume) {
            this.volume = volume;
            if (player != null) player.setVolume(volume, volume);
        }

        void release() {
            if (player != null) {
                player.release();
                player = null;
            }
            prepared = false;
            startWhenPrepared = false;
            imageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            release();
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (player != null) player.setSurface(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (player != null) player.setSurface(null);
            if (surface != null) surface.release();
            surface = null;
            // Returning true lets the TextureView release the SurfaceTexture itself; only the
            // Surface wrapper is released here.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }
}
