/*
 * Adapter for the category strip: position 0 is a store button, position 1 the favourites filter,
 * and positions from 2 onward are the subtypes. selectedPosition holds the highlighted adapter
 * position, and every click resets it and rebinds the whole strip. Clicks are reported through
 * ListCallback. setSubTypes sets the initial highlight from a desc value.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.ListCallback;
import com.lorrelio.manly_pro.main.fragment.double_list.detail.ItemViewHolder;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;

import java.util.List;

public class SubTypeAdapter extends RecyclerView.Adapter {
	private final ListCallback listener;
	private List<SubTypeInfoEntity> subTypes;
	/**
	 * An adapter position, not a subtypes index; 2 means the first subtype.
	 */
	private int selectedPosition = 2;


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public SubTypeAdapter(ListCallback listener) {
		this.listener = listener;
	}

	public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classification, parent, false);
		return new ItemViewHolder(itemView);
	}

	public void bindItem(final ItemViewHolder holder, final int position) {
		// The two fixed entries show icons; subtype entries show text.
		if (position < 2) {
			holder.textParent.setVisibility(View.INVISIBLE);
			holder.imageParent.setVisibility(View.VISIBLE);
			holder.hasNewBadge.setVisibility(View.INVISIBLE);
		} else {
			holder.textParent.setVisibility(View.VISIBLE);
			holder.imageParent.setVisibility(View.INVISIBLE);
		}

		// The store entry never takes the highlight.
		if (position == 0) {
			holder.image.setImageResource(R.drawable.edit_download_24);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onStoreClick();
				}
			});
		}
		if (position == 1) {
			// The favourites icon switches to its "on" image when it holds the selection.
			if (selectedPosition == position) {
				holder.image.setImageResource(R.drawable.new_favourite_on);

			} else {
				holder.image.setImageResource(R.drawable.new_favourite_off);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedPosition = 1;
					listener.onFavouritesClick();
					notifyDataSetChanged();
				}
			});
		}
		// Adapter positions are shifted back by the two fixed entries; for example, position 4
		// reads subtypes[2].
		int subtracted = position - 2;
		if (position >= 2) {
			final SubTypeInfoEntity subType = subTypes.get(subtracted);
			holder.text.setText(subType.name);
			Log.e("msc", "position = " + position + "  prePosition = " + selectedPosition);
			if (position == selectedPosition) {
				holder.textParent.setBackgroundResource(R.drawable.xml_gary_round_background);
				holder.text.setTextColor(AppContext.getColor2(R.color.bg_white));
			} else {
				holder.textParent.setBackgroundColor(AppContext.getColor2(R.color.bg_white));
				holder.text.setTextColor(AppContext.getColor2(R.color.gary));
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSubTypeSelected(subType.desc);
					// The highlight is styled at once on the tapped view, before the full rebind
					// applies it again.
					holder.textParent.setBackgroundResource(R.drawable.xml_gary_round_background);
					holder.text.setTextColor(AppContext.getColor2(R.color.bg_white));
					selectedPosition = position;
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// With no subtypes the strip is empty, fixed entries included; otherwise it has two more
		// items than subtypes.
		return subTypes != null && subTypes.size() > 0 ? subTypes.size() + 2 : 0;
	}


	public void setSubTypes(List<SubTypeInfoEntity> subTypes, String desc) {
		this.subTypes = subTypes;
		selectedPosition = 0;
		// The last subtype whose desc matches wins; with no match the index stays 0, so the first
		// subtype is highlighted.
		for (int i = 0; i < subTypes.size(); i++) {
			if (subTypes.get(i).desc.equals(desc)) {
				selectedPosition = i;
			}
		}
		// the first two items are the download and favourite entries
		selectedPosition += 2;
		// For example, subtypes [a, b, c] with desc matching b give index 1, then adapter position
		// 3.
		notifyDataSetChanged();
	}
}
