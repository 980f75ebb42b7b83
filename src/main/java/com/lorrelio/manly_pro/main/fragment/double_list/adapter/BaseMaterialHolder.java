/*
 * ViewHolder base for material list cells, inflating item_chest and exposing its child views as
 * public fields for subclasses. bindEntity sets the shared parts of a cell: the download icon
 * depends on whether the material's file is already on disk, and a colored label is shown when the
 * entity supplies one. Position 0 is treated as the "none" cell and gets everything hidden.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.widget.RoundProgressBar;

import java.io.File;

public abstract class BaseMaterialHolder<T extends MaterialsInfoEntity> extends RecyclerView.ViewHolder {
	public ImageView image, download;
	public ImageView shadow;
	public ProgressBar loading;
	public RoundProgressBar downloading;
	public TextView text;
	/**
	 * Set by subclasses when binding, so asynchronous callbacks can check the holder still shows
	 * the same entity after recycling.
	 */
	public int uniqueId;
	public View gifView;
	public View overlay;
	public View editAnim;

	public BaseMaterialHolder(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chest, parent, false));
		image = (ImageView) itemView.findViewById(R.id.item_image);
		download = (ImageView) itemView.findViewById(R.id.item_download);
		shadow = (ImageView) itemView.findViewById(R.id.shadow);
		loading = (ProgressBar) itemView.findViewById(R.id.item_loading);
		downloading = (RoundProgressBar) itemView.findViewById(R.id.item_downloading);
		text = (TextView) itemView.findViewById(R.id.item_text);
		gifView = itemView.findViewById(R.id.gifview);
		overlay = itemView.findViewById(R.id.overlay_select);
		editAnim = itemView.findViewById(R.id.edit_anim);
	}
	public void bindEntity( T entity, int position) {
		// Position 0 holds the null placeholder from the adapter, so the entity must not be
		// dereferenced there.
		if (position != 0) {
			File file = MaterialsInfoEntity.getFile(itemView.getContext(), entity);
			// A missing local file shows the download icon; an existing file hides it. The
			// progress ring stays hidden either way, and subclasses may reveal it.
			if (!file.exists()) {
				downloading.setVisibility(View.INVISIBLE);
				download.setVisibility(View.VISIBLE);
			} else {
				downloading.setVisibility(View.INVISIBLE);
				download.setVisibility(View.INVISIBLE);
			}
			// The label appears only with a non-empty name and a non-null color string.
			if (TextUtils.isEmpty(entity.disPlayName) || entity.disPlayColor == null) {
				text.setVisibility(View.INVISIBLE);
			} else {
				text.setText(entity.disPlayName);
				int color;
				// Color.parseColor throws IllegalArgumentException on strings it can't read, such
				// as "blue-ish"; the label then falls back to black.
				try {
					color = Color.parseColor(entity.disPlayColor);
				} catch (Exception e) {
					color = Color.parseColor("#000000");
				}
				text.setBackgroundColor(color);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			downloading.setVisibility(View.INVISIBLE);
			download.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
		}
	}
}
