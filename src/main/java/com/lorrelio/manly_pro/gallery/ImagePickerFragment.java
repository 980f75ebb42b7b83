/*
 * Shows the picker grid through ImagePickerAdapter in a four-column vertical layout, with an
 * empty-state view shown or hidden from the adapter's item count. The PickerHost is resolved in
 * onAttach, the parent fragment first and then the attaching context, and cleared in onDetach.
 * setSelectionMode may run before the view exists: the flag is kept and applied when onViewCreated
 * builds the adapter. refreshEmptyState reloads the adapter and recomputes the empty view.
 */
package com.lorrelio.manly_pro.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentGridLayoutManager;

public class ImagePickerFragment extends BaseFragment {
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                         实例                          +
// ------------------------------------------------------

    // 界面
    private RecyclerView recyclerView;
    /**
     * Shown when the adapter reports no items.
     */
    private View emptyView;

    // 内部
    private ImagePickerAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach. The selection listener reads it at each callback,
     * not at creation.
     */
    private PickerHost host;
    /**
     * Kept here so a value set before onViewCreated still reaches the adapter.
     */
    private boolean selectionMode; // 当前是否只能选一张图片

    // ------------------------------------------------------
    //                         实例                          -
    // ------------------------------------------------------

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //                         公开接口                      +
    // ------------------------------------------------------

    public void stopScrolling() {
        // Null before onCreateView, so a call that early does nothing.
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }
    }

    // ------------------------------------------------------
    //                         公开接口                      -
    // ------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment that implements PickerHost takes precedence over the activity. If
        // neither matches, host stays null.
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof PickerHost) {
            host = (PickerHost) parent;
        } else if (context instanceof PickerHost) {
            host = (PickerHost) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null; // 清除监听器
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_picker, container, false); // 加载 Layout
        // Both views come from the inflated layout and are needed by onViewCreated and
        // refreshEmptyState.
        recyclerView = findView(view, R.id.image_picker_recycler); // 重要控件
        emptyView = findView(view, R.id.noimg_tips);
        return view;
    }


    @Override
    protected void initView(View v) {

    }

    @Override
    public void prepare() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 重置网格布局
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));
        // Both callbacks forward the new selection size to the session view's
        // onSelectedCountChanged. onSizeChanged also logs it.
        adapter = new ImagePickerAdapter(host, new SelectionManager.SelectionListener() {
            @Override
            public void onSizeChanged(int size) {
                Log.e("msc", "neSize = " + size);
                host.getPickerSession().getView().onSelectedCountChanged(size);
            }

            @Override
            public void onSizeUpdated(int size) {
                host.getPickerSession().getView().onSelectedCountChanged(size);
            }
        });
        // Applies any mode set before the adapter existed.
        adapter.setSingleChoice(selectionMode);
        recyclerView.setAdapter(adapter);

        // The empty view hides as soon as the adapter reports one or more items.
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //                 公开方法，表现层接口                  +
    // ------------------------------------------------------

    // 事先设置状态
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Before onViewCreated there is no adapter, so the flag is only stored.
        if (adapter != null) {
            adapter.setSingleChoice(this.selectionMode);
        }
    }


    // 提醒刷新
    public void refreshEmptyState() {
        // Skipped while the fragment is not attached to its host.
        if (!isAdded()) {
            return;
        }

        if (adapter != null) {
            // The item count below is read right after reload.
            adapter.reload();

            // 判断是否有图片，决定是否有界面
            if (adapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no adapter yet, the empty state is shown.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------
    //                 公开方法，表现层接口                  -
    // ------------------------------------------------------

}
