/*
 * Generic RecyclerView adapter base for material lists. updateData stores the category, converts
 * the entries through the subclass's copyToList, and hands the result to setItems. setItems
 * replaces the public items list on the main thread and puts a null placeholder at index 0.
 * Binding casts each holder to H and passes it the item at its position, so the placeholder slot
 * binds null.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMaterialAdapter<T extends MaterialsInfoEntity, H extends BaseMaterialHolder<T>> extends RecyclerView.Adapter {
	public final List<T> items = new ArrayList<>();
	private String category = "All";

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast is unchecked; it relies on the subclass's onCreateViewHolder returning H.
		bindHolder((H) holder, position);
	}

	public String getCategory() {
		return category;
	}

	public T getItem(int position) {
		// Positions outside the list return null, the same value the placeholder slot at index 0
		// holds.
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public abstract void toggleFavourite();

	public abstract ArrayList<T> copyToList(List<MaterialsInfoEntity> entries);

	public synchronized void updateData(List<MaterialsInfoEntity> entries, String category) {
		this.category = category;
		ArrayList<T> copyList = copyToList(entries);
		setItems(copyList);
	}

	public synchronized void setItems(final List<T> entries) {
		// The list change runs in a task posted to the main looper, so it happens after this
		// method returns and RecyclerView sees it on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (items != entries){
					items.clear();
					if (entries != null) {
						items.addAll(entries);
					}
				}
				// The null at index 0 gives every list a leading "none" entry, so real entries
				// start at position 1.
				items.add(0, null); //添加none在首位
				notifyDataSetChanged();
			}
		});

	}

	public void bindHolder(H holder, int position) {
		T entity = getItem(position);
		holder.bindEntity(entity, position);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

}
