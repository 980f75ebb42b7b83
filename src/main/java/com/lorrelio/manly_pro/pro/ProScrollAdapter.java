/*
 * Feeds the pro screen's horizontal feature strip. The constructor resolves titles, subtitles and
 * drawables into three parallel 14-entry arrays and turns them into ProItem objects. The
 * RecyclerView then creates a ProItemViewHolder per row and binds an item to it by position.
 * Indices 10 to 13 repeat 0 to 3, and ProActivity's scroll code jumps back to item 0 when late
 * indices come into view.
 */
package com.lorrelio.manly_pro.pro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;

import java.util.ArrayList;
import java.util.List;

public class ProScrollAdapter extends RecyclerView.Adapter {
    private List<ProItem> items = new ArrayList<>();

    /**
     * The cast holds because onCreateViewHolder only ever returns ProItemViewHolder; viewType is
     * ignored.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ProItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * initData must run before the loop, which indexes all three arrays up to 13; a shorter array
     * would throw ArrayIndexOutOfBoundsException.
     */
    public ProScrollAdapter(Context context) {
        super();
        initData(context);
        for (int i=0;i<14;i++){
            ProItem item=new ProItem();
            item.setName(titles[i]);
            item.setNumber(subtitles[i]);
            item.setImageRes(imageIds[i]);
            items.add(item);
        }
    }
    /**
     * Filled by initData during construction; entry i of each array describes the same item.
     */
    private String[] titles;
    private String[] subtitles;
    private int[] imageIds;

    /**
     * Strings are resolved once from the context's resources here, so items keep the text that was
     * current at construction.
     */
    private void initData(Context context) {
        titles = new String[]{
                context.getResources().getString(R.string.chest),
                context.getResources().getString(R.string.abs),
                context.getResources().getString(R.string.tattoo),
                context.getResources().getString(R.string.beard),
                context.getResources().getString(R.string.muscles),
                context.getResources().getString(R.string.color_lens),
                context.getResources().getString(R.string.hair),
                context.getResources().getString(R.string.accessories),
                context.getResources().getString(R.string.filter),
                context.getResources().getString(R.string.watermark),
                context.getResources().getString(R.string.chest),
                context.getResources().getString(R.string.abs),
                context.getResources().getString(R.string.tattoo),
                context.getResources().getString(R.string.beard)
        };
        // These subtitles become each item's number field, shown in the number view.
        subtitles = new String[]{
                context.getResources().getString(R.string.chest_store),
                context.getResources().getString(R.string.abs_store),
                context.getResources().getString(R.string.tattoo_store),
                context.getResources().getString(R.string.beard_store),
                context.getResources().getString(R.string.muscles_store),
                context.getResources().getString(R.string.color_lens_store),
                context.getResources().getString(R.string.hair_store),
                context.getResources().getString(R.string.accessories_store),
                context.getResources().getString(R.string.filter_store),
                context.getResources().getString(R.string.watermark_store),
                context.getResources().getString(R.string.chest_store),
                context.getResources().getString(R.string.abs_store),
                context.getResources().getString(R.string.tattoo_store),
                context.getResources().getString(R.string.beard_store)
        };
        // Position 9 pairs the watermark title with the remove drawable, and positions 10 to 13
        // reuse the first four images.
        imageIds=new int[]{
                R.drawable.chest,
                R.drawable.abs_1,
                R.drawable.tattoos,
                R.drawable.beard,
                R.drawable.muscles,
                R.drawable.colorlens,
                R.drawable.hair,
                R.drawable.access,
                R.drawable.filters,
                R.drawable.remove,
                R.drawable.chest,
                R.drawable.abs_1,
                R.drawable.tattoos,
                R.drawable.beard
        };
    }

    public ProItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pro_scroll, parent, false);
        return new ProItemViewHolder(v);
    }
    public void bindItemViewHolder(ProItemViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list; otherwise 14, as filled by the constructor.
        if (items == null || items.size() <= 0) return 0;
        return items.size();
    }

    /**
     * Inner rather than static, so each item keeps a reference to its adapter. It holds the bound
     * text and image resource id.
     */
    public class ProItem {
        private String number;
        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public int getImageRes() {
            return imageRes;
        }

        public void setImageRes(int imageRes) {
            this.imageRes = imageRes;
        }
        private int imageRes;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
