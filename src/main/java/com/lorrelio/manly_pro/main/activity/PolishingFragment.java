/*
 * Presents the polishing panel with a color button and an eraser button, and forwards taps to the
 * host activity as PolishingListener calls. initView marks the color button as active. onClick
 * moves the highlight, a selected icon plus blue text, from the previously active button to the
 * tapped one, and previousButton remembers which button is lit.
 */
package com.lorrelio.manly_pro.main.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;

public class PolishingFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout colorButton;

    private LinearLayout eraserButton;

    private PolishingListener listener;

    private LinearLayout selectedButton;

    private LinearLayout previousButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PolishingListener) {
            // When the host does not implement PolishingListener, listener stays null.
            this.listener = (PolishingListener) context;
        }
    }

    @Override
    protected void initView(View view) {
        this.colorButton = (LinearLayout) view.findViewById(R.id.polishing_color);
        this.eraserButton = (LinearLayout) view.findViewById(R.id.polishing_eraser);
        bindClickListeners();

        // Mark the color button as selected on fragment-load
        ((ImageView)colorButton.getChildAt(0)).setImageResource(R.drawable.xml_polishing_color);
        // Child 0 of each button is its icon and child 1 its label text; onClick indexes the
        // children the same way.
        colorButton.getChildAt(0).setSelected(true);
        ((TextView)colorButton.getChildAt(1)).setText(getResources().getString(R.string.polishing_color));
        ((TextView)colorButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        // Records the color button as lit so that the first tap on eraser can clear it.
        previousButton = colorButton;

    }

    private void bindClickListeners() {
        this.colorButton.setOnClickListener(this);
        this.eraserButton.setOnClickListener(this);
    }

    @Override
    public void prepare() {
        // initView finds polishing_color and polishing_eraser in this layout.
        setLayoutId(R.layout.fragment_polishing);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.polishing_color:
                this.listener.onColorSelected();
                selectedButton = colorButton;
                break;
            case R.id.polishing_eraser:
                this.listener.onEraserSelected();
                selectedButton = eraserButton;
                break;
        }

        if(selectedButton != null) {
            selectedButton.getChildAt(0).setSelected(true);
            ((TextView)selectedButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        }

        // Example: with color lit, tapping eraser selects eraser, turns color's icon off and its
        // text black, then records eraser. Tapping the lit button again only reapplies its
        // highlight.
        if(previousButton != null && previousButton != selectedButton) {
            previousButton.getChildAt(0).setSelected(false);
            ((TextView)previousButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
            previousButton = selectedButton;
        } else {
            previousButton = selectedButton;
        }

    }
}
