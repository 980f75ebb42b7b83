/*
 * Shows one horizontal list of sticker materials chosen by the type string given to newInstance:
 * "chest" shows ManlyApplication.localMaterials and "abs" shows ManlyApplication.pendingMaterials.
 * initView reads the type back, builds the adapter with the callback found in onAttach, fills it
 * from the shared static list and starts a preload when either list is empty. When a ListTask
 * event arrives, refreshData reloads the same list and shows or hides the empty-state text. The
 * host, either the parent fragment or the activity, receives item selections through ItemCallback.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.logo.LogoActivity;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.LocalMaterialAdapter;
import com.lorrelio.manly_pro.reserved.ListTask;
import com.lorrelio.manly_pro.utils.data_service.LocalMaterialInfoEntity;
import com.squareup.otto.Subscribe;

public class DetailListFragment extends BaseFragment {

    private String type;

    /**
     * Set in onAttach and cleared in onDetach; the adapter gets whatever value this holds when
     * initView runs, so it is null there if neither host implements ItemCallback.
     */
    private ItemCallback listener;

    private RecyclerView recycler;
    private TextView noDataView;

    private LocalMaterialAdapter adapter;

    /**
     * The type is the only argument; initView reads it back with getString, which works because a
     * String was stored.
     */
    public static DetailListFragment newInstance(String type) {
        DetailListFragment fragment = new DetailListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment wins over the activity, so a fragment nested in a panel reports to
        // that panel even when the activity also implements ItemCallback.
        if (getParentFragment() instanceof ItemCallback) {
            listener = (ItemCallback) getParentFragment();
        } else if (context instanceof ItemCallback) {
            listener = (ItemCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    protected LocalMaterialAdapter createAdapter(){
        // The root path is the asset folder handed to the adapter for this type; any type other
        // than the two returns null.
        if ("chest".equals(type)){
            return new LocalMaterialAdapter("sticker/chest/",listener);
        }
        if ("abs".equals(type)){
            return new LocalMaterialAdapter("sticker/abs/",listener);
        }
        return null;
    }

    public String getType() {
        return type;
    }

    @Override
    public void initView(View view) {

        type = getArguments().getString("type");

        recycler = (RecyclerView) findView(view, R.id.recycler_detail);
        noDataView = (TextView) findView(view,R.id.detail_no_data);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(layoutManager);

        adapter = createAdapter();
        recycler.setAdapter(adapter);

        // The preload runs when either list is missing or empty, even if the other is filled; the
        // lists are read right after, so they may still be empty here and get filled later through
        // onListTask.
        if (ManlyApplication.localMaterials == null || ManlyApplication.localMaterials.size() == 0 || ManlyApplication.pendingMaterials == null || ManlyApplication.pendingMaterials.size() == 0){
            LogoActivity.preloadStickerConfigs(getActivity());
        }

        if ("chest".equals(type)){
            adapter.setEntities(ManlyApplication.localMaterials);
        }else if ("abs".equals(type)){
            adapter.setEntities(ManlyApplication.pendingMaterials);
        }

        if (adapter.getItemCount() == 0){
            noDataView.setVisibility(View.VISIBLE);
        }else {
            noDataView.setVisibility(View.GONE);
        }

    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_single_list);
    }

    public interface ItemCallback {
        void onLocalMaterialSelected(LocalMaterialInfoEntity entity, String rootPath);
        LocalMaterialInfoEntity getLocalMaterial();
        void refreshPanel();
    }

    public void refreshData(){
        // Skips events that arrive while the fragment is not attached; otherwise it sets the list
        // again, updates the empty-state text and then redraws the rows with notifyDataSetChanged.
        if (isAdded()){
            if ("chest".equals(type)){
                adapter.setEntities(ManlyApplication.localMaterials);
            }else if ("abs".equals(type)){
                adapter.setEntities(ManlyApplication.pendingMaterials);
            }

            if (adapter.getItemCount() == 0){
                noDataView.setVisibility(View.VISIBLE);
            }else {
                noDataView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    // LogoActivity.preloadStickerConfigs posts this once both lists are filled
    @Subscribe
    public void onListTask(ListTask task) {
        refreshData();
    }

}
