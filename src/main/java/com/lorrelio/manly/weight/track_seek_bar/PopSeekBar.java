/*
 * Pairs a TrackSeekBar inflated from a layout with a counter bubble that sits above the thumb and
 * shows the progress mapped into a configurable integer range. Touch start calls showCounter,
 * touch stop calls hideCounter and every progress change calls updateCounter, each before the same
 * event reaches any listener set through setOnSeekBarChangeListener. Show, hide and update run at
 * once on the main thread and are posted otherwise. All of them do nothing while the view is
 * detached from its window. setRange and setProgress refresh the counter directly.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.DensityUtil;

import java.util.Locale;

public class PopSeekBar extends LinearLayout {
    private TrackSeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private View seekBarBg;
    private View counterLayout;
    private TextView counterText;
    /**
     * Lets initView run its body only once per instance.
     */
    private boolean initialized = false;
    /**
     * Tracks window attachment; counter updates and animations return early while false.
     */
    private boolean attached = false;

    public PopSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public PopSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private synchronized void initView(Context context) {
        if (initialized)
            return;
        initialized = true;
        inflate(context, R.layout.layout_popseekbar, this);
        seekBar = (TrackSeekBar) findViewById(R.id.bc_temp_seekbar);
        seekBarBg = findViewById(R.id.bc_temp_seekbar_bg);
        counterLayout = findViewById(R.id.bc_temp_counter_layout);
        counterText = (TextView) findViewById(R.id.bc_temp_counter_text);
        // Scaling animations of the counter text pivot around this point, 36 dp across and 68 dp
        // down.
        counterText.setPivotX(DensityUtil.dp2px(36.0F));
        counterText.setPivotY(DensityUtil.dp2px(68.0F));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateCounter();
                // Dispatch holds the same lock as setOnSeekBarChangeListener, so the listener
                // cannot be swapped between the null check and the call.
                synchronized (PopSeekBar.this) {
                    if (null != seekBarListener) {
                        seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showCounter();
                synchronized (PopSeekBar.this) {
                    if (null != seekBarListener) {
                        seekBarListener.onStartTrackingTouch(seekBar);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hideCounter();
                synchronized (PopSeekBar.this) {
                    if (null != seekBarListener) {
                        seekBarListener.onStopTrackingTouch(seekBar);
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Repositioning is posted rather than done here, so it runs after this size change has
        // been handled.
        if ((w != oldw || h != oldh)) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateCounterText();
                }
            });
        }
    }

    static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void hideCounter() {
        // Drops a queued show so it cannot reopen the counter after this hide.
        removeCallbacks(showCounterRunnable);
        if (isMainThread()) {
            hideCounterRunnable.run();
        } else {
            post(hideCounterRunnable);
        }
    }

    public void showCounter() {
        // Drops a queued hide so it cannot close the counter after this show.
        removeCallbacks(hideCounterRunnable);
        if (isMainThread()) {
            showCounterRunnable.run();
        } else {
            post(showCounterRunnable);
        }
    }

    public void updateCounter() {
        if (isMainThread()) {
            updateCounterText();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    updateCounterText();
                }
            });
        }
    }

    /**
     * Resets the text to full size and opacity, then bounce-animates it down to 0.3 scale and
     * alpha over 500 ms; the whole counter layout turns invisible when the animation ends or is
     * cancelled.
     */
    private Runnable hideCounterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            counterText.setScaleX(1);
            counterText.setScaleY(1);
            counterText.setAlpha(1);
            counterText.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    counterLayout.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    counterLayout.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(500).setInterpolator(new BounceInterpolator()).scaleX(0.3f).scaleY(0.3f).alpha(0.3f).start();
        }
    };

    /**
     * Refreshes the text first, then bounce-animates it from 0.8 scale and 0.3 alpha up to full
     * over 500 ms, making the counter layout visible as the animation starts.
     */
    private Runnable showCounterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            updateCounterText();
            counterText.setScaleX(0.8f);
            counterText.setScaleY(0.8f);
            counterText.setAlpha(0.3f);
            counterText.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    counterLayout.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(500).setInterpolator(new BounceInterpolator()).scaleX(1f).scaleY(1f).alpha(1).start();
        }
    };

    /**
     * Progress 0 to max is shown as rangeMin to rangeMax.
     */
    private int rangeMin = 0;
    private int rangeMax = 100;

    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
        updateCounter();
    }

    private float trackStartFraction = 0;

    /**
     * Converts a position on the seek bar scale to a fraction, so start 50 with max 200 gives
     * 0.25.
     */
    public void setTrackStart(int start) {
        setTrackStartF((float) start / seekBar.getMax());
    }

    public void setTrackStartF(float start) {
        trackStartFraction = start;
        // setStartTrack also rebuilds the seek bar's drawables, so the new start is drawn by a
        // fresh progress drawable.
        seekBar.setStartTrack(Math.round(trackStartFraction * seekBar.getMax()));
        // Change the progress and restore it so the progress drawable is refreshed
        int progress = seekBar.getProgress();
        // The temporary value always differs from the current one, so both setProgress calls count
        // as changes.
        if (progress != 0) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(1);
        }
        seekBar.setProgress(progress);
        invalidate();
    }

    @UiThread
    private void updateCounterText() {
        if (!attached) {
            return;
        }
        int max = seekBar.getMax();
        int progress = seekBar.getProgress();
        // Example: progress 30 of max 100 with range -50 to 50 gives 0.3 * 100 - 50 = -20.
        int p = Math.round((float) progress / max * (rangeMax - rangeMin) + rangeMin);
        counterText.setText(String.format(Locale.US, "" + "%d", p));
        // Centers the text on the thumb, shifted right by 20 dp; counterText.getWidth() is 0 until
        // the text has been laid out.
        counterText.setX(seekBar.getTrumbCenterX() - counterText.getWidth() / 2 + DensityUtil.dp2px(20.0F));
    }

    public void setProgressF(@FloatRange(from = 0, to = 1) float fraction) {
        // Rounds to the nearest step, so 0.25 with max 200 gives progress 50.
        setProgress(Math.round(fraction * seekBar.getMax()));
    }

    public void setMax(int max) {
        // When attached, the old absolute progress is re-applied after the max changes, which also
        // refreshes the counter; for example, progress 80 stays 80 under a new max of 150. While
        // detached, only the max changes.
        int progress = attached ? seekBar.getProgress() : 0;
        seekBar.setMax(max);
        if (attached) {
			setProgressF((float) progress / seekBar.getMax());
        }
    }

    public int getMax() {
        return seekBar.getMax();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        // Refreshes the counter even when the progress value did not change.
        updateCounter();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarListener) {
        // Guarded by the lock the listener dispatch uses.
        synchronized (this) {
            this.seekBarListener = seekBarListener;
        }
    }

}
