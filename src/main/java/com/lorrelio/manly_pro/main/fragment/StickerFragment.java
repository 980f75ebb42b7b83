/*
 * Builds a sticker toolbar of size, reshape, eraser, flip, add and delete controls, each sized
 * from the screen width, and forwards taps to a StickerCallback2 host activity. Size and reshape
 * are modes. Their highlight is kept by updateSelection, which moves it from selectedButton to
 * pendingButton. Add and delete call the host and then hand the highlight back to size. The
 * EraserView is reset before every other tool action, and choosing one of its own options clears
 * the toolbar highlight. showLayout switches between two alternative rows, layoutOne and
 * layoutTwo.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.widget.EraserView;

/**
 * 贴纸-fragment
 */
public class StickerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * selectedButton is the button currently highlighted, or null after an eraser choice;
     * pendingButton is the one the latest action asks to highlight, applied by updateSelection.
     */
    private LinearLayout sizeButton, addButton, deleteButton, reshapeButton, selectedButton, pendingButton;
    private EraserView eraserView;
    private StickerCallback2 stickerCallback;
    private View flipButton, layoutOne, layoutTwo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StickerCallback2) {
            stickerCallback = (StickerCallback2) context;
        }
    }

    @Override
    protected void initView(View view) {
        layoutOne = findView(view, R.id.layout_one);
        layoutTwo = findView(view, R.id.layout_two);
        sizeButton = (LinearLayout) findView(view, R.id.sticker_size);
        reshapeButton = (LinearLayout) findView(view, R.id.sticker_reshape);
        eraserView = (EraserView) findView(view, R.id.sticker_eraser);
        addButton = (LinearLayout) findView(view, R.id.sticker_add);
        deleteButton = (LinearLayout) findView(view, R.id.sticker_delete);
        flipButton = findView(view, R.id.sticker_flip);
        resizeButtons();
        findView(view, R.id.sticker_add_copy).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View view) {
                // performClick runs addButton's listener, this fragment's onClick, so the copy
                // control takes the same sticker_add branch, including the type argument.
                addButton.performClick();
            }
        });
        flipButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View view) {
                eraserView.reset();
                // pendingButton is left unchanged, so this reapplies the last requested highlight:
                // after a size tap it stays on size, and after an eraser choice it stays cleared.
                updateSelection();
                stickerCallback.onFlipClicked();
            }
        });
        eraserView.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                // Requesting no button clears the toolbar highlight; the host is then switched
                // into eraser mode here (true) or out of it in onAddClick (false).
                pendingButton = null;
                updateSelection();
                stickerCallback.setEraserMode(true);
            }

            @Override
            public void onAddClick() {
                pendingButton = null;
                updateSelection();
                stickerCallback.setEraserMode(false);
            }
        });
        bindClicks();
        // Size starts highlighted, and selectedButton must point at it so the first
        // updateSelection can clear it.
        sizeButton.getChildAt(0).setSelected(true);
        ((TextView) sizeButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        selectedButton = sizeButton;
    }

    private void resizeButtons() {
        // 调大小
        ViewGroup.LayoutParams sizeLp = sizeButton.getLayoutParams();
        // Each control gets screen width / 4.5, truncated to int; e.g. 1080 px gives 240 px, so
        // four and a half controls fill one screen width.
        sizeLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        sizeButton.setLayoutParams(sizeLp);
        // 调形状
        ViewGroup.LayoutParams reshapeLp = reshapeButton.getLayoutParams();
        reshapeLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        reshapeButton.setLayoutParams(reshapeLp);
        // 橡皮擦
        ViewGroup.LayoutParams eraserLp = eraserView.getLayoutParams();
        eraserLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        eraserView.setLayoutParams(eraserLp);
        // 镜像
        ViewGroup.LayoutParams flipLp = flipButton.getLayoutParams();
        flipLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        flipButton.setLayoutParams(flipLp);
        // 添加
        ViewGroup.LayoutParams addLp = addButton.getLayoutParams();
        addLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        addButton.setLayoutParams(addLp);
        // 删除
        ViewGroup.LayoutParams deleteLp = deleteButton.getLayoutParams();
        deleteLp.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        deleteButton.setLayoutParams(deleteLp);
    }

    private void bindClicks() {
        sizeButton.setOnClickListener(this);
        reshapeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_sticker_editor);
    }

    private void updateSelection() {
        // Two steps: light up pendingButton if any, then clear the old selectedButton unless it is
        // the same button. Example: size selected, reshape tapped, so reshape lights up, size
        // turns black and selectedButton becomes reshape.
        if (pendingButton != null) {
            pendingButton.getChildAt(0).setSelected(true);
            ((TextView) pendingButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.color_0089ff));
        }
        if (selectedButton != null && selectedButton != pendingButton) {
            selectedButton.getChildAt(0).setSelected(false);
            ((TextView) selectedButton.getChildAt(1)).setTextColor(getContext().getResources().getColor(R.color.black));
            selectedButton = pendingButton;
        } else {
            selectedButton = pendingButton;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sticker_add:
                eraserView.reset();
                // The sticker type comes from the fragment arguments under key "type", so the
                // fragment must be created with that bundle.
                stickerCallback.addSticker(getArguments().getString("type"));
                pendingButton = sizeButton;
                break;

            case R.id.sticker_delete:
                eraserView.reset();
                stickerCallback.onDeleteClicked();
                pendingButton = sizeButton;
                break;

            case R.id.sticker_reshape:
                eraserView.reset();
                stickerCallback.onReshapeClicked();
                pendingButton = reshapeButton;
                break;

            case R.id.sticker_size:
                eraserView.reset();
                stickerCallback.onSizeClicked();
                pendingButton = sizeButton;
                break;

        }
        updateSelection();
    }

    /**
     * Does nothing unless attached. true shows layoutTwo and hides layoutOne, false does the
     * reverse, and the visibility check skips the swap when the requested row is already visible.
     */
    public void showLayout(boolean isShowCopy) {
        if (isAdded()) {
            if (isShowCopy) {
                if (layoutTwo.getVisibility() != View.VISIBLE) {
                    layoutOne.setVisibility(View.GONE);
                    layoutTwo.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutOne.getVisibility() != View.VISIBLE) {
                    layoutOne.setVisibility(View.VISIBLE);
                    layoutTwo.setVisibility(View.GONE);
                }
            }
        }
    }
}
