/*
 * Shows a body sticker panel with size and reshape options plus an eraser control, keeping at most
 * one option highlighted. A click on an option resets the eraser, reports the choice to the host's
 * StickerCallback and then moves the highlight through updateSelection. Eraser clicks clear the
 * option highlight the same way and report the toggle. The panel opens with size highlighted.
 * setReshapeHidden may be called before the view exists, because initView applies the stored flag.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.widget.EraserView;

public class BodyEditorFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout sizeView;
    private LinearLayout reshapeView;
    private EraserView eraserView;

    /**
     * The option to highlight next; the click handlers set it just before updateSelection, and the
     * eraser sets it to null.
     */
    private LinearLayout pendingView;
    /**
     * The option highlighted now, or null while the eraser is in use.
     */
    private LinearLayout selectedView;

    private StickerCallback callback;
    private boolean reshapeHidden = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StickerCallback) {
            callback = (StickerCallback) context;
        }
    }

    @Override
    protected void initView(View root) {
        sizeView = findView(root, R.id.body_sticker_size);
        reshapeView = findView(root, R.id.body_sticker_reshape);
        // Applies a setReshapeHidden call that was made before the view was created.
        if (reshapeHidden) {
            reshapeView.setVisibility(View.GONE);
        }
        eraserView = findView(root, R.id.body_sticker_eraser);

        eraserView.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                // A null pendingView makes updateSelection remove the current highlight and leave
                // no option selected.
                pendingView = null;
                updateSelection();
                callback.onEraserToggled(true);
            }

            @Override
            public void onAddClick() {
                pendingView = null;
                updateSelection();
                callback.onEraserToggled(false);
            }
        });

        bindClicks();

        sizeView.getChildAt(0).setSelected(true);
        ((TextView)sizeView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        selectedView = sizeView;

    }

    private void bindClicks() {
        sizeView.setOnClickListener(this);
        reshapeView.setOnClickListener(this);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_body_editor);
    }

    /**
     * Highlights pendingView and clears the old selection. Example: size is selected and reshape
     * is clicked, so reshape turns blue, size turns black and selectedView becomes reshape.
     * Clicking size while size is selected keeps it highlighted, because the old view equals the
     * pending one.
     */
    private void updateSelection() {
        if (pendingView != null) {
            pendingView.getChildAt(0).setSelected(true);
            ((TextView)pendingView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        }
        if ((selectedView != null)  && (selectedView != pendingView)) {
            selectedView.getChildAt(0).setSelected(false);
            ((TextView)selectedView.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
            selectedView = pendingView;
        } else {
            selectedView = pendingView;
        }
    }


    @Override
    public void onClick(View v) {
        // The eraser is reset before the choice is reported, so the eraser and an option are not
        // active together.
        switch (v.getId()) {
            case R.id.body_sticker_size:
                eraserView.reset();
                callback.onSizeSelected();
                pendingView = sizeView;
                break;
            case R.id.body_sticker_reshape:
                eraserView.reset();
                callback.onReshapeSelected();
                pendingView = reshapeView;
                break;
        }
        updateSelection();
    }

    /**
     * Stores the flag, and changes visibility at once only when the fragment is attached and the
     * view exists.
     */
    public void setReshapeHidden(boolean reshapeHidden) {
        this.reshapeHidden = reshapeHidden;
        if (isAdded() && (reshapeView != null)) {
            reshapeView.setVisibility(reshapeHidden ? View.GONE : View.VISIBLE);
        }
    }
}
