/*
 * Shows the home picker grid through ImageAdapter in a four-column vertical layout, with the
 * adapter's header row above the images. The PickerHost is resolved in onAttach, the parent
 * fragment first and then the attaching context, and cleared in onDetach. The selection-mode flag
 * is stored until onViewCreated builds the adapter and is pushed to it afterwards. Because the
 * header always counts as one item, the empty view keys on a count above 1, both after creation
 * and in refreshEmptyState.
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

public class ImagePickerHomeFragment extends BaseFragment {
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                         实例                          +
// ------------------------------------------------------

    // 界面
    private RecyclerView recyclerView;
    /**
     * Shown when the grid holds only the header row.
     */
    private View emptyView;

    // 内部
    private ImageAdapter adapter;
    /**
     * Resolved in onAttach and cleared in onDetach. The selection callbacks read it when they
     * fire.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment that implements PickerHost wins over the activity. If neither matches,
        // host stays null.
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
        View view = inflater.inflate(R.layout.fragment_image_picker_home, container, false); // 加载 Layout
        // Both views come from the home layout and are used by onViewCreated and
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
        // The activity is passed so the adapter can show the native ad in its header row.
        adapter = new ImageAdapter(getActivity(), host, new SelectionManager.SelectionListener() {
            @Override
            public void onSizeChanged(int size) {
                Log.e("msc", "neSize = " + size);
                // Both callbacks forward the size to the session view. onSizeChanged also logs it.
                host.getPickerSession().getView().onSelectedCountChanged(size);
            }

            @Override
            public void onSizeUpdated(int size) {
                host.getPickerSession().getView().onSelectedCountChanged(size);
            }
        });
        // Applies any mode set before the adapter existed.
        adapter.setSelectionMode(selectionMode);
        recyclerView.setAdapter(adapter);

        // ImageAdapter counts the header, so 0 images gives a count of 1 and the empty view stays
        // visible. 2 or more means at least one image.
        if (adapter.getItemCount() > 1) {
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
        if (adapter != null) {
            // Only stores the flag on the adapter. Already drawn cells are not refreshed.
            adapter.setSelectionMode(this.selectionMode);
        }
    }


    // 提醒刷新
    public void refreshEmptyState() {
        // Skipped while the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        if (adapter != null) {
            // On the main thread the list is replaced before returning, so the count below is
            // current. From another thread it still reflects the old list.
            adapter.reloadImages();

            // 判断是否有图片，决定是否有界面
            if (adapter.getItemCount() > 1) {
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
