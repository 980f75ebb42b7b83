/*
 * Shows a height seek bar ranging 0..200 that starts at its midpoint, and reports each user drag
 * to the host activity's SizeListener as a value from -1 to 1. resetHeight moves the bar back to
 * the midpoint, but SeekBar reports that change with fromUser false, so it is not forwarded.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.SizeListener;
import com.lorrelio.manly_pro.weight.track_seek_bar.TrackSeekBar;

/**
 * 身高-fragment
 */
public class HeightFragment extends BaseFragment {

    private TrackSeekBar heightSeekBar;
    private SizeListener heightListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SizeListener) {
            // The drag handler calls this field without a check, so the host activity is expected
            // to implement SizeListener.
            heightListener = (SizeListener) context;
        }
    }

    @Override
    protected void initView(View view) {
        heightSeekBar = (TrackSeekBar) findView(view, R.id.height_seek_bar);
        heightSeekBar.setMax(200);
        // Track start and initial progress both use max / 2, read after setMax, so both equal 100.
        heightSeekBar.setStartTrack(heightSeekBar.getMax() / 2);
        heightSeekBar.setProgress(heightSeekBar.getMax() / 2);
        bindSeekBarListener();
    }

    public void resetHeight() {
        if (isAdded()) {
            heightSeekBar.setProgress(heightSeekBar.getMax() / 2);
        }
    }

    private void bindSeekBarListener() {
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Linear map onto -1..1: progress 0 gives -1, 100 gives 0 and 200 gives 1;
                    // e.g. 150 gives p = 0.75 and 2 * 0.75 - 1 = 0.5.
                    float p = (float) progress / seekBar.getMax();
                    heightListener.onHeightChanged(2 * p - 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_height);
    }
}
