/*
 * Shows a bottom bar with cancel, confirm and help controls plus a title, and passes each tap to
 * the host's ItemActions. setTitle and setHelpVisible store their value and apply it only when the
 * view already exists. initView applies any stored values when it runs. setConfirmEnabled uses
 * confirmView directly, so it needs initView to have run first.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.ItemActions;

public class BottomButtonFragment extends BaseFragment {
    private View cancelView;
    private View confirmView;
    private View helpLayout;
    private TextView titleView;

    private ItemActions listener;

    /**
     * Title kept so that a setTitle call made before initView still shows; while it is null the
     * layout's own text stays.
     */
    private String titleText;
    private ImageView helpIcon;
    /**
     * True by default, so the help icon shows unless setHelpVisible(false) is called.
     */
    private boolean helpVisible = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemActions) {
            listener = (ItemActions) context;
        }
    }

    @Override
    public void initView(View root) {
        cancelView = root.findViewById(R.id.cancel);
        confirmView = root.findViewById(R.id.confirm);
        helpLayout = root.findViewById(R.id.layout_help);
        helpIcon = (ImageView) root.findViewById(R.id.bottom_button_help);

        titleView = (TextView) root.findViewById(R.id.bottom_button_title);
        if (titleText != null) {
            titleView.setText(titleText);
        }

        bindClicks();
        // When ManlyApplication.isDebugMode() returns true, both buttons get a blue background.
        if (ManlyApplication.isDebugMode()) {
            cancelView.setBackgroundColor(getResources().getColor(R.color.color_0089ff));
            confirmView.setBackgroundColor(getResources().getColor(R.color.color_0089ff));
        }

        if (helpIcon != null) {
            helpIcon.setVisibility(helpVisible? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_bottom_button);
    }

    private void bindClicks() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelClick();
                 }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirmClick();
            }
        });
        // The click target is the help layout rather than the icon, so hiding helpIcon does not
        // remove this listener.
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHelpClick();
            }
        });
    }

    public void setTitle(String titleText) {
        this.titleText = titleText;
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    public String getTitle() {
        return titleText;
    }

    /**
     * A disabled confirm button is dimmed to 30% opacity and stops taking clicks; enabling it
     * restores full opacity.
     */
    public void setConfirmEnabled(boolean enable) {
        if (enable) {
            confirmView.setAlpha(1.0f);
        } else {
            confirmView.setAlpha(0.3f);
        }
        confirmView.setClickable(enable);
    }

    public void setHelpVisible(boolean visible) {
        this.helpVisible = visible;
        if (helpIcon != null) {
            helpIcon.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }
}
