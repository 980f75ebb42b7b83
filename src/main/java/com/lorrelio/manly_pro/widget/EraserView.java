/*
 * Builds in code a vertical layout: a row of two icons above a centred label. Tapping either icon
 * marks it selected and the other not, then tells the listener. setContent fills the icons and the
 * label, and reset deselects both. The listener may be set at any time, because each click checks
 * it for null.
 */
package com.lorrelio.manly_pro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

/**
 * A tool with an eraser: the tool icon (onAddClick) and the eraser icon (child eraser_delete,
 * onDeleteClick) side by side over a label. The chosen one shows selected; reset clears both.
 */
public class EraserView extends LinearLayout {

    public interface EraserClickListener {
        void onDeleteClick();

        void onAddClick();
    }

    private ImageView addView;
    private ImageView deleteView;
    private TextView labelView;
    private EraserClickListener listener;

    public EraserView(Context context) {
        super(context);
        init(context);
    }

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EraserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LinearLayout icons = new LinearLayout(context);
        icons.setOrientation(HORIZONTAL);
        addView = new ImageView(context);
        deleteView = new ImageView(context);
        // The id lets findViewById on this layout reach the eraser icon.
        deleteView.setId(R.id.eraser_delete);
        icons.addView(addView);
        icons.addView(deleteView);
        // This addView is the ViewGroup method, not the field of the same name; a call with a view
        // argument resolves to the method.
        addView(icons);
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView);
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two icons act as a pair: selecting one always clears the other, so at most
                // one shows as selected.
                addView.setSelected(true);
                deleteView.setSelected(false);
                if (listener != null) {
                    listener.onAddClick();
                }
            }
        });
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteView.setSelected(true);
                addView.setSelected(false);
                if (listener != null) {
                    listener.onDeleteClick();
                }
            }
        });
    }

    /**
     * Takes resource ids for the two icons and the label text. Until it is called, both icons and
     * the label are empty.
     */
    public void setContent(int iconRes, int eraserIconRes, String label) {
        addView.setImageResource(iconRes);
        deleteView.setImageResource(eraserIconRes);
        labelView.setText(label);
    }

    public void setOnEraserClickListener(EraserClickListener listener) {
        this.listener = listener;
    }

    public void reset() {
        addView.setSelected(false);
        deleteView.setSelected(false);
    }
}
