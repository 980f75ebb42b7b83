/*
 * Shows back and trial buttons, each behind a SingleClickListener, and forwards their clicks to a
 * PreviewGuideCallback that is looked up on attach and dropped on detach.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

/**
 * 预览引导-fragment
 */
public class PreviewGuideFragment extends BaseFragment {
    private View backButton, trialButton;
    private PreviewGuideCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both checks run in turn, so when the parent fragment and the context both implement the
        // callback, the parent fragment wins.
        if (getContext() instanceof PreviewGuideCallback) callback = (PreviewGuideCallback) getContext();
        if (getParentFragment() instanceof PreviewGuideCallback)
            callback = (PreviewGuideCallback) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to its host once detached.
        callback = null;
    }

    @Override
    protected void initView(View view) {
        backButton = findView(view, R.id.btn_back_preview);
        trialButton = findView(view, R.id.btn_trial);
        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View view) {
                callback.onBackPreview();
            }
        });
        trialButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View view) {
                callback.onTrialClicked();
            }
        });
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_preview_guider);
    }

    /**
     * onBackPreview receives back-button clicks and onTrialClicked receives trial-button clicks.
     */
    public interface PreviewGuideCallback {
        void onBackPreview();

        void onTrialClicked();
    }
}
