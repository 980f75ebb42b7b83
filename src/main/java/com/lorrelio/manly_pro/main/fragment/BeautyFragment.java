/*
 * Shows a beauty tool panel with one auto option and an eraser control, and tracks which of them
 * is highlighted. initView finds the views, sets the auto icon from the current TYPE, wires the
 * listeners and opens with auto highlighted. An auto click and setType both highlight auto again
 * and reset the eraser, while the eraser's delete and add clicks clear the auto highlight. The
 * host activity is told of each change when it implements BeautyCallback. setType may be called
 * before the view exists, because updateIcon and the reselect step check isAdded and the views
 * first.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.widget.EraserView;

public class BeautyFragment extends BaseFragment {
    /**
     * Chooses which face icon the auto option shows; in this class the type changes only that
     * icon.
     */
    public enum TYPE {
        TEETH,
        SMOOTH,
        POUCH
    }

    private LinearLayout autoView;
    /**
     * Equals autoView while auto is highlighted and is null after an eraser button was pressed;
     * the auto click handler reads it to ignore repeat clicks.
     */
    private LinearLayout selectedView;
    private EraserView eraserView;

    /**
     * Null when the host activity does not implement BeautyCallback, so every call through it is
     * guarded.
     */
    private BeautyCallback callback;
    /**
     * Defaults to SMOOTH, so a panel shown before any setType call gets the smooth icon.
     */
    private TYPE type = TYPE.SMOOTH;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BeautyCallback) {
            callback = (BeautyCallback) context;
        }
    }

    @Override
    protected void initView(View root) {
        autoView = findView(root, R.id.beauty_auto);
        // updateIcon has to run after autoView is found, because it does nothing while autoView is
        // null.
        updateIcon();
        eraserView = findView(root, R.id.beauty_eraser);
        eraserView.setContent(R.drawable.smoothmanual_off,
                R.drawable.eraser_off,
                getResources().getString(R.string.skin_eraser));
        bindListeners();

        // Child 0 of autoView is treated as the icon and child 1 as the label; the panel opens
        // with auto highlighted and its label in blue.
        autoView.getChildAt(0).setSelected(true);
        ((TextView) autoView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        selectedView = autoView;
    }

    private void bindListeners() {
        autoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when auto is not already highlighted. Clicking auto twice therefore
                // fires onAutoSelected once, but a click after an eraser press goes through
                // because selectedView is null.
                if (selectedView == null || selectedView != autoView) {
                    autoView.getChildAt(0).setSelected(true);
                    ((TextView) autoView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
                    selectedView = autoView;
                    // Clears the eraser state, so auto and the eraser are not both active.
                    eraserView.reset();
                    if (callback != null) {
                        callback.onAutoSelected();
                    }
                }
            }
        });

        eraserView.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                // Both eraser buttons remove the auto highlight and set selectedView to null so
                // the next auto click is accepted; they differ only in the flag passed, true for
                // delete and false for add.
                autoView.getChildAt(0).setSelected(false);
                ((TextView) autoView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
                selectedView = null;
                if (callback != null) {
                    callback.onEraserChanged(true);
                }
            }

            @Override
            public void onAddClick() {
                autoView.getChildAt(0).setSelected(false);
                ((TextView) autoView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
                selectedView = null;
                if (callback != null) {
                    callback.onEraserChanged(false);
                }
            }
        });
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_beauty);
    }

    private void updateIcon() {
        // Returns early while the fragment is not attached, so a setType made before that only
        // stores the type and initView applies it later.
        if (!isAdded()) return;
        if (autoView != null) {
            switch (type) {
                case TEETH:
                    ((ImageView) autoView.getChildAt(0)).setImageDrawable(AppContext.getDrawable2(R.drawable.xml_face_teeth));
                    break;
                case POUCH:
                    ((ImageView) autoView.getChildAt(0)).setImageDrawable(AppContext.getDrawable2(R.drawable.xml_face_pouch));
                    break;
                case SMOOTH:
                    ((ImageView) autoView.getChildAt(0)).setImageDrawable(AppContext.getDrawable2(R.drawable.xml_face_smooth));
                    break;
            }
        }
    }

    /**
     * Stores the type and, once the views exist, returns the panel to the auto state the way an
     * auto click does, but without calling onAutoSelected.
     */
    public void setType(TYPE type) {
        this.type = type;
        updateIcon();
        if (isAdded() && (autoView != null) && (eraserView != null)) {
            autoView.getChildAt(0).setSelected(true);
            if (autoView.getChildAt(1) != null) {
                ((TextView) autoView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
            }
            selectedView = autoView;
            eraserView.reset();
        }
    }
}
