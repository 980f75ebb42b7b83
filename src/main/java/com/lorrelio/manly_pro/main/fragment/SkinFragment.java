/*
 * Offers two skin tools, colour and eraser. A click calls the matching TransformActions method on
 * the host activity and moves the highlight to the clicked button. Highlighting marks child 0 (the
 * icon) selected and recolours child 1 (the label TextView). previousButton tracks the button
 * currently highlighted, so the next click can clear it.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.TransformActions;

public class SkinFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Each button is a LinearLayout whose child 0 is the selectable icon and child 1 a TextView;
     * the highlight code casts by these positions.
     */
    private LinearLayout colorButton, eraserButton, selectedButton, previousButton;

    private TransformActions callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransformActions) {
            callback = (TransformActions) context;
        }
    }

    @Override
    protected void initView(View view) {
        colorButton = (LinearLayout) view.findViewById(R.id.skin_color);
        eraserButton = (LinearLayout) view.findViewById(R.id.skin_eraser);
        bindClicks();
        // Colour starts highlighted, and previousButton points at it so the first eraser click
        // un-highlights it.
        colorButton.getChildAt(0).setSelected(true);
        ((TextView) colorButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        previousButton = colorButton;
    }

    private void bindClicks() {
        colorButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_skin);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skin_color:
                // Colour maps to onSkinPaintClick and eraser maps to onSkinEraseClick.
                callback.onSkinPaintClick();
                selectedButton = colorButton;
                break;

            case R.id.skin_eraser:
                callback.onSkinEraseClick();
                selectedButton = eraserButton;
                break;
        }
        if (selectedButton != null) {
            selectedButton.getChildAt(0).setSelected(true);
            ((TextView) selectedButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        }
        // Trace: colour highlighted, eraser clicked, so eraser lights up, colour's label turns
        // black and previousButton becomes eraser. A second eraser click finds previous equal to
        // selected and clears nothing.
        if (previousButton != null && previousButton != selectedButton) {
            previousButton.getChildAt(0).setSelected(false);
            ((TextView) previousButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
            previousButton = selectedButton;
        } else {
            previousButton = selectedButton;
        }
    }
}
