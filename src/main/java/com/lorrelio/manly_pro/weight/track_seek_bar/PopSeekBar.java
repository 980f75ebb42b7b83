/*
 * Wraps a TrackSeekBar from an inflated layout together with a floating counter label. The label
 * shows the current value mapped into a display range and follows the thumb horizontally. Touch
 * start animates the counter in, touch stop animates it out, and each progress change refreshes
 * its text and position; all three events are then forwarded to the single listener set from
 * outside. Counter work runs on the main thread, is posted from other threads, and returns early
 * while the view is detached. setTrackStart moves the point the fill grows from.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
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

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.DensityUtils;

import java.util.Locale;

public class PopSeekBar extends LinearLayout{
  /**
   * Guards initViews so inflation and listener wiring happen once per instance, whichever
   * constructor runs.
   */
  private boolean initialized = false;

  private TrackSeekBar   seekBar;
  private View        seekBarBg;
  private TextView    counterText;
  private View        counterLayout;

  /**
   * The outside listener. It is read and written only under the instance lock, so it can be
   * replaced from another thread.
   */
  private SeekBar.OnSeekBarChangeListener listener;

  public PopSeekBar(Context context) {
    super(context);
    initViews(context);
  }

  public PopSeekBar(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public PopSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  @TargetApi(21)
  public PopSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews(context);
  }

  synchronized private void initViews(Context context) {
    if (!initialized) {
      initialized = true;
      inflate(context, R.layout.layout_popseekbar, this);

      seekBar = findViewById(R.id.bc_temp_seekbar);
      seekBarBg = findViewById(R.id.bc_temp_seekbar_bg);
      counterLayout = findViewById(R.id.bc_temp_counter_layout);
      counterText = findViewById(R.id.bc_temp_counter_text);
      // Pivot for the scale animations, given as fixed dp offsets in the counter text.
      counterText.setPivotX(DensityUtils.dpToPx(36));
      counterText.setPivotY(DensityUtils.dpToPx(68));

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // On the main thread the counter is updated before the outside listener is called.
          scheduleCounterUpdate();
          synchronized (PopSeekBar.this) {
            if (listener != null)
              listener.onProgressChanged(seekBar, progress, fromUser);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          showCounter();
          synchronized (PopSeekBar.this) {
            if (listener != null)
              listener.onStartTrackingTouch(seekBar);
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          hideCounter();
          synchronized (PopSeekBar.this) {
            if (listener != null)
              listener.onStopTrackingTouch(seekBar);
          }
        }
      });
    }
  }

  /**
   * Set by the attach and detach callbacks. Every animation and counter update returns early while
   * it is false, and setMax re-applies progress only while it is true.
   */
  private boolean attached = false;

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
    if (w != oldw || h != oldh) {
      // Posted so the update runs after this layout pass, when the counter width used for centring
      // is current.
      post(new Runnable() {
        @Override
        public void run() {
          updateCounter();
        }
      });
    }
  }

  static boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  public void hideCounter() {
    // Drops a still-pending show, so a quick press and release cannot show the counter after
    // hiding it.
    removeCallbacks(showAnimation);
    if (isMainThread()) hideAnimation.run();
    else post(hideAnimation);
  }

  private Runnable hideAnimation = new Runnable() {
    @Override
    public void run() {
      if (!attached) return;
      // Starts from full size and opacity, then shrinks and fades to 0.3 over 500 ms.
      counterText.setScaleX(1);
      counterText.setScaleY(1);
      counterText.setAlpha(1f);
      counterText.animate()
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  // The layout is hidden whether the shrink ends or is cancelled.
                  counterLayout.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                  counterLayout.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
              })
              .setDuration(500)
              .setInterpolator(new BounceInterpolator())
              .scaleX(0.3f)
              .scaleY(0.3f)
              .alpha(0.3f)
              .start();
    }
  };

  public void showCounter() {
    // Drops a still-pending hide, so an earlier posted hide cannot undo this show.
    removeCallbacks(hideAnimation);
    if (isMainThread()) showAnimation.run();
    else post(showAnimation);
  }

  private Runnable showAnimation = new Runnable() {
    @Override
    public void run() {
      if (!attached) return;
      // Text and position are refreshed before the counter becomes visible.
      updateCounter();
      counterText.setScaleX(0.8f);
      counterText.setScaleY(0.8f);
      counterText.setAlpha(0.3f);

      counterText.animate()
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                  // The layout becomes visible only when the grow animation actually starts.
                  counterLayout.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              })
              .setDuration(500)
              .setInterpolator(new BounceInterpolator())
              .scaleX(1f)
              .scaleY(1f)
              .alpha(1f)
              .start();
    }
  };

  public void scheduleCounterUpdate() {
    if (isMainThread()) updateCounter();
    else post(new Runnable() {
      @Override
      public void run() {
        updateCounter();
      }
    });
  }

  /**
   * The range the counter text maps to; progress itself stays in 0..max.
   */
  private int displayMin = 0;
  private int displayMax = 100;

  public void setRange(int min, int max) {
    displayMin = min;
    displayMax = max;
    scheduleCounterUpdate();
  }

  private float trackStartF = 0.0f;

  public void setTrackStart(int trackStart) {
    // Float division gives a fraction of the current max. For example, trackStart 50 with max 200
    // gives 0.25.
    setTrackStartF((float)trackStart / seekBar.getMax());
  }

  public void setTrackStartF(float trackStartPartF) {
    this.trackStartF = trackStartPartF;
    // Turns the fraction back into a progress value; TrackSeekBar then rebuilds its drawables with
    // the new start.
    seekBar.setStartTrack(Math.round(this.trackStartF * seekBar.getMax()));
    int progress = seekBar.getProgress();
    // Setting the same progress again has no effect, so progress moves away and back to push the
    // current level into the rebuilt drawable: from 0 it goes to 1 then 0, otherwise to 0 then the
    // old value. Each step also reaches the outside listener with fromUser false.
    if (progress != 0) seekBar.setProgress(0);
    else seekBar.setProgress(1);
    seekBar.setProgress(progress);
    invalidate();
  }

  @UiThread
  private void updateCounter() {
    if (!attached) return;
    // Maps progress into the display range with rounding. For example, progress 30 of max 60 in
    // range 0..100 gives round(0.5 * 100 + 0) = 50.
    int progress = Math.round((float)seekBar.getProgress() / seekBar.getMax() * (displayMax - displayMin) + displayMin);
    counterText.setText(String.format(Locale.US, "" + "%d", progress));
    // Centres the label on the thumb centre, then shifts it a fixed 20dp to the right.
    counterText.setX(
            seekBar.getTrumbCenterX()
                    - counterText.getWidth() / 2
                    + DensityUtils.dpToPx(20)
    );
  }

  public void setProgressF(@FloatRange(from=0, to=1) float progressF) {
    // Rounds to the nearest step. For example, max 10 and 0.25 give round(2.5) = 3.
    int p = Math.round(seekBar.getMax() * progressF);
    setProgress(p);
  }

  public void setMax(int max) {
    // While attached, the old progress is read before the max changes and set again through
    // setProgressF, which also refreshes the counter. For example, progress 50 with new max 200
    // gives 50 / 200 = 0.25, then round(200 * 0.25) = 50.
    int curP_f = 0;
    if (attached) {
      curP_f = seekBar.getProgress();
    }
    seekBar.setMax(max);
    if (attached) {
      setProgressF((float)curP_f / seekBar.getMax());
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
    // The counter follows progress set in code, not only changes made by touch.
    scheduleCounterUpdate();
  }

  public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    // Same lock the forwarding callbacks take before reading the listener.
    synchronized (this) {
      this.listener = listener;
    }
  }

}
