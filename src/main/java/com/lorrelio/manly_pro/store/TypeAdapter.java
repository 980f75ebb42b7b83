/*
 * Shows the store's top-level material types, each with a localised name, a store label and an
 * icon, and reports the tapped type's desc through TypeSelectListener. The three maps built in
 * initMaps are keyed by the same nine desc strings that setTypes accepts. While selectedIndex is
 * -1, the highlight follows the category given to the constructor, or row 0 when that category is
 * empty. After the first tap, only the tapped position is highlighted.
 */
package com.lorrelio.manly_pro.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.data_service.TypeInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeAdapter extends RecyclerView.Adapter {

    /**
     * Caches the views of item_store_type.
     */
    public class TypeViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public TextView countLabel;
        public ImageView icon;
        public RelativeLayout textParent;
        public RelativeLayout imageParent;

        public TypeViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.item_text);
            countLabel = (TextView)itemView.findViewById(R.id.item_text_number);
            icon = (ImageView)itemView.findViewById(R.id.item_image);
            textParent = (RelativeLayout) itemView.findViewById(R.id.item_text_parent);
            imageParent = (RelativeLayout)itemView.findViewById(R.id.item_image_parent);
        }
    }

    private List<TypeInfoEntity> types = new ArrayList<>();
    private TypeSelectListener listener;
    /**
     * Maps a desc to a drawable id; bindItem uses the abs icon for any desc that is not in the
     * map.
     */
    private Map iconMap;
    private HashMap displayNames;
    private HashMap storeNames;
    private final String category;
    /**
     * -1 means no tap yet, so the highlight comes from category instead.
     */
    private int selectedIndex = -1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindItem((TypeViewHolder) holder, position);
    }

    public TypeAdapter(Context context, TypeSelectListener listener, String category){
        this.listener = listener;
        this.category = category;
        initMaps(context);
    }

    private void initMaps(Context context) {
        iconMap = new HashMap();
        iconMap.put("abs", R.drawable.storebar_abs);
        iconMap.put("chest", R.drawable.storebar_chest);
        iconMap.put("tattoo", R.drawable.storebar_tattoo);
        iconMap.put("ColorLens", R.drawable.storebar_lens);
        iconMap.put("beard", R.drawable.storebar_beard);
        iconMap.put("accessories", R.drawable.storebar_accessories);
        iconMap.put("hair", R.drawable.storebar_hair);
        iconMap.put("filter", R.drawable.store_filters_n);
        iconMap.put("Overlay", R.drawable.storebar_light_fx);

        displayNames = new HashMap();
        displayNames.put("abs", context.getResources().getString(R.string.abs));
        displayNames.put("chest", context.getResources().getString(R.string.chest));
        displayNames.put("tattoo", context.getResources().getString(R.string.tattoo));
        displayNames.put("ColorLens", context.getResources().getString(R.string.color_lens));
        displayNames.put("beard", context.getResources().getString(R.string.beard));
        displayNames.put("accessories", context.getResources().getString(R.string.accessories));
        displayNames.put("hair", context.getResources().getString(R.string.hair));
        displayNames.put("filter", context.getResources().getString(R.string.filter));
        displayNames.put("Overlay", context.getResources().getString(R.string.overlay));

        storeNames = new HashMap();
        storeNames.put("abs", context.getResources().getString(R.string.abs_store));
        storeNames.put("chest", context.getResources().getString(R.string.chest_store));
        storeNames.put("tattoo", context.getResources().getString(R.string.tattoo_store));
        storeNames.put("ColorLens", context.getResources().getString(R.string.color_lens_store));
        storeNames.put("beard", context.getResources().getString(R.string.beard_store));
        storeNames.put("accessories", context.getResources().getString(R.string.accessories_store));
        storeNames.put("hair", context.getResources().getString(R.string.hair_store));
        storeNames.put("filter", context.getResources().getString(R.string.filter_store));
        storeNames.put("Overlay", context.getResources().getString(R.string.filter_store));
    }

    public TypeViewHolder createItemHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_type, parent, false);
        return new TypeViewHolder(view);
    }

    public void bindItem(final TypeViewHolder holder, final int position){
        holder.textParent.setVisibility(View.VISIBLE);
        final TypeInfoEntity type = this.types.get(position);
        // The main label comes from displayNames, and countLabel shows the store label from
        // storeNames, both looked up by desc.
        holder.label.setText((String) displayNames.get(type.getDesc()));
        holder.countLabel.setText((String) storeNames.get(type.getDesc()));
        if (iconMap.get(type.getDesc()) != null) {
            holder.icon.setImageResource((Integer) iconMap.get(type.getDesc()));
        } else {
            holder.icon.setImageResource(R.drawable.storebar_abs);
        }

        // For example, with category "tattoo" and no tap, only the row whose desc is "tattoo" gets
        // color_0089ff. If the category matches no row, no row is highlighted.
        if (selectedIndex == -1) {
            if (category == null || category.equals("")) {
                if (position == 0) {
                    holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.color_0089ff));
                } else {
                    holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.transparent));
                }
            } else {
                if (category.equals(type.getDesc())) {
                    holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.color_0089ff));
                } else {
                    holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.transparent));
                }
            }
        } else {
            if (position == selectedIndex) {
                holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.color_0089ff));
            } else {
                holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.transparent));
            }
        }

        // The grey round style applies at once, and the rebind from notifyDataSetChanged then
        // replaces the background with the colour chosen from the new selectedIndex.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.textParent.setBackgroundResource(R.drawable.xml_gary_round_background);
                holder.label.setTextColor(AppContext.getColor2(R.color.bg_white));
                selectedIndex = position;
                listener.onTypeSelected(type.getDesc());
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null or empty list reports zero rows.
        return this.types != null && this.types.size() > 0 ? this.types.size() : 0;
    }

    /**
     * Appends only entities whose desc is one of the nine known keys, in the caller's order,
     * without clearing earlier entries. For example, input descs "hair", "sticker", "abs" add hair
     * then abs. A repeated desc is added again.
     */
    public void setTypes(List<TypeInfoEntity> types){
        for (TypeInfoEntity entity : types) {
            if (entity.getDesc().equals("abs")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("chest")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("tattoo")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("ColorLens")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("beard")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("accessories")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("hair")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("filter")) {
                this.types.add(entity);
            }
            if (entity.getDesc().equals("Overlay")) {
                this.types.add(entity);
            }
        }
        notifyDataSetChanged();
    }
}
