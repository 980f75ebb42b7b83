/*
 * A seek bar whose fill can start from any point on the track. Its look comes from a theme number
 * and colours read from layout attributes. applyTheme builds a thumb and a two-layer progress
 * drawable, a background line plus a fill from the start fraction to the current level, and must
 * run again whenever the start changes because the fill drawable keeps its start fixed.
 * thumbRadius is the inset the drawables leave at each end of the track. getTrumbCenterX reports
 * the thumb's horizontal centre for a label placed above it.
 */
package com.lorrelio.manly_pro.weight.track_seek_bar;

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

public class TrackSeekBar extends AppCompatSeekBar {
    /**
     * Mirrors the seek bar's max for computing the start fraction; setMax keeps it in step.
     */
    private int max;
    private int startTrack;
    /**
     * startTrack divided by max. For example, 25 of 100 gives 0.25.
     */
    private float startFraction;
    private Drawable thumbDrawable;

    // 进度条两端各保留的缩进半径
    public static final int thumbRadius = DensityUtils.dpToPx(3);


    private final int progressDefaultColor = Color.parseColor("#198cff");
    private final int bgDefaultColor = Color.parseColor("#26000000");
    private final int thumbDefaultColor = Color.WHITE;
    private final int thumbStrokeDefaultColor = Color.parseColor("#198cff");
    private final int thumbAccentDefaultColor = Color.parseColor("#198cff");

    private int theme;

    private int progressColor;
    private int bgColor;
    private int thumbFillColor;
    private int thumbStrokeColor;
    private int thumbAccentColor;


    /**
     * No attributes are given here, so theme is 0 and every colour takes its default.
     */
    public TrackSeekBar(Context context) {
        super(context);
        readAttributes(context, null);
        applyTheme();

    }

    public TrackSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        applyTheme();
    }

    public TrackSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        applyTheme();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrackSeekBar);
        try {
            // The max is whatever the superclass holds at this point; a later setStartTrack
            // recomputes the fraction against the current max.
            max = getMax();
            startTrack = ta.getInt(R.styleable.TrackSeekBar_tsb_g_start_track, 0);
            startFraction = (float) startTrack / max;
            theme = ta.getInt(R.styleable.TrackSeekBar_tsb_c_theme, 0);
            progressColor = ta.getColor(R.styleable.TrackSeekBar_tsb_b_progress_color, progressDefaultColor);
            bgColor = ta.getColor(R.styleable.TrackSeekBar_tsb_a_bg_color, bgDefaultColor);
            thumbFillColor = ta.getColor(R.styleable.TrackSeekBar_tsb_e_thumb_fill_color, thumbDefaultColor);
            thumbStrokeColor = ta.getColor(R.styleable.TrackSeekBar_tsb_f_thumb_stroke_color, thumbStrokeDefaultColor);
            thumbAccentColor = ta.getColor(R.styleable.TrackSeekBar_tsb_d_thumb_accent_color, thumbAccentDefaultColor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            ta.recycle();
        }
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        this.max = max;
    }

    public void setStartTrack(int startTrack) {
        this.startTrack = startTrack;
        // Recomputes the fraction, then applyTheme rebuilds the drawables, since the fill drawable
        // keeps the start fraction it was built with.
        startFraction = (float) this.startTrack / max;
        applyTheme();
    }

    public float getTrumbCenterX() {
        // Without a thumb this is the left padding. Otherwise it is the padding minus the thumb
        // offset, plus the thumb's left bound, plus half its intrinsic width. For example, padding
        // 10, offset 0, left bound 40 and width 14 give 57 px.
        return thumbDrawable == null ? getPaddingLeft() :
                getPaddingLeft() - getThumbOffset()
                        + thumbDrawable.getBounds().left
                        + thumbDrawable.getIntrinsicWidth()/2;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // Kept so getTrumbCenterX can read the thumb's bounds.
        thumbDrawable = thumb;
    }

    public void applyTheme() {
        Drawable drawables[] = new Drawable[2];
        Log.e("msc","mSbTheme = "+theme);
        // Theme 0 uses the attribute colours. Theme 2 uses white for the thumb and track with a
        // gradient fill from resource colours. Any other value uses resource colours with a fixed
        // track colour. Only themes 0 and 2 reset the thumb offset.
        if (theme == 0) {
            setThumb(new CustomThumbDrawable(thumbFillColor, thumbStrokeColor, thumbAccentColor));
            setThumbOffset(0);
            drawables[0] = new CenterSeekbarBgDrawable(bgColor);
            drawables[1] = new CenterSeekbarProgressDrawable(startFraction, progressColor);

        } else if (theme == 2) {
            setThumb(new CustomThumbDrawable(Color.WHITE, Color.WHITE));
            setThumbOffset(0);
            drawables[0] = new CenterSeekbarBgDrawable(Color.WHITE);
            drawables[1] = new CenterSeekbarProgressDrawable(startFraction, AppContext.getColor2(R.color.color_3d00ff), AppContext.getColor2(R.color.color_00dbff));
        } else {
            setThumb(new CustomThumbDrawable(AppContext.getColor2(R.color.maincollage_text_selected), AppContext.getColor2(R.color.maincollage_text_selected)));
            drawables[0] = new CenterSeekbarBgDrawable(0xffe0e0e0);
            drawables[1] = new CenterSeekbarProgressDrawable(startFraction, AppContext.getColor2(R.color.maincollage_text_selected));
        }
        // The fill is layer 1, drawn over the background at layer 0.
        setProgressDrawable(new LayerDrawable(drawables));
        int progress = getProgress();
        // Setting the same progress again has no effect, so progress moves to a different value
        // and back to push the current level into the new drawable. For example, progress 0 goes
        // to 1 then 0, and progress 40 goes to 39 then 40.
        setProgress(progress == 0 ? 1 : progress - 1);
        setProgress(progress);
        try {
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
