/*
 * Lists sub-types as text chips, highlights one at a time, and reports taps through ListCallback.
 * selectedIndex starts at 0, so the first chip is highlighted until a tap. A tap stores its
 * position, sends the sub-type's desc to onSubTypeSelected, and rebinds every row so only that
 * position keeps the highlight. setSubTypes swaps in a new list and resetSelection moves the
 * highlight back to row 0, and both refresh the view.
 */
package com.lorrelio.manly_pro.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.ListCallback;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;

import java.util.ArrayList;
import java.util.List;

public class SubTypeAdapter extends RecyclerView.Adapter {
    /**
     * Caches the chip's text, icon and their two parent layouts from item_classification.
     */
    public class SubTypeViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView icon;
        public LinearLayout textParent;
        public RelativeLayout imageParent;

        public SubTypeViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.item_text);
            icon = (ImageView)itemView.findViewById(R.id.item_image);
            textParent = (LinearLayout) itemView.findViewById(R.id.item_text_parent);
            imageParent = (RelativeLayout)itemView.findViewById(R.id.item_image_parent);
        }
    }

    private List<SubTypeInfoEntity> subTypes = new ArrayList<>();
    private ListCallback listener;
    /**
     * Starts at 0; it is changed by taps and reset to 0 by resetSelection.
     */
    private int selectedIndex;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindItem((SubTypeViewHolder) holder, position);
    }

    public SubTypeAdapter(ListCallback listener){
        this.listener = listener;
    }

    public SubTypeViewHolder createItemHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classification, parent, false);
        return new SubTypeViewHolder(view);
    }

    public void bindItem(final SubTypeViewHolder holder, final int position){
        // Only the text part of the layout is used; the image part is always hidden.
        holder.textParent.setVisibility(View.VISIBLE);
        holder.imageParent.setVisibility(View.INVISIBLE);
        final SubTypeInfoEntity subType = this.subTypes.get(position);
        holder.label.setText(subType.name);

        // Both branches set background and text colour, so a recycled row never keeps a previous
        // highlight.
        if (position == selectedIndex) {
            holder.textParent.setBackgroundResource(R.drawable.xml_gary_round_background);
            holder.label.setTextColor(AppContext.getColor2(R.color.bg_white));
        }else {
            holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.transparent));
            holder.label.setTextColor(AppContext.getColor2(R.color.gary));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Styles the tapped chip at once; the notifyDataSetChanged below then clears the
                // old highlight through bindItem.
                holder.textParent.setBackgroundResource(R.drawable.xml_gary_round_background);
                holder.label.setTextColor(AppContext.getColor2(R.color.bg_white));
                selectedIndex = position;
                // Reports the sub-type's desc through ListCallback.onSubTypeSelected.
                listener.onSubTypeSelected(subType.desc);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.subTypes != null && this.subTypes.size() > 0 ? this.subTypes.size() : 0;
    }

    public void setSubTypes(List subTypes){
        // The given list is kept by reference, not copied, and the stored selectedIndex is not
        // changed.
        this.subTypes = subTypes;
        notifyDataSetChanged();
    }

    public void resetSelection() {
        selectedIndex = 0;
        notifyDataSetChanged();
    }
}
