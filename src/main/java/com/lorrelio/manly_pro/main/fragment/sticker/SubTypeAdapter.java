/*
 * Feeds the horizontal strip above the sticker grid. Position 0 is a store icon, position 1 a
 * favourites icon, and each later position shows subTypes[position - 2] as a text chip. Taps go to
 * the ListCallback given at construction, and selectedPosition marks which item is drawn as
 * selected. Each tap changes selectedPosition and calls notifyDataSetChanged, which rebinds every
 * row, so the old highlight clears and the positions captured by the click listeners stay current.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.ListCallback;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;

import java.util.List;

class SubTypeAdapter extends RecyclerView.Adapter {
    private List<SubTypeInfoEntity> subTypes;
    /**
     * Starts at 2, the first chip, which callers fill with "All"; a value of 1 means favourites is
     * selected and no chip is highlighted.
     */
    private int selectedPosition = 2;
    private String selectedDesc = "All";
    private ListCallback listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((SubTypeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public SubTypeAdapter(ListCallback listener) {
        this.listener = listener;
    }

    public SubTypeViewHolder createItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classification, parent, false);
        return new SubTypeViewHolder(view);
    }

    public void bindItemView(final SubTypeViewHolder holder, final int position) {
        // Positions 0 and 1 use the same item layout with the text hidden and the icon shown.
        if (position < 2) {
            holder.textContainer.setVisibility(View.INVISIBLE);
            holder.imageContainer.setVisibility(View.VISIBLE);

            if (position == 0) {
                holder.itemImage.setImageResource(R.drawable.edit_download_24);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onStoreClick();
                    }
                });
            }

            if (position == 1) {
                if (selectedPosition == position) {
                    holder.itemImage.setImageResource(R.drawable.new_favourite_on);
                } else {
                    holder.itemImage.setImageResource(R.drawable.new_favourite_off);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFavouritesClick();
                        // Moves the selection off every chip; store taps at position 0 never
                        // change it.
                        selectedPosition = 1;
                        holder.itemImage.setImageResource(R.drawable.new_favourite_on);
                        notifyDataSetChanged();
                    }
                });
            }

        } else {
            holder.textContainer.setVisibility(View.VISIBLE);
            holder.imageContainer.setVisibility(View.INVISIBLE);
            final SubTypeInfoEntity entity = subTypes.get(position - 2);
            holder.itemText.setText(entity.name);

            if (position == selectedPosition) {
                holder.textContainer.setBackgroundResource(R.drawable.xml_gary_round_background);
                holder.itemText.setTextColor(AppContext.getColor2(R.color.bg_white));
            } else {
                holder.textContainer.setBackgroundColor(AppContext.getColor2(R.color.bg_white));
                holder.itemText.setTextColor(AppContext.getColor2(R.color.gary));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSubTypeSelected(entity.desc);
                    SubTypeAdapter.this.selectedDesc = entity.desc;
                    holder.textContainer.setBackgroundResource(R.drawable.xml_gary_round_background);
                    holder.itemText.setTextColor(AppContext.getColor2(R.color.bg_white));
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives no items at all, not even the two icons; otherwise the count
        // is two more than the list size. Example: "All" plus three sub types gives six items.
        return subTypes != null && subTypes.size() > 0 ? subTypes.size() + 2 : 0;
    }

    /**
     * The selection is kept by position, so a new list keeps whichever index was highlighted
     * before.
     */
    public void setSubTypes(List<SubTypeInfoEntity> subTypes) {
        this.subTypes = subTypes;
        notifyDataSetChanged();
    }
}
