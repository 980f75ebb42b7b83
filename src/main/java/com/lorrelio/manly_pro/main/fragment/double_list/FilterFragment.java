/*
 * Shows filter materials as cells with previews rendered from the host's base bitmap. Users can
 * pick a filter, download its file, mark it as a favourite or choose the leading "no filter" cell.
 * The host is a parent fragment or activity that implements FilterHost, found in onAttach; it
 * supplies the bitmap and receives selection events. initView builds the FilterHelper from that
 * bitmap, and binding asks it for previews, falling back to Picasso thumbnails when the file is
 * absent or rendering fails. The adapter's selectedId marks the chosen item (0 meaning none) and
 * is read by holders, click handlers, clearSelection and toggleFavourite.
 */
package com.lorrelio.manly_pro.main.fragment.double_list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialAdapter;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialHolder;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.FilterHelper;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Material list of filters. Previews are rendered from the host's base bitmap by a FilterHelper
 * that initView creates and releasePreviewRenderer releases.
 */
public class FilterFragment extends MaterialsListFragment {
    /**
     * Null until initView and again after releasePreviewRenderer; while null, bindEntity skips
     * preview rendering for downloaded items, so those cells keep whatever image they last showed.
     */
    private FilterHelper filterLoader;

    /**
     * getBaseBitmap is read once per initView; onItemSelected gets the entity, its local file, the
     * stored intensity and fromUser true on taps; onNoneSelected comes from the position 0 cell;
     * getBitmapProvider receives the material list on every updateData.
     */
    public interface FilterHost {
        Bitmap getBaseBitmap();
        void onItemSelected(FilterMaterialsInfoEntity filterMaterialEntity, File file, float intensity, boolean fromUser);
        void onNoneSelected();
        FilterImageCache getBitmapProvider();
    }

    public class FilterAdapter extends BaseMaterialAdapter<FilterMaterialsInfoEntity, FilterAdapter.FilterViewHolder> {
        /**
         * Intensity per material, keyed by uniqueID; written only for the selected item through
         * setItemProgress, and missing keys fall back to the default in getProgress.
         */
        private SparseArray<Float> progressMap = new SparseArray<>();
        /**
         * uniqueID of the selected material; 0 is reserved for the "no filter" cell.
         */
        private int selectedId = 0;
        private final Context context;
        private final FilterHost host;

        private String accessoriesKey = "accessories";
        private String hairKey = "hair";
        private String beardKey = "beard";

        public FilterAdapter(Context context, FilterHost host) {
            this.context = context;
            this.host = host;
        }

        /**
         * Untouched items report 0.66666667f, so a first tap on a filter passes about two thirds
         * to onItemSelected; after setItemProgress(0.3f) on it, later taps pass 0.3f.
         */
        private float getProgress(FilterMaterialsInfoEntity entity) {
            Float progress = progressMap.get(entity.uniqueID);
            if (progress == null) progress = 0.66666667f;

            return progress;
        }

        public void setItemProgress(float progress) {
            // While nothing is selected, slider changes are dropped instead of being stored under
            // key 0.
            if (selectedId != 0) {
                progressMap.put(selectedId, progress);
            }
        }

        /**
         * Walks every item and starts a download for each one whose file is missing, then
         * refreshes all cells so downloading overlays appear. It holds the adapter lock shared
         * with updateData and setItems.
         */
        private synchronized void downloadMissingFiles() {
            for (int i = 0; i < getItemCount(); i++) {
                FilterMaterialsInfoEntity entity = (FilterMaterialsInfoEntity) getItem(i);

                if (entity == null) continue;

                String url = entity.originalUrl;
                File file = MaterialsInfoEntity.getFile(getContext(), entity);

                // Skipping URLs already in progress avoids a second download of the same file;
                // skipping existing files avoids downloading it again.
                if (FileDownloader.isDownloading(url) || file.exists()) continue;

                downloadThumbnail(url, entity, file);
            }

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored, so every row, including the "no filter" cell, uses the same
            // holder class.
            return buildViewHolder(parent, viewType);
        }

