/*
 * Plays an animated GIF from a raw resource by decoding it into a Movie and drawing one frame per
 * draw pass. The resource, a starting paused state and an optional cycle length come from XML
 * attributes or from setGifResource. onMeasure derives a downscale that fits the frame inside the
 * measure spec, and onLayout centres the scaled frame. While playing, onDraw advances
 * framePosition from the uptime clock, draws, and asks for the next redraw only while the visible
 * flag is set; the visibility callbacks keep that flag current.
 */
package com.lorrelio.manly_pro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.lorrelio.manly_pro.R;

public class GifView extends View{
	private Movie movie;
	
	/**
	 * Uptime in ms taken as the start of the current playback; 0 means playback has not started,
	 * and updateFramePosition then sets it on the first draw.
	 */
	private long movieStartTime;
	
	private int scaledWidth;
	private int scaledHeight;
	private int gifResource;
	/**
	 * Milliseconds into the current cycle, from 0 to the cycle length minus 1; kept while paused
	 * so resume can continue from the same frame.
	 */
	private int framePosition;
	/**
	 * Factor applied to the Movie's own size, never above 1; computed in onMeasure.
	 */
	private float scale;
	/**
	 * Left and top of the scaled frame in view pixels, which centre it; set in onLayout.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Cycle length in ms from the XML attribute; 0 or less means the Movie's own duration is used.
	 */
	private long gifDuration;
	
	private volatile boolean paused;
	private boolean visible = true;
	
	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context) {
		this(context, null);
	}
	
	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}
	
	@Override
	public void setVisibility(int visibility) {
	    super.setVisibility(visibility);
	    // Becoming visible starts playback even if it was paused before; any other visibility
	    // pauses it.
	    if(visibility == View.VISIBLE && !isPlaying()) {
	        resume();
	    } else if(visibility != View.VISIBLE) {
	        pause();
	    }
	}
	
	@SuppressLint("NewApi")
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyleAttr, R.style.Widget_GifView);
		// -1 means no resource is set, and then no Movie is decoded.
		this.gifResource = array.getResourceId(R.styleable.GifView_gifResource, -1);
		this.paused = array.getBoolean(R.styleable.GifView_paused, false);
		this.gifDuration = array.getInteger(R.styleable.GifView_gifDuration, 0);
		array.recycle();
		
		if(gifResource != -1) {
			movie = decodeMovie(gifResource);
		}
	}
	
	public void setGifResource(int gifResource) {
		this.gifResource = gifResource;
		movie = decodeMovie(this.gifResource);
		// The new Movie may have another size, so scale and offsets must be measured and laid out
		// again.
		requestLayout();
	}
	
	private Movie decodeMovie(int resId) {
		InputStream stream = getResources().openRawResource(resId);
		try {
			return Movie.decodeStream(stream);
		} finally {
			// The stream is closed whether or not decoding throws, and a failed close is ignored
			// because the decode result is already in hand.
			try {
				stream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
	
	public int getGifResource() {
		return this.gifResource;
	}
	
	public void resume() {
		if(paused) {
			paused = false;
			// Backdating the start by framePosition makes the next updateFramePosition yield the
			// same frame, e.g. paused at 700 ms and resumed at uptime 10,000 gives a start of
			// 9,300.
			movieStartTime = android.os.SystemClock.uptimeMillis() - framePosition;
			invalidate();
		}
	}
	
	public void pause() {
		if(!paused) {
			paused = true;
			invalidate();
		}
	}
	
	public boolean isPlaying() {
		return !paused;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(movie != null) {
			int movieWidth = movie.width();
			int movieHeight = movie.height();
			float scaleH = 1f;
			float scaleW = 1f;
			
			if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
				if(movieWidth > maximumWidth) {
					scaleW = (float) movieWidth / (float) maximumWidth;
				}
			}
			
			if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
				if(movieHeight > maximumHeight) {
					scaleH = (float) movieHeight / (float) maximumHeight;
				}
			}
			
			// The larger shrink ratio wins so both sides fit: a 400x300 movie in a 200-wide,
			// 1000-high spec gives scaleW 2, scaleH 1, scale 0.5 and a 200x150 frame.
			scale = 1f / Math.max(scaleW, scaleH);
			scaledWidth = (int) (movieWidth * scale);
			scaledHeight = (int) (movieHeight * scale);
		}
		
		// The view's own measured size comes from View.onMeasure; this method only derives the
		// drawing scale.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		offsetX = (getWidth() - scaledWidth) / 2f;
		offsetY = (getHeight() - scaledHeight) / 2f;
		visible = getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(movie == null) {
			return;
		} else {
			if(!paused) {
				updateFramePosition();
				drawFrame(canvas);
				// Asking for the next frame keeps the loop going; while paused the frozen frame is
				// drawn only when something else invalidates.
				postInvalidateIfVisible();
			} else {
				drawFrame(canvas);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void postInvalidateIfVisible() {
		if(visible) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}
	
	private int getGifDuration() {
		int duration = movie.duration();
		// A zero duration falls back to one second, so the modulo in updateFramePosition never
		// divides by zero.
		return duration == 0 ? 1000 : duration;
	}
	
	private long getDuration() {
		return gifDuration > 0 ? gifDuration : getGifDuration();
	}
	
	private void updateFramePosition() {
		long now = android.os.SystemClock.uptimeMillis();
		if(movieStartTime == 0) {
			movieStartTime = now;
		}
		long dur = gifDuration > 0 ? gifDuration : getGifDuration();
		// Wraps elapsed time into one cycle, e.g. 2,500 ms elapsed with a 1,000 ms cycle gives
		// 500.
		framePosition = (int) ((now - movieStartTime) % dur);
	}
	
	private void drawFrame(Canvas canvas) {
		// Maps the position in the configured cycle onto the Movie's own timeline: a 2,000 ms GIF
		// with gifDuration 4,000 at position 1,000 is set to 500, so playback is stretched.
		movie.setTime(Math.round(getGifDuration() * framePosition / getDuration()));
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scale, scale);
		// The canvas is scaled, so the view-pixel offsets are divided by scale to land where
		// onLayout placed them.
		movie.draw(canvas, offsetX / scale, offsetY / scale);
		canvas.restore();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		// Each of the three visibility callbacks overwrites the shared flag and restarts the
		// redraw loop if it is now set.
		visible = screenState == SCREEN_STATE_ON;
		postInvalidateIfVisible();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = visibility == VISIBLE;
		postInvalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == VISIBLE;
		postInvalidateIfVisible();
	}
	
}
