/*
 * Adapter for the local materials list, backed by a private copy of the entries plus one extra
 * "none" cell at adapter position 0. Selection state lives in the ItemCallback listener: cells
 * read the selected material from it to draw the highlight. Clicks write back through
 * onLocalMaterialSelected and then refresh the whole list. getEntity shifts adapter positions down
 * by one to map onto items.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.detail.DetailListFragment.ItemCallback;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.data_service.LocalMaterialInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地素材列表的适配器
 */
public class LocalMaterialAdapter extends RecyclerView.Adapter {

	/**
	 * Holds only real entries; the leading empty cell is added by getItemCount and getItemViewType
	 * and is never stored here.
	 */
	private final List<LocalMaterialInfoEntity> items = new ArrayList<>();

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		this.bindHolder((LocalMaterialHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.createHolder(parent, viewType);
	}

	public LocalMaterialHolder createItemHolder(ViewGroup parent) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_material, parent, false);
		return new LocalMaterialHolder(itemView);
	}

	public EmptyLocalMaterialHolder createEmptyHolder(ViewGroup parent) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_material_none, parent, false);
		return new EmptyLocalMaterialHolder(itemView);
	}

	private String rootPath;
	private ItemCallback listener;

	public LocalMaterialAdapter(String path, ItemCallback listener) {
		this.rootPath = path;
		this.listener = listener;
	}

	public LocalMaterialInfoEntity getEntity(int adapterPosition) {
		// adapterPosition is larger than real position by 1, because of the empty item
		int position = adapterPosition - 1;

		if (position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	/**
	 * 设置数据
	 */
	public synchronized void setEntities(List<LocalMaterialInfoEntity> entries) {
		// The copy is made right away on the calling thread; only the auto-select and the refresh
		// are posted to the main looper.
		if (items != entries) {
			items.clear();
			if (entries != null) {
				items.addAll(entries);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// If nothing is selected yet, the first real entry is selected automatically. For
				// example, entries [a, b] with no current selection make a the selection.
				if (items.size() > 0 && listener.getLocalMaterial() == null) {
					listener.onLocalMaterialSelected(items.get(0), rootPath);
				}
				notifyDataSetChanged();
			}
		});
	}

	public LocalMaterialHolder createHolder(ViewGroup parent, int viewType) {
		// View type 1 is only produced for position 0, giving the "none" layout there and the item
		// layout everywhere else.
		return viewType == 1 ? createEmptyHolder(parent) : createItemHolder(parent);
	}

	public void bindHolder(LocalMaterialHolder holder, int position) {
		// The empty holder never looked up image or gifView, because its initViews does nothing,
		// so binding is skipped for it.
		if (!(holder instanceof EmptyLocalMaterialHolder)) {
			LocalMaterialInfoEntity entity = getEntity(position);
			holder.bindEntity(entity);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 1 : 0;
	}

	@Override
	public int getItemCount() {
		// One extra for the empty cell, so an empty list still shows one row.
		return items.size() + 1;
	}

	public class LocalMaterialHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public View gifView;

		/**
		 * Called from the constructor, before any subclass constructor body runs; an override
		 * replaces all view lookup and click wiring.
		 */
		protected void initViews(View view) {
			image = (ImageView) view.findViewById(R.id.item_image);
			gifView = view.findViewById(R.id.gifview);
			image.setOnClickListener(new SingleClickListener() {
				@Override
				public void onSafeClick(View v) {
					// getAdapterPosition includes the empty cell, and getEntity removes that
					// offset. For example, adapter position 3 maps to items[2].
					LocalMaterialInfoEntity entity = getEntity(getAdapterPosition());
					listener.onLocalMaterialSelected(entity, rootPath);
					notifyDataSetChanged();
				}
			});
			gifView.setOnClickListener(new SingleClickListener() {
				@Override
				public void onSafeClick(View view) {
					// Tapping the highlight overlay on the selected cell asks the listener to
					// refresh the panel instead of changing the selection.
					listener.refreshPanel();
				}
			});
		}

		public LocalMaterialHolder(View itemView) {
			super(itemView);

			initViews(itemView);
		}

		public void bindEntity(LocalMaterialInfoEntity entity) {
			// highlight selected item
			LocalMaterialInfoEntity selected = listener.getLocalMaterial();
			// The highlight follows the listener's selection through equals, not through the
			// adapter position.
			if (selected != null && selected.equals(entity)) {
				gifView.setVisibility(View.VISIBLE);
			} else {
				gifView.setVisibility(View.GONE);
			}

			// The thumbnail path is resolved against the root folder and fitted to a square of
			// list_item_width. It is only ever shrunk, never enlarged, then center-cropped.
			Picasso.with(itemView.getContext())
					.load(LocalMaterialInfoEntity.getPicassoPath(rootPath, entity.originFileThumbSmall))
					.resize(AppContext.getDimensionPixelSize(R.dimen.list_item_width), AppContext.getDimensionPixelSize(R.dimen.list_item_width))
					.onlyScaleDown()
					.centerCrop()
					.into(image);
		}
	}

	public class EmptyLocalMaterialHolder extends LocalMaterialHolder {

		@Override
		protected void initViews(View view) {

		}

		public EmptyLocalMaterialHolder(View itemView) {
			super(itemView);

			// Clicking the "none" cell passes null as the selection, and the full refresh then
			// removes any highlight.
			itemView.setOnClickListener(new SingleClickListener() {
				@Override
				public void onSafeClick(View v) {
					listener.onLocalMaterialSelected(null, rootPath);
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void bindEntity(LocalMaterialInfoEntity entity) {
			super.bindEntity(entity);
		}
	}

}
