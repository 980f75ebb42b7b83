/*
 * Lists three photo size caps, 3072, 2048 and 1024, and stores the one tapped under
 * key_setting_photosize in the setting preferences, the value ImageSaver.getPhotoSize reads. The
 * inner adapter keeps a SettingGroup that holds the options and the current selection. A row click
 * calls the group's selectItem with that row's position, while onItemSelected, overridden here,
 * writes the preference, posts a SettingChangedEvent and redraws the list. onResume reloads the
 * selection so a change made elsewhere shows when the screen returns.
 */
package com.lorrelio.manly_pro.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingPhotoSizeActivity extends AnalyticActivity implements View.OnClickListener{

    View backButton;

    private RecyclerView recyclerView;

    private PhotoSizeAdapter sizeAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_photosize);
        backButton =findView(R.id.img_back);
        backButton.setOnClickListener(this);
        recyclerView = findView(R.id.setting_recycler);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        sizeAdapter = new PhotoSizeAdapter();
        recyclerView.setAdapter(sizeAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, the first one included, so the marks match the
        // stored value even if it changed while the screen was hidden.
        sizeAdapter.refreshSelection();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        default:
            break;

        }

    }

    /**
     * Rows map one to one to the group's items: position n shows getItem(n), because there is no
     * header row.
     */
    private class PhotoSizeAdapter extends RecyclerView.Adapter {

        private SettingGroup sizeOptions;

        /**
         * An empty stored value selects 2048; a stored value matching no option leaves the
         * previous selection in place.
         */
        public void refreshSelection(){
            String value = PrefsUtils.getString3("setting", sizeOptions.getKey());
            if(TextUtils.isEmpty(value)){
                value = "2048";
            }
            for (SettingItem item : sizeOptions.getItems()) {
                if (item.getValue().equals(value)) {
                    sizeOptions.setSelected(item);
                    break;
                }
            }
            try {
                // notifyDataSetChanged throws IllegalStateException if called while the
                // RecyclerView computes a layout or scrolls; here that failure is only printed.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public PhotoSizeAdapter() {
            // The order of this list is the row order on screen.
            List<SettingItem> items = new ArrayList<>();// 3072 2048 1024
            items.add(new SettingItem("3072", AppContext.getString2(R.string.actualsizewithdesc)));
            items.add(new SettingItem("2048", AppContext.getString2(R.string.mediussize)));
            items.add(new SettingItem("1024", AppContext.getString2(R.string.smallsize)));
            // onItemSelected stores the value before posting the event, so SettingChangedEvent
            // handlers such as SettingActivity's already read the new value from preferences.
            sizeOptions = new SettingGroup(AppContext.getString2(R.string.collageoutputsize), AppContext.getString2(R.string.photosizecontent), "key_setting_photosize", items) {
                @Override
                public void onItemSelected(SettingItem item) {

                    PrefsUtils.putString2("setting", getKey(), item.getValue());
                    EventBus.getInstance().post(new SettingChangedEvent(getKey(), item.getValue()));

                    setSelected(item);

                    notifyDataSetChanged();
                }
            };
            // Same selection logic as refreshSelection, run before the adapter is attached, so no
            // redraw is requested yet.
            String value = PrefsUtils.getString3("setting", sizeOptions.getKey());
            if(TextUtils.isEmpty(value)){
                value = "2048";
            }
            for (SettingItem item : items) {
                if (item.getValue().equals(value)) {
                    sizeOptions.setSelected(item);
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 would be a header; getItemViewType reports none, so every row is a checkbox
            // row.
            if (viewType == 1) {
                View headerview = AppContext.inflate2(activity, R.layout.item_setting_header, parent, false);
                HeaderViewHolder holder = new HeaderViewHolder(headerview);
                holder.setTitleView((TextView) headerview.findViewById(R.id.setting_title));
                holder.setContentView((TextView)headerview.findViewById(R.id.setting_content));
                return holder;
            } else {
                View checkboxview = AppContext.inflate2(activity, R.layout.item_setting_checkbox, parent, false);
                final CheckboxViewHolder holder = new CheckboxViewHolder(checkboxview);
                holder.setTextView((TextView) checkboxview.findViewById(R.id.setting_text));
                holder.setArrowView(checkboxview.findViewById(R.id.setting_arrow));
                holder.setBottomView((View)checkboxview.findViewById(R.id.setting_isbottom));
                checkboxview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, not when the holder is
                        // created, so a recycled row selects the item it shows now.
                        sizeOptions.selectItem(holder.getAdapterPosition());
                    }
                });
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            SettingGroup group = sizeOptions;
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder holder1 = (HeaderViewHolder) holder;
                holder1.getTitleView().setText(group.getTitle());
                holder1.getContentView().setText(group.getContent());
            } else {
                final SettingItem item = group.getItem(position);
                CheckboxViewHolder holder1 = (CheckboxViewHolder) holder;

                holder1.getTextView().setText(item.getLabel());

                // The arrow is shown only on the selected item.
                if (group.isSelected(item)) {
                    holder1.getArrowView().setVisibility(View.VISIBLE);
                } else {
                    holder1.getArrowView().setVisibility(View.GONE);
                }

                // INVISIBLE rather than GONE keeps the bottom view's layout space, so rows keep
                // the same size whether it shows or not.
                if(group.isSelectedPosition(position)){
                    holder1.getBottomView().setVisibility(View.VISIBLE);
                }else {
                    holder1.getBottomView().setVisibility(View.INVISIBLE);
                }

            }

        }

        @Override
        public int getItemViewType(int position) {
            // no header row: row 0 is the first size, as in PhotoSizeDialog
            return 0;
        }

        @Override
        public int getItemCount() {
            // Zero while sizeOptions is null; the constructor sets it, so afterwards this is the
            // group's count.
            return sizeOptions == null ? 0 : sizeOptions.getCount();
        }
    }
}
