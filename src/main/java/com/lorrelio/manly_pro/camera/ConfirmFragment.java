/*
 * Shows a confirm and cancel bar that sends each tap to the host activity through ConfirmListener.
 * It also picks its own background from the listener's ratio when the view is created.
 */
package com.lorrelio.manly_pro.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

public class ConfirmFragment extends BaseFragment {

    private View confirmButton;
    private View cancelButton;
    /**
     * Set only when the host activity implements ConfirmListener, and cleared in onDetach. While
     * it is null, taps do nothing and the background stays transparent.
     */
    private ConfirmListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConfirmListener){
            listener = (ConfirmListener) context;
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
        View view = inflater.inflate(R.layout.fragment_confirm, container, false);
        confirmButton = view.findViewById(R.id.confirm);
        cancelButton = view.findViewById(R.id.cancle);

        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // The ratio is read once, in onCreateView, so a later change in the listener's ratio does
        // not repaint an existing view.
        if (listener!=null){
            // This is an exact float comparison: only a ratio equal to 1.7777778F gets the
            // transparent background (alpha 0 in 0x00FFFFFF), and any other value, however close,
            // gets black.
            if (listener.getRatio()!=1.7777778F){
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

    public interface ConfirmListener{
        void onConfirm();
        void onCancel();
        float getRatio();
    }
}
