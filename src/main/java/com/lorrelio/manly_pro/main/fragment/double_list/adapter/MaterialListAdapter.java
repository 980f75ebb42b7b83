/*
 * Adapter for downloadable materials that tracks one selected material by uniqueID, with 0 meaning
 * the "none" entry. When the list is replaced, applyEntity re-selects the remembered material or
 * picks a default, downloading it first if its file is missing. Cell clicks either start a preview
 * download, choose the material, or open the upgrade or rating screens. Download callbacks post
 * list refreshes to the main looper. The holders map lets progress updates find the cell that
 * shows a given material.
 */
package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.activity.RateDialogActivity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsSelectionListener;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FeedbackPrompter;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 素材适配器
 */
public class MaterialListAdapter extends BaseMaterialAdapter<MaterialsInfoEntity, MaterialListAdapter.MaterialViewHolder> {
	private final Activity activity;
	/**
	 * Maps uniqueID to the holder most recently bound for it; a recycled holder can stay mapped
	 * under an old ID, which is why readers compare holder.uniqueId too.
	 */
	private Map<Integer, MaterialViewHolder> holders = new HashMap<>();
	private final MaterialsSelectionListener listener;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createMaterialHolder(parent, viewType);
	}

	public MaterialListAdapter(Activity activity, MaterialsSelectionListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public MaterialViewHolder createMaterialHolder(ViewGroup parent, int viewType) {
		return new MaterialViewHolder(parent);
	}

	/**
	 * 0 means no material is selected; the "none" cell then shows as active.
	 */
	private int selectedUid = 0;

	private String accessoriesType = "accessories";
	private String hairType = "hair";
	private String beardType = "beard";

	/**
	 * @param entity 当前的素材对象
	 */
	private void applyEntity(MaterialsInfoEntity entity) {
		Log.e("msc", "perUid = " + selectedUid);

		// With a remembered selection, the item with that uniqueID in the current items is applied
		// again and the passed entity is ignored.
		if (selectedUid != 0) {
			for (MaterialsInfoEntity item : items) {
				if (item != null && item.uniqueID == selectedUid) {
					String originalUrl = item.originalUrl;
					File file = MaterialsInfoEntity.getFile(activity, item);
					// A beard material is applied only while MainActivity.beardSelecting is set,
					// and the flag is cleared once it passes this check.
					if (item.type.equals(beardType) && !MainActivity.beardSelecting) {
						return;
					} else {
						MainActivity.beardSelecting = false;
					}

					if (file.exists()) {
						listener.onMaterialChosen(item, file, false, new int[]{0, 0});
						selectedUid = item.uniqueID;
					} else {
						downloadThenSelect(originalUrl, item, file);
					}
				}
			}
		} else {
			// Without a remembered selection, the listener's current material takes the place of
			// the default when both have the same type.
			if (listener != null && listener.getCurrentMaterial() != null) {
				MaterialsInfoEntity current = listener.getCurrentMaterial();
				if (current.type.equals(entity.type)) {
					entity = current;
				}
			}

			String originalUrl = entity.originalUrl;
			File file = MaterialsInfoEntity.getFile(activity, entity);
			if (entity.type.equals(beardType) && !MainActivity.beardSelecting) return;
			MainActivity.beardSelecting = false;

			// A file already on disk is applied at once with no animation origin; otherwise the
			// selection is made when the download finishes.
			if (file.exists()) {
				listener.onMaterialChosen(entity, file, false, new int[]{0, 0});
				selectedUid = entity.uniqueID;
			} else {
				downloadThenSelect(originalUrl, entity, file);
			}
		}
	}

	@Override
	public ArrayList copyToList(List entries) {
		ArrayList<MaterialsInfoEntity> r = new ArrayList<>();
		r.addAll(entries);
		return r;
	}

	@Override
	public synchronized void setItems(List entries) {
		super.setItems(entries);
		// entries here is the list from copyToList, without the null placeholder, so
		// entries.get(0) is a real entity. Auto-apply needs more than one entry.
		int size = entries.size();
		if (size > 1) applyEntity((MaterialsInfoEntity) entries.get(0));
	}


	@Override
	public void toggleFavourite() {
		Log.e("msc", "  " + selectedUid);
		// Nothing to toggle while the "none" entry is selected.
		if (selectedUid == 0) {
			return;
		}
		int targetPosition = 0;
		MaterialsInfoEntity targetEntity = null;
		// Scans every position and keeps the last match; null placeholders are skipped.
		for (int position = 0; position < items.size(); position++) {
			MaterialsInfoEntity entity = items.get(position);
			if (entity != null && selectedUid == entity.uniqueID) {
				targetEntity = entity;
				targetPosition = position;
			}
		}

		if (targetEntity != null) {
			// The flag can be toggled when BillingHelper reports ready or the material is not VIP
			// (isVip == 0); otherwise the upgrade screen opens.
			if (BillingHelper.getInstance().isReady() || targetEntity.isVip == 0) {
				RealmManager.getInstance().getRealm(activity);
				// The stored CachedMaterial flag is flipped first, then the in-memory copy is
				// flipped to match, so the heart icon shows the new value on the next bind.
				RealmManager.getInstance().toggleFlag(CachedMaterial.class, "uniqueID", targetEntity.uniqueID);
				RealmManager.getInstance().close();
				Log.e("msc", "entity.isFavourite = " + targetEntity.isFavourite);
				targetEntity.isFavourite = targetEntity.isFavourite == 1 ? 0 : 1;
				items.set(targetPosition, targetEntity);
				notifyDataSetChanged();
			} else {
				ProActivity.start(activity);
			}
		}
	}

	/**
	 * 下载完成后记录log并选中该素材
	 */
	private void downloadThenSelect(final String url, final MaterialsInfoEntity entity, final File file) {
		// Download callbacks may arrive off the main thread, so list refreshes are posted to the
		// main looper.
		FileDownloader.download(url, new DownloadCallback() {
			@Override
			public void onStart() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MaterialListAdapter.this.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onProgress(float progress) {

			}

			@Override
			public void onFinished(String path) {
				// Selection is recorded on completion, not at start, so the cell is only marked
				// selected once the file exists.
				selectedUid = entity.uniqueID;
				EventLogger.create2(activity);
				EventLogger.logResourceDownload(entity.uniqueID);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MaterialListAdapter.this.notifyDataSetChanged();
					}
				});

				// Passes the file computed before the download rather than the path reported by
				// the downloader.
				listener.onMaterialChosen(entity, file, false, new int[]{0, 0});
			}
		});
	}

	/**
	 * 下载素材，显示进度，完成后只更新界面
	 */
	private void downloadPreview(final String url, final int uniqueID) {
		FileDownloader.download(url, new DownloadCallback() {
			@Override
			public void onStart() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MaterialListAdapter.this.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onProgress(final float progress) {
				// Progress runs from 0 to 1 and is scaled to a percent, for example 0.37 becomes
				// 37. The update is skipped if the mapped holder now shows a different material.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MaterialViewHolder holder = holders.get(uniqueID);
						if (holder != null && holder.uniqueId == uniqueID) {
							holder.downloading.setProgress((int) (progress * 100));
						}
					}
				});
			}

			@Override
			public void onFinished(String path) {
				// Unlike downloadThenSelect, finishing here only logs and refreshes; the material
				// is not selected.
				EventLogger.create2(activity);
				EventLogger.logResourceDownload(uniqueID);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MaterialListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		});
	}

	public class MaterialViewHolder extends BaseMaterialHolder<MaterialsInfoEntity> implements Callback {

		public MaterialViewHolder(ViewGroup parent) {
			super(parent);
		}

		@Override
		public void bindEntity(final MaterialsInfoEntity entity, int position) {
			// The base call sets the download icon and label first; the branches below override
			// visibility for the states this adapter knows about.
			super.bindEntity(entity, position);
			if (position != 0) {
				uniqueId = entity.uniqueID;
				// Registers this holder so preview downloads can update its progress ring.
				holders.put(uniqueId, MaterialViewHolder.this);

				// The shadow covers the thumbnail while it loads; onSuccess and onError hide it.
				shadow.setVisibility(View.VISIBLE);

				final String url = entity.thumbnailSmallUrl;

				// If the resized load throws, the thumbnail is loaded again without resizing.
				try {
					Picasso.with(image.getContext()).load(url)
							.resize(DensityUtils.dpToPx(52.0F), DensityUtils.dpToPx(52.0F))
							.centerCrop()
							.into(image, MaterialViewHolder.this);
				} catch (Exception e) {
					Picasso.with(image.getContext()).load(url).into(image, MaterialViewHolder.this);
				}
				final String originalUrl = entity.originalUrl;
				final File file = MaterialsInfoEntity.getFile(itemView.getContext(), entity);

				// gifView marks the selected material.
				if (selectedUid == entity.uniqueID) {
					gifView.setVisibility(View.VISIBLE);
				} else {
					gifView.setVisibility(View.GONE);
				}

				if (entity.type.equals("Overlay")) {
					overlay.setVisibility(View.VISIBLE);
					editAnim.setVisibility(View.GONE);
				} else {
					editAnim.setVisibility(View.VISIBLE);
					overlay.setVisibility(View.GONE);
				}

				// Icon precedence: an active download shows the progress ring; otherwise a locked
				// VIP material shows the pro badge; otherwise a downloaded file hides the icon but
				// keeps the heart state; otherwise the download arrow shows.
				if (FileDownloader.isDownloading(originalUrl)) {
					downloading.setVisibility(View.VISIBLE);
					shadow.setVisibility(View.VISIBLE);
					download.setVisibility(View.INVISIBLE);
				} else {
					shadow.setVisibility(View.GONE);

					if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
						downloading.setVisibility(View.INVISIBLE);
						download.setVisibility(View.VISIBLE);
						download.setImageResource(R.drawable.icon_pro);
					} else if (file.exists()) {
						Log.e("msc", "uniqueId = " + entity.uniqueID + " entity.isFavourite = " + entity.isFavourite);
						downloading.setVisibility(View.INVISIBLE);
						download.setVisibility(View.INVISIBLE);
						download.setImageResource(R.drawable.xml_like);
						download.setSelected(entity.isFavourite == 1);
					} else {
						downloading.setVisibility(View.INVISIBLE);
						download.setVisibility(View.VISIBLE);
						download.setImageResource(R.drawable.edit_download_24);
					}
				}

				itemView.setOnClickListener(new SingleClickListener() {
					@Override
					public void onSafeClick(View v) {
						// For limited-free materials, while the feedback prompt is due and the
						// guide has never been shown, the rating dialog opens instead. In this
						// branch the VIP check below is skipped.
						if (FeedbackPrompter.shouldShowCommentPrompt() && entity.isLimitedFree == 1) {
							if (!AppContext.getPrefs("setting").getBoolean("key_has_feedback_guide_once", false)) {
								RateDialogActivity.showForMaterial(activity, entity);
								return;
							}
						} else {
							if (BillingHelper.getInstance().isReady() || entity.isVip == 0) {
							} else {
								ProActivity.start(itemView.getContext());
								return;
							}
						}
						// While this material is downloading, clicks do nothing.
						boolean downloading = FileDownloader.isDownloading(originalUrl);
						if (!downloading) {
							// The first tap on an undownloaded material only starts a preview
							// download; a later tap selects it.
							if (!file.exists()) {
								MaterialListAdapter.this.downloadPreview(originalUrl, entity.uniqueID);
							} else {
								if (!downloading) {
									if (selectedUid != entity.uniqueID) {
										int[] positions = new int[2];
										// The cell's on-screen position is passed so the listener
										// can animate from it.
										itemView.getLocationOnScreen(positions);

										listener.onMaterialChosen(entity, file, true, positions);
										selectedUid = entity.uniqueID;
									} else {
										// Tapping the selected material again asks for a page
										// refresh, except for Overlay materials.
										if (entity.type.equals("Overlay")) {
										} else {
											listener.onPageRefresh();
										}
									}
								}
							}
							Log.e("msc", "perUid = " + selectedUid);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									MaterialListAdapter.this.notifyDataSetChanged();
								}
							});
						}
					}
				});


			} else {
				// The "none" cell shows as active (blue background, white icon) only when nothing
				// is selected.
				int ic = selectedUid == 0 ? R.drawable.none_white : R.drawable.none_black;
				if (selectedUid == 0) {
					image.setBackgroundColor(activity.getResources().getColor(R.color.color_0089ff));
				} else {
					image.setBackgroundColor(Color.WHITE);
				}
				image.setImageResource(ic);

				gifView.setVisibility(View.GONE);
				overlay.setVisibility(View.GONE);
				downloading.setVisibility(View.INVISIBLE);
				shadow.setVisibility(View.INVISIBLE);
				download.setVisibility(View.INVISIBLE);

				itemView.setOnClickListener(new SingleClickListener() {
					@Override
					public void onSafeClick(View v) {
						// The listener is cleared before selectedUid is reset, then the list
						// refreshes so the highlight moves to this cell.
						listener.onMaterialCleared();
						selectedUid = 0;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								MaterialListAdapter.this.notifyDataSetChanged();
							}
						});
					}
				});
			}
		}

		@Override
		public void onSuccess() {
			shadow.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onError() {
			shadow.setVisibility(View.INVISIBLE);
		}
	}
}
