/*
 * Shows save, edit and cancel buttons for a picked photo and sends each tap to the host activity
 * through PhotoPickedListener. It also picks its own background from the listener's ratio when the
 * view is created.
 */
package com.lorrelio.manly_pro.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

public class PhotoPickedFragment extends BaseFragment {


    /**
     * Set only when the host activity implements PhotoPickedListener, and cleared in onDetach.
     * While it is null, taps do nothing and the background stays transparent.
     */
    private PhotoPickedListener listener;
    private View saveButton;
    private View editButton;
    private View cancelButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoPickedListener){
            listener = (PhotoPickedListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference means a tap that arrives after detach does not reach the old
        // activity.
        listener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photopicked, container, false);
        saveButton = view.findViewById(R.id.thesave_btn);
        editButton = view.findViewById(R.id.theeditor_btn);
        cancelButton = view.findViewById(R.id.thecan_btn);


        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener!=null){
                    listener.onCancel();
                }
            }
        });
        saveButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener!=null){
                    listener.onSave();
                }
            }
        });
        editButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener!=null){
                    listener.onEdit();
                }
            }
        });


        // Logs the ratio that the background choice below depends on.
        if (listener!=null){
            Log.e("msc","mPickedListener.theme() = " + listener.getRatio());
        }
        // The ratio is read once, in onCreateView, so a later change in the listener's ratio does
        // not repaint an existing view.
        if (listener!=null){
            // This is an exact float comparison: only a ratio equal to 1.7777778F leaves the
            // background transparent (alpha 0 in 0x00FFFFFF), and any other value, however close,
            // paints it black.
            if (listener.getRatio()!= 1.7777778F){
                view.setBackgroundColor(Color.BLACK);
            }else {
                view.setBackgroundColor(0x00FFFFFF);
            }
        }else {
            view.setBackgroundColor(0x00FFFFFF);
        }
        return view;
    }

    @Override
    protected void initView(View root) {

    }

    @Override
    public void prepare() {

    }

    public interface PhotoPickedListener {
        float getRatio();
        void onSave();
        void onEdit();
        void onCancel();
    }
}
