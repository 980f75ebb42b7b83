/*
 * Holds the views of one strip item, looked up once by id. Each item has both a text container and
 * an image container; SubTypeAdapter shows one and hides the other by position, with icons for
 * positions 0 and 1 and text for the rest.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

class SubTypeViewHolder extends RecyclerView.ViewHolder {
    public TextView itemText;
    public ImageView itemImage;
    public LinearLayout textContainer;
    public RelativeLayout imageContainer;
    public SubTypeViewHolder(View itemView) {
        super(itemView);
        itemText = (TextView) itemView.findViewById(R.id.item_text);
        itemImage = (ImageView) itemView.findViewById(R.id.item_image);
        textContainer = (LinearLayout) itemView.findViewById(R.id.item_text_parent);
        imageContainer = (RelativeLayout) itemView.findViewById(R.id.item_image_parent);
    }
}
