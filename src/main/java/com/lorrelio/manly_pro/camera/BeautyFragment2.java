/*
 * Shows one slider that edits a beauty level held by the host Activity through BeautyCallback. The
 * callback is taken from the Context in onAttach and cleared in onDetach. onCreateView seeds the
 * slider from getLevel, sends each later slider change back through setLevel, and picks a
 * transparent or dark background from getRatio.
 */
package com.lorrelio.manly_pro.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.weight.track_seek_bar.PopSeekBar;

public class BeautyFragment2 extends BaseFragment {

    private PopSeekBar seekBar;
    private BeautyCallback callback;

    @Override
    protected void initView(View rootView) {

    }

    @Override
    public void prepare() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement BeautyCallback leave callback null, so the slider keeps its
        // layout default and its changes are dropped.
        if (context instanceof BeautyCallback) {
            callback = (BeautyCallback) context;
        }
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_beauty, container, false);
        seekBar = findView(rootView, R.id.seekbar);
        if (callback != null) {
            // The level is a fraction of the slider range, so with max 100 and level 0.35 the
            // thumb lands at 35. This runs before the listener is attached, so seeding the slider
            // does not echo back into setLevel.
            seekBar.setProgress((int) (seekBar.getMax() * callback.getLevel()));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (callback != null) {
                    // The float cast avoids integer division: progress 35 of 100 gives 0.35 rather
                    // than 0.
                    callback.setLevel((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Only a ratio exactly equal to 16/9, or a missing callback, takes the dark-theme branch.
        if (callback != null && callback.getRatio() != 16.0f / 9.0f) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            PotoCameraActivity.uiThemeDark(rootView);
        }

        return rootView;
    }

    public interface BeautyCallback {
        float getLevel();
        float getRatio();
        void setLevel(float level);
    }
}
