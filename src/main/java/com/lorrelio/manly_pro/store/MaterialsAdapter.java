/*
 * Shows store materials as a RecyclerView grid of StickerViewHolder cells, loading each thumbnail
 * with Picasso and choosing a corner sign from download, purchase and file state. setMaterials or
 * addMaterials fill the list, and bindItem sizes each cell and wires two taps. The whole-cell tap
 * may open the rate dialog or ProActivity, start a download, or pass the local file to the
 * OnMaterialSelectedListener. The sign tap toggles the favourite flag both in Realm and on the
 * in-memory entity. Taps and download callbacks refresh the whole list, so cells re-read
 * FileDownloader and the file system on their next bind.
 */
package com.lorrelio.manly_pro.store;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.activity.RateDialogActivity;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;
import com.lorrelio.manly_pro.main.fragment.sticker.StickerViewHolder;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FeedbackPrompter;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaterialsAdapter extends RecyclerView.Adapter {
    /**
     * Passed back unchanged to the listener with each selection; setCategory can replace it after
     * construction.
     */
    private String category = "";
    private int categoryIndex;
    private Activity activity;

    private List<MaterialsInfoEntity> materials = new ArrayList<>();
    /**
     * Must be set through setListener before a downloaded item is tapped, because the cell tap
     * calls it with no null check.
     */
    private OnMaterialSelectedListener listener;

    /**
     * The category string is stored as given; only "accessories" and "tattoo" map to an explicit
     * categoryIndex.
     */
    public MaterialsAdapter(Activity activity, String category){
        this.activity = activity;
        this.category = category;

        if ("accessories".equals(category)){
            categoryIndex = 0;
        } else if ("tattoo".equals(category)){
            categoryIndex = 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StickerViewHolder) holder, position);
    }

    /**
     * Every view type gets the same item_sticker layout.
     */
    public StickerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(view);
    }

    public void bindItem(final StickerViewHolder holder, final int position) {
        final MaterialsInfoEntity entity = this.materials.get(position);

        final String originalUrl = entity.originalUrl;

        // The same LayoutParams object is changed and set back, so a recycled cell takes the size
        // of the entity now bound to it.
        ViewGroup.LayoutParams layoutParams = holder.parentLayout.getLayoutParams();
        // The shadow covers the cell while the thumbnail loads, and both Picasso callbacks hide
        // it. The state block further down runs before those callbacks, so for a downloading item
        // the shadow stays visible only until the thumbnail arrives.
        holder.shadowImage.setVisibility(View.VISIBLE);
        // Filter items span the screen width minus 12dp and keep the entity's aspect ratio. For
        // example, at density 3 on a 1080px screen the width is 1080 - 36 = 1044, and a 400x300
        // entity gets a height of 1044 * 0.75 = 783.
        if ("filter".equals(entity.type)) {
            Picasso.with(activity)
                    .load(entity.thumbnailUrl)
                    .resize(ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(12.0F),
                            (int) ((ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(12.0F)) * ((float) entity.height / entity.width)))
                    .into(holder.stickerImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.shadowImage.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.shadowImage.setVisibility(View.INVISIBLE);
                        }
                    });
            layoutParams.width = ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(12.0F);
            layoutParams.height = (int) ((ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(12.0F)) * ((float) entity.height / entity.width));
            holder.parentLayout.setLayoutParams(layoutParams);
        }else {
            Picasso.with(activity)
                    .load(entity.thumbnailUrl)
                    .resize(ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F),
                            ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F))
                    .into(holder.stickerImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.shadowImage.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.shadowImage.setVisibility(View.INVISIBLE);
                        }
                    });
            layoutParams.width = ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F);
            layoutParams.height = ScreenUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(12.0F);
            holder.parentLayout.setLayoutParams(layoutParams);
        }

        // Whether this local file exists decides between showing the favourite heart or the
        // download icon, and between selecting or downloading on tap.
        final File file = MaterialsInfoEntity.getFile(holder.itemView.getContext(), entity);

        // The name badge shows only for a non-empty name that also has a colour. A colour string
        // that Color.parseColor rejects falls back to black instead of failing the bind.
        if (entity.disPlayName != null && !"".equals(entity.disPlayName) && entity.disPlayColor != null) {
            holder.displayNameText.setText(entity.disPlayName);
            int color;
            try {
                color = Color.parseColor(entity.disPlayColor);
            } catch (Exception e) {
                color = Color.BLACK;
            }
            holder.displayNameText.setBackgroundColor(color);
            holder.displayNameText.setVisibility(View.VISIBLE);
        } else {
            holder.displayNameText.setVisibility(View.INVISIBLE);
        }

        // Sign priority runs in this order: an active download shows the progress bar, then a
        // locked VIP item shows the pro icon, then a downloaded file shows the heart, and
        // otherwise the download icon is shown.
        Boolean isDownloading = FileDownloader.isDownloading(originalUrl);
        if (isDownloading){
            holder.progressBar.setVisibility(View.VISIBLE);

            holder.signImage.setVisibility(View.INVISIBLE);
            holder.shadowImage.setVisibility(View.VISIBLE);
        }else{
            holder.shadowImage.setVisibility(View.GONE);
            // This is the same lock test that both tap handlers use: billing not ready and a
            // nonzero isVip. It shows the pro icon even when the file is already on disk.
            if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.signImage.setVisibility(View.VISIBLE);
                holder.signImage.setImageResource(R.drawable.icon_pro);
            }else {
                if (file.exists()) {
                    Log.e("msc", "-> uniqueId = " + entity.uniqueID +
                            " entity.isFavourite = " + entity.isFavourite);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.signImage.setVisibility(View.VISIBLE);
                    holder.signImage.setImageResource(R.drawable.xml_like_stoe);
                    // The like drawable's selected state mirrors isFavourite == 1, which the sign
                    // tap flips in memory.
                    holder.signImage.setSelected(entity.isFavourite == 1);
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.signImage.setVisibility(View.VISIBLE);
                    holder.signImage.setImageResource(R.drawable.downloadstore_32);
                }
            }
        }

        holder.itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Limited-free materials show the rate dialog until the feedback guide has been seen
                if (FeedbackPrompter.shouldShowCommentPrompt() && entity.isLimitedFree == 1) {
                    // Once the guide flag is true the tap falls through to download or select. For
                    // limited-free items under this prompt condition, the VIP lock test in the
                    // else branch is not reached.
                    if (!AppContext.getPrefs("setting")
                            .getBoolean("key_has_feedback_guide_once", false)) {
                        RateDialogActivity.showForMaterial(activity, entity);
                        return;
                    }
                } else if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
                    ProActivity.start(v.getContext());
                    return;
                }
                // Taps during a running download do nothing. Otherwise the tap either starts the
                // download or hands the existing file to the listener, then refreshes so the cell
                // redraws in its new state.
                if (!FileDownloader.isDownloading(originalUrl)) {
                    if (!file.exists()) {
                        downloadMaterial(originalUrl, entity);
                    } else {
                        listener.onMaterialSelected(category, entity, file);
                    }
                    // Posting defers the refresh until the current click handling has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        // The sign icon has its own handler without SingleClickListener. Taps on it skip the rate
        // prompt and the debounce.
        holder.signImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same lock test as the display, so a locked item opens ProActivity
                // instead of toggling or downloading.
                if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
                    ProActivity.start(holder.itemView.getContext());
                } else {
                    if (file.exists()) {
                        Log.e("msc", "--> uniqueId = " + entity.uniqueID +
                                " entity.isFavourite = " + entity.isFavourite);
                        // The Realm instance is opened before toggleFlag and closed right after,
                        // so the flag on the CachedMaterial with this uniqueID is flipped in one
                        // open–close span.
                        RealmManager.getInstance().getRealm(activity);
                        RealmManager.getInstance().toggleFlag(CachedMaterial.class, "uniqueID", entity.uniqueID);
                        RealmManager.getInstance().close();
                        Log.e("msc", "----> uniqueId = " + entity.uniqueID +
                                " entity.isFavourite = " + entity.isFavourite);
                        // The position captured at bind time is used to flip the cached entity
                        // too, so the next bind shows the new heart state without reloading from
                        // Realm.
                        MaterialsInfoEntity entity1 = materials.get(position);
                        entity1.isFavourite = entity1.isFavourite == 1 ? 0 : 1;
                        materials.set(position, entity1);
                        holder.signImage.setSelected(entity1.isFavourite == 1);
                    } else {
                        downloadMaterial(originalUrl, entity);
                    }
                    notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Refreshes the list when a download starts, so bindItem sees isDownloading and shows the
     * progress bar. It refreshes again when the download finishes, so the file check shows the
     * heart. onProgress is left empty, so there is no per-step update. Each refresh is posted to
     * the main looper, so notifyDataSetChanged runs on the main thread whatever thread
     * FileDownloader calls back on.
     */
    private void downloadMaterial(String url, final MaterialsInfoEntity entity) {
        FileDownloader.download(url, new DownloadCallback() {
            @Override
            public void onStart() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished(String filePath) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports zero rows.
        return this.materials != null && this.materials.size() > 0 ? this.materials.size() : 0;
    }

    /**
     * Replaces the adapter's own list contents with the given entries and logs each one's
     * favourite flag. The entity objects are shared, so the sign tap's isFavourite flip also
     * changes the caller's objects.
     */
    public void setMaterials(List<MaterialsInfoEntity> materials){
        this.materials.clear();
        for (MaterialsInfoEntity entity : materials) {
            Log.e("msc", "entity = " + entity.uniqueID + "  entity.isFav = " + entity.isFavourite);
            this.materials.add(entity);
        }
        notifyDataSetChanged();
    }

    public void setListener(OnMaterialSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Appends after the current entries, keeping the positions already bound, then refreshes.
     */
    public void addMaterials(List<MaterialsInfoEntity> materials){
        if (this.materials != null) {
            this.materials.addAll(materials);
            notifyDataSetChanged();
        }
    }

    /**
     * Only replaces the string handed to the listener; categoryIndex and the bound cells stay as
     * they are.
     */
    public void setCategory(String category) {
        this.category = category;
    }
}
