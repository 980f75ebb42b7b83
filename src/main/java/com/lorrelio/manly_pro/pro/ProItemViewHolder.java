/*
 * Holds the number, name and image views of an item_pro_scroll row, and bind fills them from a
 * ProScrollAdapter.ProItem.
 */
package com.lorrelio.manly_pro.pro;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

class ProItemViewHolder extends RecyclerView.ViewHolder {
    private TextView numberView;
    private TextView nameView;
    private ImageView imageView;

    public ProItemViewHolder(View view) {
        super(view);
        this.numberView = (TextView) view.findViewById(R.id.pro_item_number);
        this.nameView = (TextView) view.findViewById(R.id.pro_item_name);
        this.imageView = (ImageView) view.findViewById(R.id.pro_item_image);
    }

    public void bind(ProScrollAdapter.ProItem item, int pos) {
        // The number view gets the item's number field, which ProScrollAdapter fills with the
        // store subtitle string.
        this.numberView.setText(item.getNumber());
        this.nameView.setText(item.getName());
        this.imageView.setImageResource(item.getImageRes());
    }
}
