/*
 * Sets up a vertical seek bar with fixed drawables: each constructor installs a LightThumbDrawable
 * thumb and a layered progress drawable. The layers are an EmptyDrawable beneath a
 * LightSeekbarProgressDrawable. The constructors that take attributes first read the start
 * position and its fraction of max. The single-context constructor skips that step, so both values
 * stay zero.
 */
package com.lorrelio.manly_pro.widget.trackseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.DensityUtils;

/**
 * 继承自VerticalSeekBar，竖直方向的滑竿
 */
public class TrackVerticalSeekBar extends VerticalSeekBar {

	public static final int dpStrokeWidth = DensityUtils.dpToPx(3.0F);


	private int max;


	private int startTrack;


	private float startFraction;

	public TrackVerticalSeekBar(Context context) {
		super(context);
		setupDrawables();
	}

	public TrackVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		readStyleAttributes(context, attrs);

		setupDrawables();

	}

	public TrackVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
		setupDrawables();
	}


	/**
	 * Reads the start position from index 6 of the TrackSeekBar styleable and divides it by the
	 * current max. The array is recycled in finally even if reading throws.
	 */
	private void readStyleAttributes(Context c, AttributeSet a) {
		final TypedArray attributes = c.obtainStyledAttributes(a, R.styleable.TrackSeekBar);
		try {
			max = this.getMax();
			startTrack = attributes.getInt(6, 0);
			startFraction = startTrack / ((float) max);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			attributes.recycle();
		}
	}

	/**
	 * Replaces any progress drawable set by the superclass constructor. The background is the
	 * first layer so the progress layer draws over it.
	 */
	private void setupDrawables() {
		setThumb(new LightThumbDrawable());
		Drawable bgDrawable, progressDrawable;
		bgDrawable = new EmptyDrawable();
		progressDrawable = new LightSeekbarProgressDrawable();
		Drawable[] drawables = new Drawable[2];
		drawables[0] = bgDrawable;
		drawables[1] = progressDrawable;
		Drawable progressDrawableNew = new LayerDrawable(drawables);
		this.setProgressDrawable(progressDrawableNew);
	}


}
