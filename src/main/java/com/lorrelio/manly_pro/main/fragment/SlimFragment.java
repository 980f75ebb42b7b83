/*
 * Offers three brush tools, reshape, refine and restore, as icon-plus-label buttons. A click calls
 * the matching BrushActions method on the host activity and moves the highlight from
 * previousButton to the clicked button. Reshape is highlighted when clicks are bound. After every
 * click previousButton refers to the highlighted button, so one tool stays marked.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.BrushActions;

/**
 * 变瘦-fragment
 */
public class SlimFragment extends BaseFragment implements View.OnClickListener {

    /**
     * selectedButton holds the button of the latest click; previousButton holds the one
     * highlighted before it and is replaced by selectedButton after each click.
     */
    private LinearLayout reshapeButton, refineButton, restoreButton, selectedButton, previousButton;
    private BrushActions callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BrushActions) {
            callback = (BrushActions) context;
        }
    }

    @Override
    protected void initView(View view) {
        reshapeButton = (LinearLayout) findView(view, R.id.slim_reshape);
        refineButton = (LinearLayout) findView(view, R.id.slim_refine);
        restoreButton = (LinearLayout) findView(view, R.id.slim_restore);
        bindClicks();
    }

    private void bindClicks() {
        reshapeButton.setOnClickListener(this);
        refineButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        // The starting highlight is applied here, after the listeners are set, so reshape begins
        // selected and previousButton points at it.
        reshapeButton.getChildAt(0).setSelected(true);
        ((TextView) reshapeButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        previousButton = reshapeButton;
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_slim);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.slim_refine:
                // Refine maps to onRefineClick, reshape to onReshapeClick, and restore to onRestoreClick.
                callback.onRefineClick();
                selectedButton = refineButton;
                break;

            case R.id.slim_reshape:
                callback.onReshapeClick();
                selectedButton = reshapeButton;
                break;

            case R.id.slim_restore:
                callback.onRestoreClick();
                selectedButton = restoreButton;
                break;
        }
        if (selectedButton != null) {
            selectedButton.getChildAt(0).setSelected(true);
            ((TextView) selectedButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        }
        // Example: reshape highlighted, refine tapped, so refine lights up, reshape's icon is
        // deselected and its label set black, and previousButton becomes refine. Tapping refine
        // again skips this branch because the two are equal.
        if (previousButton != null && previousButton != selectedButton) {
            previousButton.getChildAt(0).setSelected(false);
            ((TextView) previousButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
            previousButton = selectedButton;
        } else {
            previousButton = selectedButton;
        }
    }
}
