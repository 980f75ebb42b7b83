/*
 * Replaces a seek bar's thumb and track with the custom drawables in this package, and lets the
 * filled part of the track start at a configurable position instead of the left end. The
 * constructors read colors, a theme number and the start position from XML attributes. They then
 * call applyTheme, which builds a new thumb and a background plus progress LayerDrawable for the
 * theme. The start is kept as a position and as a fraction of max, and the fraction is fixed into
 * the progress drawable at build time. For that reason setStartTrack, and setMax when a start is
 * set, rebuild the drawables.
 */
package com.lorrelio.manly.weight.track_seek_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;

import com.lorrelio.base.util.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.DensityUtil;

public class TrackSeekBar extends AppCompatSeekBar {

    /**
     * Shared by both track drawables as the gap at each end of the line and as half their
     * intrinsic height.
     */
    public static final int trackInset = DensityUtil.dp2px(3.0F);
    private final int defaultBackgroundColor = Color.parseColor("#26000000");
    private final int defaultProgressColor = Color.parseColor("#198cff");

    private final int defaultThumbColor = Color.parseColor("#ffffff");
    private final int defaultShadowColor = Color.parseColor("#198cff");
    private final int defaultBorderColor = Color.parseColor("#198cff");


    /**
     * Copy of the seek bar's max, used as the divisor for trackStartFraction.
     */
    private int max;
    private int trackStart;
    private float trackStartFraction;

    private int progressColor;
    private int backgroundColor;

    private int thumbFillColor;
    private int thumbBorderColor;
    private int thumbShadowColor;

    private int theme;

    private Drawable thumbDrawable;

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

    private void readAttributes(Context context, AttributeSet attributeSet) {
        // Attributes are read by index into R.styleable.TrackSeekBar: 0 background, 1 progress
        // color, 2 theme, 3 shadow, 4 thumb fill, 5 border, 6 track start; these indices must
        // follow the styleable's order.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.TrackSeekBar);
        try {
            max = getMax();
            trackStart = attributes.getInt(6, 0);
            // Example: start 30 with max 100 gives 0.3.
            trackStartFraction = (float) trackStart / max;
            theme = attributes.getInt(2, 0);
            progressColor = attributes.getColor(1, defaultProgressColor); // 默认, 选中的进度条颜色
            backgroundColor = attributes.getColor(0, defaultBackgroundColor);
            thumbFillColor = attributes.getColor(4, defaultThumbColor);// 默认滑块颜色
            thumbBorderColor = attributes.getColor(5, defaultBorderColor);
            thumbShadowColor = attributes.getColor(3, defaultShadowColor);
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
        // Recomputes the fraction against the new max, so start 30 keeps position 30 and moves
        // from 0.3 to 0.15 when max goes from 100 to 200.
        if (trackStart != 0) {
            setStartTrack(trackStart);
        }
    }

    public void setStartTrack(int startTrack) {
        trackStart = startTrack;
        trackStartFraction = (float) trackStart / max;
        applyTheme();
    }

    /**
     * Example: left padding 10, thumb offset 0, thumb bounds left 90 and intrinsic width 32 give
     * 10 + 90 + 16 = 116.
     */
    public float getTrumbCenterX() {
        return thumbDrawable == null ? getPaddingLeft() :
                getPaddingLeft() - getThumbOffset() + thumbDrawable.getBounds().left + thumbDrawable.getIntrinsicWidth() / 2;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }

    /**
     * Builds a new thumb and new track drawables on every call; called from each constructor,
     * from setStartTrack and from setMax.
     */
    public void applyTheme() {
        int progress;
        Drawable layerList;
        Drawable background, progressDrawable;
        Log.e("msc", "mSbTheme = " + theme);
        // Theme 0 takes every color from the attributes; theme 2 and all other values use the
        // selected-text color resource with fixed track colors.
        if (theme == 0) {
        	setThumb(new CustomThumbDrawable(thumbFillColor, thumbBorderColor, thumbShadowColor));
            setThumbOffset(0);

            background = new CenterSeekbarBgDrawable(backgroundColor);
            progressDrawable = new CenterSeekbarProgressDrawable(trackStartFraction, progressColor);
        }
        else if (theme == 2) {
            // -1 is the int 0xFFFFFFFF, used here as the thumb outline color and the track
            // background color.
            setThumb(new CustomThumbDrawable(getContext().getResources().getColor(R.color.seek_bar_text_selected), -1));
            background = new CenterSeekbarBgDrawable(-1);
            progressDrawable = new CenterSeekbarProgressDrawable(trackStartFraction, getContext().getResources().getColor(R.color.seek_bar_text_selected));
        }
        else {
            setThumb(new CustomThumbDrawable(ViewInflater.getColor(R.color.seek_bar_text_selected), getContext().getResources().getColor(R.color.seek_bar_text_selected)));
            background = new CenterSeekbarBgDrawable(0xffe0e0e0);
            progressDrawable = new CenterSeekbarProgressDrawable(trackStartFraction, getContext().getResources().getColor(R.color.seek_bar_text_selected));
        }
        // Layer order puts the background under the progress line.
        layerList = new LayerDrawable(new Drawable[]{background, progressDrawable});
        setProgressDrawable(layerList);

        // Change the progress and restore it so the new drawable is laid out
        progress = getProgress();
        if (progress != 0) {
            // progress - 1 stays in range for any nonzero progress and differs from it, so the
            // restore below is a real change.
            setProgress(progress - 1);
        } else {
            setProgress(1);
        }
        setProgress(progress);
        try {
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
