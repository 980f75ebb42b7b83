/*
 * Shows a horizontal strip of filters and lets the user pick, clear, favourite or step through
 * them. The strip is filled first from Realm rows of type "filter" and then from the server. Every
 * list given to the adapter is also copied into the listener's FilterImageCache, and
 * selectPrevious and selectNext walk that copy. So adapter position p matches cache index p - 1,
 * and position 0 is drawn as the clear-filter entry. selectedPosition (a cache index, -1 for none)
 * and selectedUniqueId (0 for none) hold the selection; taps and the walks change them together.
 * Missing files are fetched through FileDownloader, and VIP entries open ProActivity while
 * BillingHelper is not ready.
 */
package com.lorrelio.manly_pro.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.FilterHelper;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialAdapter;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialHolder;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterImageCache;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.data_service.FilterMaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsListInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FilterFragment extends BaseFragment {

    /**
     * Resolved in onAttach. FilterAdapter.updateData dereferences it, so any data load needs a
     * host that implements FilterListener.
     */
    private FilterListener listener;

    private RecyclerView recyclerView;
    private View loadingView;
    private TextView noDataView;

    private BaseMaterialAdapter adapter;
    private FilterHelper materialsAdapter;
    private String filterType;
    /**
     * The uniqueID of the selected filter, or 0 when no filter is applied. bindEntity compares it
     * with each entity to draw highlights.
     */
    private int selectedUniqueId = 0;
    private WrapContentLinearLayoutManager layoutManager;
    private FilterAdapter filterAdapter;
    private Context context;
    /**
     * The position selectNext / selectPrevious started from, restored when the forward walk reaches
     * the last entry without finding a downloaded file, or when the walk stops at a VIP filter for an
     * unpaid user.
     */
    private int savedPosition;

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    private List<MaterialsInfoEntity> materials = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof FilterListener) {
            listener = (FilterListener) getActivity();
        }
        // This check runs second, so when both the parent fragment and the activity implement
        // FilterListener, the parent fragment is the one used.
        if (getParentFragment() instanceof FilterListener) {
            listener = (FilterListener) getParentFragment();
        }
        this.context = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private Subscription materialsSubscription;

    @Override
    public void onDestroyView() {
        // Unsubscribing stops a pending server response from reaching onNext, which touches the
        // adapter and views, after the view is gone.
        if (materialsSubscription != null) {
            materialsSubscription.unsubscribe();
            materialsSubscription = null;
        }
        super.onDestroyView();
    }

    protected BaseMaterialAdapter createAdapter() {
        filterAdapter = new FilterAdapter(getContext(), listener);
        return filterAdapter;
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        // The no-data view is hidden only when items exist. An empty list leaves it as it was.
        if (adapter.getItemCount() != 0) {
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initView(View rootView) {
        recyclerView = findView(rootView, R.id.recycler_detail);
        loadingView = findView(rootView, R.id.detail_loading);
        // Returning true consumes every touch, so the list under the loading view cannot be used
        // while it is visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.GONE);//不显示loading

        noDataView = findView(rootView, R.id.detail_no_data);
        materialsAdapter = new FilterHelper(null, "1101");
        layoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        loadMaterials();
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_camera_filter2);
    }


    /**
     * Shows cached rows right away, then asks the server for page 1 of up to 100 "filter" items.
     * The response replaces the adapter data on the main thread.
     */
    public void loadMaterials() {
        filterType = "filter";
        loadLocalMaterials(filterType);
        // loadLocalMaterials has just filled the adapter, so the spinner stays up only when the
        // cache had nothing.
        if (adapter.getItemCount() == 0) {
            showLoading();
        }
        materialsSubscription = RESTfulFactory.getInstance().create(DataService.class)
                .getMaterials(1, 100, filterType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> response) {
                        Log.e("msc", "onNext " + response.getData().toString());
                        List<MaterialsInfoEntity> stickers = new ArrayList<>();

                        List<MaterialsInfoEntity> list = response.getData().list;
                        // The materials field is put in front of the server entries, so they keep
                        // the same order that loadLocalMaterials gives them.
                        list.addAll(0, materials);
                        // This opens the Realm that queryFirst and executeTransaction use. It is
                        // closed once the loop has finished.
                        RealmManager.getInstance().getRealm(getContext());
                        for (MaterialsInfoEntity materialsInfoEntity : list) {
                            CachedMaterial sticker = new CachedMaterial();
                            sticker.setUniqueID(materialsInfoEntity.uniqueID);
                            if (materialsInfoEntity.extraConfig != null) {
                                sticker.setExtraConfig(materialsInfoEntity.extraConfig);
                            }
                            sticker.setIsVip(materialsInfoEntity.isVip);
                            sticker.setThumbnailUrl(materialsInfoEntity.thumbnailUrl);
                            sticker.setThumbnailSmallUrl(materialsInfoEntity.thumbnailSmallUrl);
                            sticker.setOriginalUrl(materialsInfoEntity.originalUrl);
                            sticker.setType(materialsInfoEntity.type);
                            sticker.setDataType(materialsInfoEntity.dataType);
                            sticker.setSubType(materialsInfoEntity.subType);
                            sticker.setSupportOverlay(materialsInfoEntity.supportOverlay);
                            sticker.setWidth(materialsInfoEntity.width);
                            sticker.setHeight(materialsInfoEntity.height);
                            sticker.setDisPlayName(materialsInfoEntity.disPlayName);
                            sticker.setDisPlayColor(materialsInfoEntity.disPlayColor);
                            sticker.setIsEncrypt(materialsInfoEntity.isEncrypt);
                            sticker.setIsLimitedFree(materialsInfoEntity.isLimitedFree);
                            sticker.setIsNew(materialsInfoEntity.isNew);

                            // Carries over the favourite flag of an existing row so rewriting the
                            // row from server data does not lose it.
                            CachedMaterial cached = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", materialsInfoEntity.uniqueID);
                            if (cached != null) {
                                sticker.setFavourite(cached.isFavourite());
                            }
                            // Each server entry is written as a CachedMaterial row, which is what
                            // loadLocalMaterials reads next time. A failed write is only logged,
                            // and the entry still goes into the list.
                            RealmManager.getInstance().executeTransaction(sticker, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable throwable) {
                                    Log.e("msc", "sticker realm error Message : " + throwable.getMessage());
                                }
                            });

                            // The adapter gets wrappers around the freshly built CachedMaterial
                            // objects rather than the raw server entities.
                            MaterialsInfoEntity materialsInfoEntity1 = new MaterialsInfoEntity();
                            materialsInfoEntity1.setData(sticker);
                            stickers.add(materialsInfoEntity1);
                        }
                        RealmManager.getInstance().close();
                        // The "All" category is what makes a tap on an item that is not yet
                        // downloaded download only that item. Any other category downloads every
                        // missing item.
                        adapter.updateData(stickers, "All");
                        hideLoading();
                        loadingView.setVisibility(View.INVISIBLE);
                        noDataView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onCompleted() {
                        hideLoading();

                    }

                    @Override
                    public void onError(Throwable e) {
                        final Throwable throwable = e;
                        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                            }

                            @Override
                            public String toast() {
                                return "";
                            }
                        });
                        // On failure, the cached list from loadLocalMaterials stays in the
                        // adapter, and the only things reset are the loading and no-data views.
                        hideLoading();
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Reads the Realm rows whose type matches, wraps each one, and hands the list to the adapter
     * with category "All". Through updateData, that list also becomes the listener's cache.
     */
    public void loadLocalMaterials(String type) {
        showLoading();
        RealmManager.getInstance().getRealm(getContext());
        List<CachedMaterial> cachedMaterials = RealmManager.getInstance().queryList(CachedMaterial.class, "type", type, null);
        List<MaterialsInfoEntity> stickers = new ArrayList<>();

        for (CachedMaterial material : cachedMaterials) {
            MaterialsInfoEntity sticker = new MaterialsInfoEntity();
            sticker.setData(material);
            stickers.add(sticker);
        }

        stickers.addAll(materials);
        adapter.updateData(stickers, "All");
        loadingView.setVisibility(View.INVISIBLE);
        noDataView.setVisibility(View.INVISIBLE);

        // The Realm is closed only after the rows have been wrapped and passed to the adapter.
        RealmManager.getInstance().close();
        hideLoading();
    }

    public boolean scrollAfterPrevious() {
        if (!isAdded()) {
            return false;
        }
        scrollToSelected();
        return true;
    }

    public boolean scrollAfterNext() {
        if (!isAdded()) {
            return false;
        }
        scrollToSelected();
        return true;
    }


    /**
     * A selectedPosition of -1 means the clear-filter entry, so this returns null. Any other value
     * indexes the listener's cache, not the adapter.
     */
    public FilterMaterialsInfoEntity getSelectedEntity() {
        if (selectedPosition == -1) return null;
        return listener.getBitmapProvider().getMaterials().get(selectedPosition);
    }

    /**
     * An index into the listener's cache, one less than the adapter position. -1 is the
     * clear-filter entry.
     */
    private int selectedPosition = -1;

    /**
     * Walks backwards to the nearest entry whose file is on disk. If none is found, it stops at -1
     * (no filter) and returns null. Example: from 3, if entries 2 and 1 have no file but 0 does,
     * the walk returns entry 0.
     */
    public FilterMaterialsInfoEntity selectPrevious() {
        FilterMaterialsInfoEntity fileInfo = null;
        if (listener != null) {
            if (listener.getBitmapProvider() != null) {
                if (listener.getBitmapProvider().getMaterials() != null) {
                    savedPosition = selectedPosition;
                    boolean loop = true;
                    do {
                        // Reaching -1 ends the walk there. Decrementing from 0 gives -1 and a null
                        // entity, so the next pass stops.
                        if (selectedPosition == -1) {
                            selectedPosition = -1;
                            loop = false;
                        } else {
                            selectedPosition--;
                        }
                        fileInfo = getSelectedEntity();
                        //判断选中的资源是否已经下载,如未下载,继续前一张的操作
                        if (fileInfo != null) {
                            File file = MaterialsInfoEntity.getFile(ManlyApplication.getAppContext(), fileInfo);
                            if (file != null && file.exists()) {
                                loop = false;
                            }
                        }
                    } while (loop);

                    // A VIP entry reached by the walk may be swapped for the entry at the starting
                    // position.
                    fileInfo = stopAtVip(fileInfo);

                    //刷新当前位置
                    if (fileInfo != null) {
                        selectedUniqueId = fileInfo.getFilterEntity().getUniqueID();
                    } else {
                        selectedUniqueId = 0;
                    }
                    // When the fragment is not added, the selection is still moved but no scroll
                    // is done, because scrolling uses the views.
                    if (!isAdded()) {
                        return fileInfo;
                    }
                    scrollAfterPrevious();
                }
            }
        }
        return fileInfo;
    }

    /**
     * As a tap on it does, a VIP filter that a walk reached opens ProActivity for an unpaid user, and
     * the selection goes back to where the walk started.
     */
    private FilterMaterialsInfoEntity stopAtVip(FilterMaterialsInfoEntity fileInfo) {
        if (fileInfo != null && !BillingHelper.getInstance().isReady() && fileInfo.isVip != 0) {
            ProActivity.start(context);
            selectedPosition = savedPosition;
            return getSelectedEntity();
        }
        return fileInfo;
    }

    /**
     * Walks forwards to the next entry whose file is on disk. If it reaches the last entry without
     * finding one, the selection goes back to where it started. Example: with 5 entries, starting
     * at 2, if entries 3 and 4 have no file, it returns entry 2 again.
     */
    public FilterMaterialsInfoEntity selectNext() {
        FilterMaterialsInfoEntity fileInfo = null;
        if (listener != null) {
            if (listener.getBitmapProvider() != null) {
                if (listener.getBitmapProvider().getMaterials() != null) {
                    savedPosition = selectedPosition;
                    boolean loop = true;
                    do {
                        // At the last index the walk ends and restores savedPosition. This also
                        // covers starting on the last entry, where nothing changes.
                        if (selectedPosition == listener.getBitmapProvider().getMaterials().size() - 1) {
                            selectedPosition = savedPosition;
                            loop = false;
                        } else {
                            selectedPosition++;
                        }
                        fileInfo = getSelectedEntity();
                        if (fileInfo != null) {
                            File file = MaterialsInfoEntity.getFile(ManlyApplication.getAppContext(), fileInfo);
                            if (file != null && file.exists()) {
                                loop = false;
                            }
                        }
                    } while (loop);

                    fileInfo = stopAtVip(fileInfo);

                    //刷新当前位置
                    if (fileInfo != null) {
                        selectedUniqueId = fileInfo.getFilterEntity().getUniqueID();
                    } else {
                        selectedUniqueId = 0;
                    }
                    if (!isAdded()) return fileInfo;
                    scrollAfterNext();
                }
            }
        }
        return fileInfo;
    }

    /**
     * Redraws the highlights, then brings the selected item into view. The adapter position is
     * selectedPosition + 1, so -1 scrolls to the clear-filter entry at 0.
     */
    private void scrollToSelected() {
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            View childAt = layoutManager.findViewByPosition(getSelectedPosition() + 1);
            if (childAt != null) {
                smoothScrollToCenter(childAt);
            } else {
                // When the child is not laid out, there is no view to measure for centering, so
                // the list jumps to put that position at the left edge.
                layoutManager.scrollToPositionWithOffset(getSelectedPosition() + 1, 0);
            }
        }
    }

    /**
     * Scrolls by the distance between the child's centre and the list's centre. Example: left 300
     * and right 400 give a centre of 350; with a width of 600, half is 300, so it scrolls 50px to
     * the right. The distance is measured now and applied 150 ms later.
     */
    private void smoothScrollToCenter(final View view) {
        if (view != null) {
            final int left = (view.getLeft() + view.getRight()) / 2;
            final int half = recyclerView.getWidth() / 2;

            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollBy(left - half, 0);
                }
            }, 150);
        }
    }

    private int getSelectedPosition() {
        return this.selectedPosition;
    }

    public class FilterAdapter extends BaseMaterialAdapter<FilterMaterialsInfoEntity, FilterAdapter.FilterViewHolder> {

        /**
         * Keyed by uniqueID. getProgress falls back to 0.6666667f for any entity that has no entry
         * here.
         */
        private SparseArray<Float> progressMap = new SparseArray<>();
        private final Context context;
        private final FilterListener listener;
        private String accessoriesType = "accessories";
        private String hairType = "hair";
        private String beardType = "beard";

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFilterViewHolder(parent, viewType);
        }

        public FilterAdapter(Context context, FilterListener listener) {
            this.context = context;
            this.listener = listener;
        }

        private float getProgress(FilterMaterialsInfoEntity entity) {
            Float progress = progressMap.get(entity.uniqueID);
            if (progress == null) {
                return 0.6666667f;
            }
            return progress;
        }

        /**
         * Starts a download of originalUrl for every entity whose file is missing and whose URL is
         * not already downloading, then redraws all rows.
         */
        private synchronized void refreshThumbnails() {
            for (int i = 0; i < getItemCount(); i++) {
                FilterMaterialsInfoEntity entity = getItem(i);
                if (entity == null) continue;
                final String url = entity.originalUrl;
                final File file = MaterialsInfoEntity.getFile(getContext(), entity);
                if (!FileDownloader.isDownloading(url) && !file.exists()) {
                    downloadThumbnail(url, entity, file);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public synchronized void updateData(List list, String targetCategory) {
            FilterFragment.this.listener.getBitmapProvider().setMaterials(copyToList(list));
            super.updateData(list, targetCategory);
        }

        @Override
        public ArrayList copyToList(List list) {
            ArrayList data = new ArrayList();
            for (MaterialsInfoEntity entity : (List<MaterialsInfoEntity>) list) {
                File material = MaterialsInfoEntity.getFile(context, entity);
                data.add(new FilterMaterialsInfoEntity(entity, material));
            }
            return data;
        }

        @Override
        public synchronized void setItems(List list) {
            super.setItems(list);
            // A call from a background thread has the redraw posted to the main looper. A call on
            // the main thread redraws at once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public void toggleFavourite() {
            Log.e("msc", "  " + selectedUniqueId);
            if (selectedUniqueId != 0) {
                FilterMaterialsInfoEntity selected = null;
                int selectedIdx = 0;
                for (int i = 0; i < items.size(); i++) {
                    FilterMaterialsInfoEntity infoEntity = items.get(i);
                    if (infoEntity != null && selectedUniqueId == infoEntity.uniqueID) {
                        selected = infoEntity;
                        selectedIdx = i;
                    }
                }

                if (selected != null) {
                    if (!BillingHelper.getInstance().isReady() && selected.isVip != 0) {
                        ProActivity.start(context);
                    } else {
                        RealmManager.getInstance().getRealm(context);
                        RealmManager.getInstance().toggleFlag(CachedMaterial.class, "uniqueID", selected.uniqueID);
                        RealmManager.getInstance().close();
                        Log.e("msc", "entity.isFavourite = " + selected.isFavourite);
                        // Only 1 counts as a favourite: 1 becomes 0, and any other value becomes
                        // 1.
                        selected.isFavourite = selected.isFavourite == 1 ? 0 : 1;

                        items.set(selectedIdx, selected);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Downloads url into the entity's file. When the download starts and when it finishes, the
         * list is redrawn on the main thread, so the row's downloading badge appears and then
         * clears.
         */
        private void downloadThumbnail(final String url, final FilterMaterialsInfoEntity entity, final File file) {
            FileDownloader.download(url, new DownloadCallback(){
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
                    ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable(){

                        @Override
                        public String toast() {
                            return "debug crash";
                        }

                        @Override
                        public void run() {
                            // Passed to runWithToast; this runnable throws when the finished
                            // download did not leave a file at the expected path.
                            if (!file.exists()) {
                                throw new RuntimeException("error");
                            }
                        }
                    });
                    // Attaching the file to the wrapped filter entity lets later users of the
                    // entity find the download without another lookup.
                    entity.getFilterEntity().setFile(file);
                    if (selectedUniqueId == entity.uniqueID) {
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

        public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(parent);
        }

        public class FilterViewHolder extends BaseMaterialHolder<FilterMaterialsInfoEntity> {
            /**
             * Cleared whenever the row is bound to a different filter, and also when that filter
             * has no file, so thumbnailCallback cannot put a stale bitmap into the image.
             */
            private Bitmap thumbnail;
            private boolean thumbnailShown = false;
            private int lastFilterId;

            public FilterViewHolder(ViewGroup parent) {
                super(parent);
            }


            /**
             * Runs when Picasso finishes loading the thumbnail. It applies the held bitmap only
             * while thumbnailShown is true.
             */
            private com.squareup.picasso.Callback thumbnailCallback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    if (thumbnailShown) {
                        image.setImageBitmap(thumbnail);
                    }
                }

                @Override
                public void onError() {
                }
            };

            @Override
            public void bindEntity(final FilterMaterialsInfoEntity entity, final int position) {
                // Position 0 is always drawn as the clear-filter entry, whatever entity the
                // adapter passes for it.
                if (position == 0) {
                    int resid;
                    // The highlighted style shows when no filter is selected; otherwise the entry
                    // is drawn plain on white.
                    if (selectedUniqueId == 0) {
                        image.setBackgroundColor(FilterAdapter.this.context.getResources().getColor(R.color.color_0089ff));
                        resid = R.drawable.none_white;
                    } else {
                        image.setBackgroundColor(Color.WHITE);
                        resid = R.drawable.none_black;
                    }
                    try {
                        //本地
                        Picasso.with(image.getContext()).load(resid).noFade().into(image);
                    } catch (Exception e) {
                        Picasso.with(image.getContext()).load(resid).into(image);
                    }

                    gifView.setVisibility(View.GONE);
                    downloading.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.INVISIBLE);
                    download.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.INVISIBLE);
                    // Tapping the clear-filter entry resets both selection fields and tells the
                    // listener the filter was removed.
                    itemView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            selectedPosition = -1;
                            FilterAdapter.this.listener.onFilterCleared();
                            selectedUniqueId = 0;
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    super.bindEntity(entity, position);

                    final String url = entity.originalUrl;
                    final File file = MaterialsInfoEntity.getFile(itemView.getContext(), entity);

                    // 防止滑动停止时thumbnail变成上一个filter的问题
                    if (lastFilterId != entity.getFilterEntity().getUniqueID()) {
                        thumbnailShown = false;
                        thumbnail = null;
                    }
                    lastFilterId = entity.getFilterEntity().getUniqueID();
                    // The small thumbnail is loaded at 52dp square, centre-cropped, and
                    // thumbnailCallback is called when it finishes.
                    Picasso.with(image.getContext()).load(entity.thumbnailSmallUrl).resize(DensityUtils.dpToPx(52.0F), DensityUtils.dpToPx(52.0F)).centerCrop().into(image, thumbnailCallback);

                    // The animated marker shows only on the selected filter, and only once its
                    // file is on disk.
                    if (file != null && file.exists()) {
                        if (selectedUniqueId == entity.uniqueID) {
                            gifView.setVisibility(View.VISIBLE);
                        } else {
                            gifView.setVisibility(View.GONE);
                        }
                    } else {
                        thumbnailShown = false;
                        thumbnail = null;
                        gifView.setVisibility(View.GONE);
                    }

                    // The badge is chosen in order: downloading first, then the VIP lock while
                    // billing is not ready, then the favourite state for a downloaded file, and
                    // otherwise the download icon.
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
                        } else {
                            // For a downloaded filter the favourite icon is set and marked
                            // selected when isFavourite is 1, but the icon stays invisible.
                            if (file.exists()) {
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
                    }

                    // A tap opens ProActivity for a VIP entry while billing is not ready.
                    // Otherwise it is ignored while downloading, starts a download when the file
                    // is missing, or selects the filter when the file is present.
                    itemView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (!BillingHelper.getInstance().isReady() && entity.isVip != 0) {
                                ProActivity.start(itemView.getContext());
                            } else {
                                if (FileDownloader.isDownloading(url)) {
                                    return;
                                }
                                if (file == null || !file.exists()) {
                                    if ("All".equals(getCategory())) {
                                        downloadThumbnail(url, entity, file);
                                    } else {
                                        refreshThumbnails();
                                    }
                                } else {
                                    int oldCheckedId = selectedUniqueId;
                                    selectedUniqueId = entity.uniqueID;
                                    // Tapping the filter that is already selected does not call
                                    // onFilterSelected again and leaves selectedPosition as it is.
                                    if (oldCheckedId != entity.uniqueID) {
                                        selectedPosition = position - 1;
                                        FilterAdapter.this.listener.onFilterSelected(entity, file, getProgress(entity), true);
                                    }
                                }
                                // The redraw moves the highlight and the badges to match the new
                                // selection or download state.
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Implemented by the host activity or parent fragment. It receives selection changes and owns
     * the FilterImageCache that selectPrevious and selectNext walk.
     */
    public interface FilterListener {
        void onFilterSelected(FilterMaterialsInfoEntity entity, File file, float bgMaskAlpha, boolean filterChanged);


        FilterImageCache getBitmapProvider();

        void onFilterCleared();
    }
}
