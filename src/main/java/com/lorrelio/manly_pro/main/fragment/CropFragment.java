/*
 * Shows a horizontal list of crop ratios and keeps the item for the current crop mode highlighted.
 * The CropCallback, taken from the parent fragment or the host activity, owns the mode. Each item
 * reads the mode through getCropMode when bound, and a tap writes it through setCropMode and then
 * rebinds every item so the highlight moves. CropAdapter builds a fixed list of nine CropItems
 * once and posts its change notice to the main thread.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.widget.cropview.CropView;

import java.util.ArrayList;
import java.util.List;

public class CropFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private CropAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach; items read it at every bind, so a callback has to
     * be present while the list is shown.
     */
    private CropCallback callback;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof CropCallback) {
            callback = (CropCallback) getParentFragment();
        }
        // The host activity is checked after the parent fragment, so when both implement
        // CropCallback the activity is used.
        if (context instanceof CropCallback) {
            callback = (CropCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback  = null;
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_crop);
    }

    @Override
    protected void initView(View root) {
        recyclerView = findView(root, R.id.crop_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(),LinearLayoutManager.HORIZONTAL,false));
        adapter = new CropAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Pairs a crop mode with the label and icon shown for it.
     */
    public class CropItem {
        private CropView.CropMode mode;
        private @DrawableRes
        int iconRes;
        private String title;

        public CropItem(CropView.CropMode mode, String title, @DrawableRes int iconRes) {
            this.mode = mode;
            this.title = title;
            this.iconRes = iconRes;
        }

        public CropView.CropMode getMode() {
            return mode;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    private class CropViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView  titleView;

        public CropViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_croptab, parent, false));
            iconView = (ImageView) itemView.findViewById(R.id.crop_img);
            titleView = (TextView) itemView.findViewById(R.id.crop_txt);
        }

        /**
         * The item is highlighted when the callback's mode equals its own mode. Each bind also
         * sets a fresh click listener for the item now in this holder.
         */
        public void bind(final CropItem item) {
            iconView.setImageResource(item.getIconRes());
            titleView.setText(item.getTitle());
            if (callback.getCropMode().equals(item.getMode())) {
                iconView.setSelected(true);
                titleView.setSelected(true);
            } else {
                iconView.setSelected(false);
                titleView.setSelected(false);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the choice and rebinds the items. Highlights are read from callback at bind time, so
                    // they change when items are rebound.
                    callback.setCropMode(item.getMode());
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            });
        }
    }

    private class CropAdapter extends RecyclerView.Adapter<CropViewHolder> {
        /**
         * Final list that setItems clears and fills, so the adapter keeps its own contents;
         * getItemCount reads its size.
         */
        private final List<CropItem> items = new ArrayList<>();

        /**
         * Nine entries, starting with free crop and then the fixed ratios; the order here is the
         * order on screen.
         */
        public CropAdapter() {
            List<CropItem> list = new ArrayList<>();
            list.add(new CropItem(CropView.CropMode.FREE, AppContext.getString2(R.string.crop_custom), R.drawable.xml_selected_tab_crop_custom));
            list.add(new CropItem(CropView.CropMode.SQUARE, AppContext.getString2(R.string.crop_1_1), R.drawable.xml_selected_tab_crop_1_1));
            list.add(new CropItem(CropView.CropMode.RATIO_4_5, AppContext.getString2(R.string.crop_4_5), R.drawable.xml_selected_tab_crop_4_5));
            list.add(new CropItem(CropView.CropMode.RATIO_4_3, AppContext.getString2(R.string.crop_4_3), R.drawable.xml_selected_tab_crop_4_3));
            list.add(new CropItem(CropView.CropMode.RATIO_2_1, AppContext.getString2(R.string.crop_2_1), R.drawable.xml_selected_tab_crop_2_1));
            list.add(new CropItem(CropView.CropMode.RATIO_2_3, AppContext.getString2(R.string.crop_2_3), R.drawable.xml_selected_tab_crop_2_3));
            list.add(new CropItem(CropView.CropMode.RATIO_16_9, AppContext.getString2(R.string.crop_16_9), R.drawable.xml_selected_tab_crop_16_9));
            list.add(new CropItem(CropView.CropMode.RATIO_9_16, AppContext.getString2(R.string.crop_9_16), R.drawable.xml_selected_tab_crop_9_16));
            list.add(new CropItem(CropView.CropMode.RATIO_3_4, AppContext.getString2(R.string.crop_3_4), R.drawable.xml_selected_tab_crop_3_4));
            setItems(list);
        }

        /**
         * Returns null for a position outside 0 to size - 1 instead of throwing.
         */
        public CropItem getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        /**
         * Replaces the contents and posts notifyDataSetChanged to the main looper instead of
         * calling it inline, so the list changes at once but the view hears of it on a later
         * main-thread turn. Passing null empties the list.
         */
        public synchronized void setItems(List<CropItem> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public CropViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CropViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(CropViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /**
     * Implemented by the parent fragment or the host activity, which stores the chosen mode; the
     * list only reads and writes the mode through it.
     */
    public interface CropCallback {
        CropView.CropMode getCropMode();
        void setCropMode(CropView.CropMode mode);
    }
}
