/*
 * Holds the views of one sticker item row, looked up once by ID when the holder is made, so the
 * adapter can bind them through the public fields without searching again.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	public ImageView image;
	public TextView hasNewBadge;
	public TextView text;

	public LinearLayout textParent;
	public RelativeLayout imageParent;

	public ImageView download;

	/**
	 * Each lookup gives null if the inflated layout has no view with that ID, and the cast throws
	 * if the view found has another type.
	 */
	public ItemViewHolder(View itemView) {
		super(itemView);

		text = (TextView) itemView.findViewById(R.id.item_text);
		hasNewBadge = (TextView) itemView.findViewById(R.id.item_image_has_new);
		image = (ImageView) itemView.findViewById(R.id.item_image);
		download = (ImageView) itemView.findViewById(R.id.item_download);
		textParent = (LinearLayout) itemView.findViewById(R.id.item_text_parent);
		imageParent = (RelativeLayout) itemView.findViewById(R.id.item_image_parent);
	}
}
