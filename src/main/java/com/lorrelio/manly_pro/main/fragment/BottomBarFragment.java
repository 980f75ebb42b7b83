/*
 * Shows four bottom tabs (body, face, filter, editor) and keeps one tab icon selected. initView
 * picks the start tab from the fragment arguments. Each click tells the host's SelectionActions
 * which tab was chosen, stores that tab's number in currentTab, then sets the selected state of
 * all four icons from the number. getTab lets other code read the current tab.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.SelectionActions;

public class BottomBarFragment extends BaseFragment implements View.OnClickListener {

    private ImageView bodyIcon;
    private ImageView faceIcon;
    private ImageView filterIcon;
    private ImageView editorIcon;
    /**
     * Tab number: 1 body, 2 face, 3 filter, 4 editor; initView and onClick keep it in step with
     * the selected icon.
     */
    private int currentTab = 1;

    private SelectionActions listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectionActions) {
            listener = (SelectionActions) context;
        }

    }


    @Override
    public void initView(View root) {
        bodyIcon = findView(root, R.id.bottom_bar_body);
        faceIcon = findView(root, R.id.bottom_bar_face);
        filterIcon = findView(root, R.id.bottom_bar_filter);
        editorIcon = findView(root, R.id.bottom_bar_editor);
        bindClicks();
        // start type 8855 opens on the face tab
        if (getArguments() != null && getArguments().getInt("start_type") == 8855) {
            currentTab = 2;
            faceIcon.setSelected(true);
        } else {
            // Without arguments, or with any other start type, the bar opens on the body tab.
            currentTab = 1;
            bodyIcon.setSelected(true);
        }
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_bottom_bar);
    }

    private void bindClicks() {
        bodyIcon.setOnClickListener(this);
        faceIcon.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
        editorIcon.setOnClickListener(this);
    }

    public int getTab() {
        return currentTab;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_bar_body:
                listener.onBodyTabClick();
                currentTab = 1;
                break;
            case R.id.bottom_bar_face:
                listener.onFaceTabClick();
                currentTab = 2;
                break;
            case R.id.bottom_bar_filter:
                listener.onFilterTabClick();
                currentTab = 3;
                break;
            case R.id.bottom_bar_editor:
                listener.onEditorTabClick();
                currentTab = 4;
                break;
        }
        // An icon is selected only when its number matches currentTab, which also clears the
        // previous tab. Example: a filter tap sets currentTab to 3, selects filterIcon and
        // deselects the other three.
        if (currentTab == 1) {
            bodyIcon.setSelected(true);
        } else {
            bodyIcon.setSelected(false);
        }

        if (currentTab == 2) {
            faceIcon.setSelected(true);
        } else {
            faceIcon.setSelected(false);
        }

        if (currentTab == 3) {
            filterIcon.setSelected(true);
        } else {
            filterIcon.setSelected(false);
        }

        if (currentTab == 4) {
            editorIcon.setSelected(true);
        } else {
            editorIcon.setSelected(false);
        }

    }
}
