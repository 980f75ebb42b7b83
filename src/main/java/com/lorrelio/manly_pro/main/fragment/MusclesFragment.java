/*
 * Shows a muscle seek bar ranging 0..200 and centred at 100, and reports user drags to the host
 * activity's OpacityListener through onMuscleStrengthChanged as a value from -1 to 1. resetMuscles
 * recentres the bar when the fragment is attached; SeekBar reports that change with fromUser
 * false, so the listener is not called.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.OpacityListener;
import com.lorrelio.manly_pro.weight.track_seek_bar.TrackSeekBar;

/**
 * 肌肉-fragment
 */
public class MusclesFragment extends BaseFragment {

    private TrackSeekBar musclesSeekBar;
    private OpacityListener musclesListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OpacityListener) {
            // The progress handler uses this field directly, so the host activity is expected to
            // implement OpacityListener.
            musclesListener = (OpacityListener) context;
        }
    }

    public void resetMuscles() {
        // Skipped when the fragment is not attached to an activity.
        if (isAdded()) {
            musclesSeekBar.setProgress(musclesSeekBar.getMax() / 2);
        }
    }

    @Override
    protected void initView(View view) {
        musclesSeekBar = (TrackSeekBar) findView(view, R.id.muscles_seek_bar);
        musclesSeekBar.setMax(200);
        musclesSeekBar.setStartTrack(musclesSeekBar.getMax() / 2);
        musclesSeekBar.setProgress(musclesSeekBar.getMax() / 2);
        bindSeekBarListener();
    }


    private void bindSeekBarListener() {
        musclesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: progress 40 gives p = 0.2 and 2 * 0.2 - 1 = -0.6, while the
                    // midpoint 100 gives 0.
                    float p = (float) progress / seekBar.getMax();
                    musclesListener.onMuscleStrengthChanged(2 * p - 1);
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
        setLayoutId(R.layout.fragment_muscles);
    }
}
