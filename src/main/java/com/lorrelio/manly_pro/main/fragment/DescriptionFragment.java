/*
 * Shows one text string whose resource id comes from the fragment's "stringId" argument.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;

public class DescriptionFragment extends BaseFragment {

    private TextView descriptionView;
    @Override
    public void initView(View root) {
        descriptionView = findView(root, R.id.description);
        setDescriptionId(getArguments().getInt("stringId"));
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_description);
    }

    /**
     * Does nothing before initView has found the view, and the id is not stored, so only the call
     * from initView sets the text in that case.
     */
    public void setDescriptionId(int stringId) {
       if (descriptionView != null) {
           descriptionView.setText(stringId);
        }
    }
}
