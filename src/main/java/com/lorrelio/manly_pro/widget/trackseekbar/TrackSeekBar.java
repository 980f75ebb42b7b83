/*
 * Builds a seek bar whose thumb and track drawables are rebuilt in applyTheme from colors and a
 * start position read from XML. Both constructors read the styled attributes first and then call
 * applyTheme, because the drawables depend on the theme, colors and start fraction. The start
 * position is stored as a fraction of max and handed to the progress drawable. setStartTrack
 * recomputes that fraction and rebuilds the drawables. setThumb is overridden to keep a thumb
 * reference, which getTrumbCenterX uses to report the thumb's horizontal centre.
 */
package com.lorrelio.manly_pro.widget.trackseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;

/**
 * A SeekBar whose progress track is drawn from a configurable start position, with selectable themes
 */
public class TrackSeekBar extends AppCompatSeekBar {

	/**
	 * Three density-independent pixels, converted to pixels once when the class loads.
	 */
	public static final int dpStrokeWidth = DensityUtils.dpToPx(3.0F);

	private final int primaryColor = Color.parseColor("#198cff");
	private final int shadowColor = Color.parseColor("#26000000");
	private final int whiteColor = Color.WHITE;
	private final int accentColor = Color.parseColor("#198cff");
	private final int highlightColor = Color.parseColor("#198cff");
	private Drawable thumb;

	/**
	 * Mirrors the bar's max so the start fraction can be computed; setMax keeps it in step with
	 * the superclass.
	 */
	private int max;


	private int startTrack;

	private int theme;

	private int progressColor;
	private int backgroundColor;
	private int thumbColor, thumbInnerColor, thumbRingColor;


	/**
	 * Equals startTrack divided by max, so startTrack 50 with max 100 gives 0.5. Every progress
	 * drawable built by applyTheme receives this value.
	 */
	private float startFraction;

	public TrackSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
		applyTheme();
	}

	public TrackSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readStyleAttributes(context, attrs);
		applyTheme();
	}

	/**
	 * Each color falls back to the matching field when its attribute is absent. If reading throws,
	 * the remaining fields keep their prior values. The TypedArray is recycled in finally on both
	 * paths.
	 */
	private void readStyleAttributes(Context c, AttributeSet a) {
		TypedArray attributes = c.obtainStyledAttributes(a, R.styleable.TrackSeekBar);
		try {
			max = this.getMax();
			startTrack = attributes.getInt(R.styleable.TrackSeekBar_tsb_g_start_track, 0);
			startFraction = startTrack / ((float) max);
			theme = attributes.getInt(R.styleable.TrackSeekBar_tsb_c_theme, 0);

			progressColor = attributes.getColor(R.styleable.TrackSeekBar_tsb_b_progress_color, primaryColor);
			backgroundColor = attributes.getColor(R.styleable.TrackSeekBar_tsb_a_bg_color, shadowColor);
			thumbColor = attributes.getColor(R.styleable.TrackSeekBar_tsb_e_thumb_fill_color, whiteColor);
			thumbInnerColor = attributes.getColor(R.styleable.TrackSeekBar_tsb_f_thumb_stroke_color, accentColor);
			thumbRingColor = attributes.getColor(R.styleable.TrackSeekBar_tsb_d_thumb_accent_color, highlightColor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			attributes.recycle();
		}
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		this.max = max;
	}

	/**
	 * Recomputes the fraction against the current max and rebuilds every drawable so the new start
	 * is shown at once.
	 */
	public void setStartTrack(int i) {
		startTrack = i;
		startFraction = startTrack / ((float) max);
		applyTheme();
	}


	/**
	 * With no thumb this returns the left padding. Otherwise it adds the thumb bounds' left edge
	 * and half the intrinsic width, then subtracts the thumb offset. For example, padding 10,
	 * offset 0, left 40 and width 20 give 60.
	 */
	public float getTrumbCenterX() {
		if (thumb == null) return getPaddingLeft();
		return getPaddingLeft() - getThumbOffset() + thumb.getBounds().left + thumb.getIntrinsicWidth() / 2;
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.thumb = thumb;
	}

	/**
	 * Theme 0 uses the attribute colors, theme 2 uses white with a two-color progress, and any
	 * other value uses the selected-text color over a light gray background. The thumb offset is
	 * reset to 0 only for themes 0 and 2.
	 */
	public void applyTheme() {
		Drawable bgDrawable, progressDrawable;
		Drawable drawable;
		Log.e("msc", "mSbTheme = " + theme);
		if (theme == 0) {
			this.setThumb(new CustomThumbDrawable(thumbColor, thumbInnerColor, thumbRingColor));
			this.setThumbOffset(0);
			bgDrawable = new CenterSeekbarBgDrawable(backgroundColor);
			progressDrawable = new CenterSeekbarProgressDrawable(startFraction, progressColor);
		} else if (theme == 2) {
			this.setThumb(new CustomThumbDrawable(Color.WHITE, Color.WHITE));
			this.setThumbOffset(0);
			bgDrawable = new CenterSeekbarBgDrawable(Color.WHITE);
			progressDrawable = new CenterSeekbarProgressDrawable(startFraction, AppContext.getColor2(R.color.color_3d00ff), AppContext.getColor2(R.color.color_00dbff));
		} else {
			drawable = new CustomThumbDrawable(AppContext.getColor2(R.color.maincollage_text_selected), AppContext.getColor2(R.color.maincollage_text_selected));
			this.setThumb(drawable);
			bgDrawable = new CenterSeekbarBgDrawable(0xffe0e0e0);
			progressDrawable = new CenterSeekbarProgressDrawable(startFraction, AppContext.getColor2(R.color.maincollage_text_selected));
		}
		// The background is layer 0 so the progress layer draws on top of it.
		Drawable[] drawables = new Drawable[2];
		drawables[0] = bgDrawable;
		drawables[1] = progressDrawable;
		Drawable progressDrawableNew = new LayerDrawable(drawables);
		this.setProgressDrawable(progressDrawableNew);
		int progress = this.getProgress();
		// Changing the progress back and forth forces the new progress drawable to refresh
		this.setProgress(progress != 0 ? progress - 1 : 1);
		// Restores the original progress once the temporary change has been applied.
		this.setProgress(progress);
		try {
			this.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