        @Override
        public synchronized void updateData(List<MaterialsInfoEntity> data, String category) {
            // The host's bitmap provider gets its own list of wrapped entities before the base
            // class stores the raw data.
            FilterFragment.this.host.getBitmapProvider().setMaterials(copyToList(data));
            super.updateData(data, category);
        }

        @Override
        public ArrayList<FilterMaterialsInfoEntity> copyToList(List<MaterialsInfoEntity> data) {
            // Wraps each entity together with its local file from MaterialsInfoEntity.getFile; the
            // file need not exist yet, and an empty input gives an empty list.
            ArrayList<FilterMaterialsInfoEntity> list = new ArrayList<>();
            for (MaterialsInfoEntity entity : data) {
                FilterMaterialsInfoEntity filterEntity
                        = new FilterMaterialsInfoEntity(entity, MaterialsInfoEntity.getFile(context, entity));
                list.add(filterEntity);
            }

            return list;
        }

        @Override
        public synchronized void setItems(List<FilterMaterialsInfoEntity> items) {
            super.setItems(items);

            // RecyclerView refreshes belong on the main thread, so a call from a worker thread
            // posts the refresh to the main looper, where it runs after this method returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyDataSetChanged();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void toggleFavourite() {
            Log.e("msc", "  " + selectedId);
            // With no material selected there is nothing to toggle.
            if (selectedId == 0) {
                return;
            }

            FilterMaterialsInfoEntity found = null;
            int pos = 0;
            // The scan does not stop at a match, so if two items share the selected uniqueID the
            // later one is toggled.
            for (int i = 0; i < items.size(); i++) {
                FilterMaterialsInfoEntity item = items.get(i);
                if (item != null && selectedId == item.uniqueID) {
                    found = item;
                    pos = i;
                }
            }

            if (found != null) {
                final boolean isVipAvailable = BillingHelper.getInstance().isReady();
                // A VIP item while billing is not ready opens the Pro screen instead of changing
                // the flag.
                if (!isVipAvailable && found.isVip != 0) {
                    ProActivity.start(context);
                } else {
                    // The Realm instance is opened before toggleFlag flips the stored
                    // CachedMaterial flag matched by uniqueID, and closed after it.
                    RealmManager.getInstance().getRealm(context);
                    RealmManager.getInstance().toggleFlag(CachedMaterial.class, "uniqueID", found.uniqueID);

                    RealmManager.getInstance().close();
                    Log.e("msc", "entity.isFavourite = " + found.isFavourite);

                    // The in-memory copy is flipped too so the heart updates without reloading: 1
                    // becomes 0, and any other value becomes 1.
                    found.isFavourite = found.isFavourite != 1 ? 1 : 0;
                    items.set(pos, found);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Keeps preview state across rebinds: bitmapLoaded and cachedBitmap say whether a rendered
         * preview is showing, and currentFilterType holds the filter type last bound, so rebinding
         * an item of the same type skips rendering again.
         */
        public class FilterViewHolder extends BaseMaterialHolder<FilterMaterialsInfoEntity> {
            private boolean bitmapLoaded = false;
            /**
             * When a Picasso thumbnail finishes after a rendered preview already arrived, the
             * preview is put back so the fallback thumbnail does not cover it.
             */
            private Callback picassoCallback = new Callback() {
                @Override
                public void onSuccess() {
                    if (bitmapLoaded) {
                        image.setImageBitmap(cachedBitmap);
                    }
                }

                @Override
                public void onError() {

                }
            };

            /**
             * Starts at 0, so the first bind of an item whose filter type is 0 counts as
             * unchanged.
             */
            private int currentFilterType;
            private Bitmap cachedBitmap;


            public FilterViewHolder(ViewGroup parent) {
                super(parent);
            }

            @Override
            public void bindEntity(FilterMaterialsInfoEntity entity, int position) {
                if (position != 0) {
                    super.bindEntity(entity, position);

                    final FilterMaterialsInfoEntity entity1 = entity;
                    final File file = MaterialsInfoEntity.getFile(itemView.getContext(), entity);

                    // Example: a holder that showed type 3 and is now bound to type 5 drops its
                    // cached preview and renders again.
                    boolean filterTypeChanged = currentFilterType != entity.getFilterEntity().getType();

                    if (filterTypeChanged) {
                        bitmapLoaded = false;
                        cachedBitmap = null;
                    }

                    currentFilterType = entity.getFilterEntity().getType();

                    // A downloaded file gets a rendered preview; a missing one gets the remote
                    // small thumbnail.
                    if (file != null && file.exists()) {
                        // gifView marks the selected cell, and only on downloaded items.
                        if (selectedId == entity.uniqueID) {
                            gifView.setVisibility(View.VISIBLE);
                        } else {
                            gifView.setVisibility(View.GONE);
                        }

                        // Rendering is requested only when this holder is not already showing a
                        // preview for this filter type.
                        if ((filterTypeChanged || !bitmapLoaded) && filterLoader != null) {
                            // A non-null return is shown at once below; the callback's later
                            // result is applied only if the holder still shows the same entity.
                            Bitmap cached = filterLoader.getPreview(entity.getFilterEntity(), new FilterHelper.BitmapCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    // the holder may have been rebound to another item meanwhile
                                    if (entity1.equals(getItem(getAdapterPosition()))) {
                                        bitmapLoaded = true;
                                        cachedBitmap = bitmap;
                                        image.setImageBitmap(cachedBitmap);
                                    } else {
                                        // the cell that shows it now (refused while this render
                                        // was pending) takes the cached preview on a rebind
                                        notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    // Failure falls back to the 52 dp remote thumbnail, again only
                                    // while the holder still shows this entity.
                                    if (entity1.equals(getItem(getAdapterPosition()))) {
                                        Picasso.with(image.getContext())
                                                .load(entity1.thumbnailSmallUrl)
                                                .resize(DensityUtils.dpToPx(52.0F), DensityUtils.dpToPx(52.0F))
                                                .centerCrop()
                                                .into(image, picassoCallback);
                                    }
                                }
                            });

                            // When the type changed and nothing is cached yet, the cell is blanked
                            // so the previous filter's preview is not shown for this item while
                            // rendering runs.
                            if (filterTypeChanged && cached == null && !bitmapLoaded) {
                                image.setImageDrawable(null);
                            } else if (cached != null) {
                                bitmapLoaded = true;
                                image.setImageBitmap(cached);
                            }
                        }
                    } else {
                        // Preview state is dropped so that, once the file is downloaded, the next
                        // bind renders afresh.
                        bitmapLoaded = false;
                        cachedBitmap = null;

                        gifView.setVisibility(View.GONE);

                        Picasso.with(image.getContext())
                                .load(entity.thumbnailSmallUrl)
                                .resize(DensityUtils.dpToPx(52.0F), DensityUtils.dpToPx(52.0F))
                                .centerCrop()
                                .into(image, picassoCallback);
                    }

                    final String url = entity.originalUrl;

                    // Overlay order: a running download shows spinner and shadow; otherwise a
                    // locked VIP item shows the pro badge, a downloaded item hides the icon but
                    // sets its favourite state, and anything else shows the download icon.
                    if (FileDownloader.isDownloading(url)) {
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
                            // Locked VIP items open the Pro screen, and taps are ignored while the
                            // file is downloading.
                            if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
                                ProActivity.start(itemView.getContext());
                            } else if (!FileDownloader.isDownloading(url)) {
                                if (file != null && file.exists()) {
                                    // Tapping the already selected item keeps the selection and
                                    // does not call the host again.
                                    int oldSelectedId = selectedId;
                                    selectedId = entity.uniqueID;

                                    if (oldSelectedId != entity.uniqueID) {
                                        host.onItemSelected(entity, file, getProgress(entity), true);
                                    }
                                } else if ("All".equals(getCategory())) {
                                    downloadThumbnail(url, entity, file);
                                } else {
                                    downloadMissingFiles();
                                }

                                // Full refresh so the previously selected cell loses its gifView.
                                notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // position 0 is the "no filter" item
                    int resId;

                    // The "no filter" cell is highlighted with the color_0089ff background and
                    // white icon while nothing is selected, and shown black on white otherwise.
                    if (selectedId == 0) {
                        image.setBackgroundColor(context.getResources().getColor(R.color.color_0089ff));
                        resId = R.drawable.none_white;
                    } else {
                        image.setBackgroundColor(Color.WHITE);
                        resId = R.drawable.none_black;
                    }

                    // If loading with centerInside throws, the resource is loaded again without
                    // it.
                    try {
                        Picasso.with(image.getContext()).load(resId)
                                .centerInside()
                                .into(image);
                    } catch (Exception e) {
                        Picasso.with(image.getContext()).load(resId)
                                .into(image);
                    }

                    gifView.setVisibility(View.GONE);
                    downloading.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.INVISIBLE);
                    download.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.INVISIBLE);

                    // The host is told first, then the selection is cleared and all cells redrawn.
                    itemView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            host.onNoneSelected();
                            selectedId = 0;

                            notifyDataSetChanged();
                        }
                    });
                }
            }

        }

        /**
         * Starts FileDownloader.download for url; the start and finish callbacks post refreshes to
         * the main looper, so they work whichever thread calls them.
         */
        private void downloadThumbnail(String url, final FilterMaterialsInfoEntity entity, final File file) {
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
                public void onFinished(String path) {
                    ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
                        @Override
                        public void run() {
                            if (!file.exists())
                                throw new RuntimeException("error");
                        }

                        @Override
                        public String toast() {
                            return "debug crash";
                        }
                    });

                    // Attaches the downloaded file to the entity's filter data, which later
                    // previews are rendered from.
                    entity.getFilterEntity().setFile(file);

                    if (FilterAdapter.this.selectedId == entity.uniqueID) {
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        public FilterAdapter.FilterViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(parent);
        }
    }

    /**
     * Later binds skip rendering until initView creates a new helper; a second call does nothing.
     */
    public void releasePreviewRenderer() {
        if (filterLoader != null) {
            filterLoader.release();
            filterLoader = null;
        }
    }

    /**
     * Applies to the adapter's selected item; does nothing before createDetailAdapter has run.
     */
    public void setProgress(float progress) {
        if (adapter != null) {
            adapter.setItemProgress(progress);
        }
    }

    private FilterAdapter adapter;
    private FilterHost host;
    /**
     * Stores type "filter" in the arguments bundle, creating the bundle when absent.
     */
    public FilterFragment() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("type", "filter");
        setArguments(bundle);
    }
    @Override
    public void initView(View rootView) {
        super.initView(rootView);
        // host must already be set by onAttach; the base bitmap is read only here.
        filterLoader = new FilterHelper(host.getBaseBitmap(), "1101");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment implementing FilterHost wins over the activity; if neither implements
        // it, host stays as it was.
        if (getParentFragment() instanceof FilterHost) {
            host = (FilterHost) getParentFragment();
        } else if (context instanceof FilterHost) {
            host = (FilterHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the host.
        host = null;
    }

    /**
     * The selection is reset at once; the redraw is posted only while the fragment is added.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.selectedId = 0;
            if (isAdded()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected BaseMaterialAdapter createDetailAdapter() {
        // The adapter keeps the host value current at this call; a later change to the fragment's
        // host field is not seen by it.
        return adapter = new FilterAdapter(getContext(), host);
    }

    @Override
    public void toggleFavourite() {
        // Requires createDetailAdapter to have run, since adapter is used without a null check.
        adapter.toggleFavourite();
    }
}
