/*
 * Holds the views of one sticker grid item, looked up by id once when the holder is created, so
 * binding can set the image, display name, sign, shadow and progress bar without further lookups.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public ImageView stickerImage;
    public TextView displayNameText;
    public ImageView signImage;
    public ImageView shadowImage;
    public ProgressBar progressBar;
    public RelativeLayout parentLayout;
    /**
     * Any id missing from the inflated layout leaves its field null, since findViewById returns
     * null for it.
     */
    public StickerViewHolder(View itemView) {
        super(itemView);
        stickerImage = (ImageView) itemView.findViewById(R.id.sticker_image);
        displayNameText = (TextView) itemView.findViewById(R.id.dis_play_name);
        signImage = (ImageView) itemView.findViewById(R.id.sticker_sign);
        shadowImage = (ImageView) itemView.findViewById(R.id.shadow);
        parentLayout = (RelativeLayout) itemView.findViewById(R.id.sticker_parent);
        progressBar = (ProgressBar) itemView.findViewById(R.id.item_downloading);
    }
}
