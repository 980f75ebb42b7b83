/*
 * Shows a panel of materials of one type, taken from the "type" argument, as a horizontal strip of
 * sub types above a paged grid. Each load first shows what Realm has cached, then asks the server
 * for page 1 and replaces the grid with the reply, saving every item back to Realm while keeping
 * its local favourite flag. Scrolling near the end makes the inner EndlessScrollListener advance
 * currentPage and fetch further pages, which are appended. The strip reports store, favourites and
 * sub-type taps back through ListCallback, and every server request sits in one
 * CompositeSubscription that onDestroy clears.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.ListCallback;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentGridLayoutManager;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.JsonParser;
import com.lorrelio.manly_pro.utils.KeyValueRecord;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsListInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import io.realm.Realm;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class StickerFragment extends BaseFragment implements ListCallback {
    /**
     * Sent with every request and used to filter cached rows; only "tattoo" and "accessories" get
     * a title, and any other value leaves the title blank.
     */
    private String materialType;
    private RecyclerView typeRecycler;
    private RecyclerView stickerRecycler;
    private SubTypeAdapter typeAdapter;
    private StickerAdapter stickerAdapter;
    /**
     * Set in onAttach only when the host context implements StickerListener; otherwise it stays
     * null and the sticker adapter gets no listener.
     */
    private StickerListener listener;
    private View closeButton;
    private TextView titleView;
    private View noDataView;
    /**
     * Set by loadCachedData when Realm holds no sub types for this type; the sub-type reply then
     * fills the strip and clears it. When cached sub types exist, the reply is only saved, not
     * shown.
     */
    private boolean subTypesPending;
    /**
     * Item count the scroll listener recorded when it last re-armed, shared with
     * EndlessScrollListener. It is set to 0 on each reset and on a rolled-back page, so any
     * non-empty list re-arms paging.
     */
    private int lastItemCount = 0;
    /**
     * Last page requested; the scroll listener increments it before calling onLoadMore, and it
     * returns to 1 on each refresh or sub-type change.
     */
    private int currentPage = 1;
    /**
     * Sub type whose materials are shown. "All" selects the type-only requests and, in
     * loadCachedData, every cached row of the type; otherwise it holds the desc of the strip entry
     * that was tapped.
     */
    private String subType = "All";
    /**
     * Server replies change the grid only while this is true.
     */
    private boolean refreshEnabled = true;
    private View loadingView;
    /** The requests under way; the answers of a panel closed before they came are dropped. */
    private final CompositeSubscription requests = new CompositeSubscription();
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StickerListener)
            listener = (StickerListener) context;
    }

    @Override
    protected void initView(View rootView) {
        // Get arguments
        materialType = getArguments().getString("type");

        // Get the basic widgets
        typeRecycler = (RecyclerView) findView(rootView, R.id.sticker_type_recycler);
        stickerRecycler = (RecyclerView) findView(rootView, R.id.sticker_recycler);
        closeButton = findView(rootView, R.id.close);
        titleView = (TextView) findView(rootView, R.id.sticker_name);
        noDataView = findView(rootView, R.id.sticker_no_data);
        loadingView = findView(rootView, R.id.sticker_loading);

        String title = null;

        if (materialType.equals("tattoo")) {
            title = this.getContext().getResources().getString(R.string.tattoo);
        } else if (materialType.equals("accessories")) {
            title = this.getContext().getResources().getString(R.string.accessories);
        }

        titleView.setText(title);

        // Setup sub types recycler
        typeAdapter = new SubTypeAdapter(this);
        typeRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        typeRecycler.setAdapter(typeAdapter);

        // Setup sticker recycler
        stickerAdapter = new StickerAdapter(getActivity(), materialType);
        // The cast in the scroll listener below needs this exact manager class; the listener keeps
        // it as a LinearLayoutManager to read item positions.
        stickerRecycler.setLayoutManager(new WrapContentGridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false));
        stickerRecycler.setAdapter(stickerAdapter);

        // The adapter gets the host listener only if onAttach found one.
        if (listener != null)
            stickerAdapter.setListener(listener) ;

        // Set endless scroll
        stickerRecycler.setOnScrollListener(new EndlessScrollListener((WrapContentGridLayoutManager) stickerRecycler.getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
                loadMaterialsPage(page);
            }
        });

        // Shows cached rows and starts the page-1 and sub-type requests; the last two lines of
        // this method then hide the no-data and loading views whatever the cache held, so the
        // server reply decides whether no-data shows.
        refreshMaterials();
        setupCloseButton();
        noDataView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_sticker);
    }

    /**
     * Fetches one further page of 20 for the selected sub type. "All" uses the type-only request.
     * On error currentPage, already advanced by the caller, is stepped back so the page is
     * requested again.
     */
    private void loadMaterialsPage(int page) {
        Log.e("msc","type = "+materialType);
        DataService service = RESTfulFactory.getInstance().create(DataService.class);
        // "All" omits the sub type from the request, as in refreshMaterials.
        Observable<HttpResponse<MaterialsListInfoEntity>> request = subType.equals("All")
                ? service.getMaterials(page, 20, materialType)
                : service.getMaterials(page, 20, materialType, subType);
        // observeOn the main thread lets onNext touch the adapter, and keeping the subscription in
        // requests lets onDestroy drop it.
        requests.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Rolls back only if no refresh or later page has moved the counter since
                        // this request. Example: a scroll sets currentPage to 3 and page 3 fails,
                        // so currentPage becomes 2 and lastItemCount 0; on the next scroll any
                        // non-empty grid re-arms the listener, which raises currentPage to 3 and
                        // asks for page 3 again.
                        if (page == currentPage) {
                            currentPage--;
                            lastItemCount = 0;
                        }
                    }

                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> response) {
                        handleMaterialsResponse(response);
                    }
                }));
    }

    /**
     * Turns one further page into CachedMaterial rows, saves each in its own Realm transaction and
     * appends the wrapped rows to the grid. It reads no page number, so appends follow the order
     * in which replies arrive.
     */
    private void handleMaterialsResponse(HttpResponse<MaterialsListInfoEntity> response) {
        List<MaterialsInfoEntity> result = new ArrayList<>();
        List<MaterialsInfoEntity> items = response.getData().list;
        if (ManlyApplication.isDebugMode()) {
            for (MaterialsInfoEntity one : items) {
                Log.e("msc", one.originalUrl);
            }
        }

        // Paired with the close() after the loop, around the per-item lookups and writes.
        RealmManager.getInstance().getRealm(getContext());

        for (MaterialsInfoEntity item : items) {
            CachedMaterial entity = new CachedMaterial();
            entity.setUniqueID(item.uniqueID);

            // A null extraConfig from the server leaves the new row's default in place instead of
            // writing null.
            if (item.extraConfig != null)
                entity.setExtraConfig(item.extraConfig);

            entity.setIsVip(item.isVip);
            entity.setThumbnailUrl(item.thumbnailUrl);
            entity.setThumbnailSmallUrl(item.thumbnailSmallUrl);
            entity.setOriginalUrl(item.originalUrl);
            entity.setType(item.type);
            entity.setDataType(item.dataType);
            entity.setSubType(item.subType);
            entity.setSupportOverlay(item.supportOverlay);
            entity.setWidth(item.width);
            entity.setHeight(item.height);
            entity.setDisPlayName(item.disPlayName);
            entity.setDisPlayColor(item.disPlayColor);
            entity.setIsEncrypt(item.isEncrypt);
            entity.setIsLimitedFree(item.isLimitedFree);
            entity.setIsNew(item.isNew);

            // Keep the local state of an already cached copy
            CachedMaterial cached = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", item.uniqueID);
            if (cached != null) {
                // Only the favourite flag is carried over; every other field takes the server's
                // value.
                entity.setFavourite(cached.isFavourite());
            }

            // Save
            RealmManager.getInstance().executeTransaction(entity, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Log.e("msc", "sticker realm success");
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Log.e("msc", "sticker realm error Message : " + error.getMessage());
                }
            });
            // Each row is wrapped for the adapter in the order the server listed it.
            MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();

            materialsInfoEntity.setData(entity);
            result.add(materialsInfoEntity);
        }
        RealmManager.getInstance().close();
        if (refreshEnabled)
          stickerAdapter.appendMaterials(result);
    }

    /**
     * Tapping close hands the request to the host through listener, which onAttach must have set.
     */
    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseRequested();
            }
        });
    }

    /**
     * Resets paging, shows what Realm holds for the current sub type, then asks for page 1 and for
     * the sub-type list. The page-1 reply goes to materialsSubscriber, which replaces the grid;
     * the sub-type reply is saved to Realm and shown only if the cache had none.
     */
    public void refreshMaterials() {
        currentPage = 1;
        lastItemCount = 0;
        Log.e("msc","subtype = "+subType);
        loadCachedData(materialType, subType);
        // Both branches request page 1 of 20; "All" leaves the sub type out of the request.
        if(subType.equals("All")){
            Log.e("msc","All--->");
            requests.add(RESTfulFactory.getInstance().create(DataService.class)
                    .getMaterials(1, 20, materialType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(materialsSubscriber));
        }else {
            requests.add(RESTfulFactory.getInstance().create(DataService.class)
                    .getMaterials(1, 20, materialType, subType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(materialsSubscriber));
        }
        // Load sub types
        requests.add(RESTfulFactory.getInstance().createJson(DataService.class)
                .getSubType(1, 20, materialType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failed sub-type request is ignored; the strip keeps whatever
                    // loadCachedData put there.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        handleSubTypes(jsonObject);
                    }

                    // Saves each parsed sub type as a KeyValueRecord keyed by material type, which
                    // loadCachedData reads back by that key on the next load.
                    public void handleSubTypes(JSONObject jsonObject) {
                        Log.e("msc", jsonObject.toString());
                        List<SubTypeInfoEntity> subTypes = JsonParser.parseSubTypes(jsonObject.toString());

                        RealmManager.getInstance().getRealm(getContext());

                        // The loop variable subType shadows the fragment field of the same name,
                        // so inside the loop it is the parsed entity, not the selected sub type.
                        for (SubTypeInfoEntity subType : subTypes) {
                            KeyValueRecord keyValueRecord = new KeyValueRecord();
                            keyValueRecord.setTitle(subType.desc);
                            keyValueRecord.setValue(subType.name);
                            keyValueRecord.setKey(subType.type);
                            keyValueRecord.setSortOrder(subType.uniqueID);
                            RealmManager.getInstance().executeTransaction(keyValueRecord, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {

                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "type realm error Message : " + error.getMessage());
                                }
                            });
                        }

                        RealmManager.getInstance().close();

                        // Only a strip left without cached sub types is filled from the reply.
                        // "All" is put first, at adapter position 2, to match loadCachedData and
                        // the adapter's default selection.
                        if (subTypesPending) {
                            SubTypeInfoEntity allType = new SubTypeInfoEntity(null);
                            allType.desc = "All";
                            allType.name = StickerFragment.this.getResources().getString(R.string.all);
                            subTypes.add(0, allType);
                            typeAdapter.setSubTypes(subTypes);
                            subTypesPending = false;
                        }
                    }
                }));
    }
    /**
     * Handles page-1 replies. It replaces the grid contents instead of appending and sets the
     * no-data view from the server's item count. An Observer, not a Subscriber: each subscribe wraps
     * it anew, so it still hears the reply of a later refresh.
     */
    Observer<HttpResponse<MaterialsListInfoEntity>> materialsSubscriber = new Observer<HttpResponse<MaterialsListInfoEntity>>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }

        @Override
        public void onNext(HttpResponse<MaterialsListInfoEntity> response) {
            handleResponse(response);
        }

        // Same conversion and favourite carry-over as handleMaterialsResponse, but the Realm
        // writes pass no callbacks.
        public void handleResponse(HttpResponse<MaterialsListInfoEntity> response) {
            List<MaterialsInfoEntity> result = new ArrayList<>();
            List<MaterialsInfoEntity> items = response.getData().list;
            RealmManager.getInstance().getRealm(getContext());
            for (MaterialsInfoEntity item : items) {
                CachedMaterial entity = new CachedMaterial();
                entity.setUniqueID(item.uniqueID);

                if (item.extraConfig != null)
                    entity.setExtraConfig(item.extraConfig);

                entity.setIsVip(item.isVip);
                entity.setThumbnailUrl(item.thumbnailUrl);
                entity.setThumbnailSmallUrl(item.thumbnailSmallUrl);
                entity.setOriginalUrl(item.originalUrl);
                entity.setType(item.type);
                entity.setDataType(item.dataType);
                entity.setSubType(item.subType);
                entity.setSupportOverlay(item.supportOverlay);
                entity.setWidth(item.width);
                entity.setHeight(item.height);
                entity.setDisPlayName(item.disPlayName);
                entity.setDisPlayColor(item.disPlayColor);
                entity.setIsEncrypt(item.isEncrypt);
                entity.setIsLimitedFree(item.isLimitedFree);
                entity.setIsNew(item.isNew);

                // Keep the local state of an already cached copy
                CachedMaterial cached = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", item.uniqueID);
                if (cached != null) {
                    entity.setFavourite(cached.isFavourite());
                }

                RealmManager.getInstance().executeTransaction(entity, null, null);
                MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();

                materialsInfoEntity.setData(entity);
                result.add(materialsInfoEntity);
            }
            RealmManager.getInstance().close();
            if (refreshEnabled) {
                // setMaterials, not append: a page-1 reply replaces the cached rows shown earlier
                // and whatever else the grid held.
                stickerAdapter.setMaterials(result);
                if (items.size() > 0) {
                    noDataView.setVisibility(View.INVISIBLE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing unsubscribes every pending request, so no reply reaches the destroyed views;
        // the manager's Realm is closed as well.
        requests.clear();
        RealmManager.getInstance().close();
    }

    public void refreshStickerAdapter() {
        // Rebinds every grid item from the adapter's current list without any new request or Realm
        // read.
        stickerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSubTypeSelected(String subType) {
        this.subType = subType;
        currentPage = 1;
        lastItemCount = 0;
        if (subType.equals("All")) {
            refreshMaterials();
        } else {
            loadCachedMaterials(subType);
            requests.add(RESTfulFactory.getInstance().create(DataService.class)
                    .getMaterials(1, 20, materialType, subType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(HttpResponse<MaterialsListInfoEntity> response) {
                            // Same conversion as handleMaterialsResponse, but the result replaces
                            // the grid and sets the no-data view the way materialsSubscriber does.
                            List<MaterialsInfoEntity> result = new ArrayList<>();
                            List<MaterialsInfoEntity> items = response.getData().list;
                            RealmManager.getInstance().getRealm(getContext());
                            for (MaterialsInfoEntity item : items) {
                                CachedMaterial entity = new CachedMaterial();
                                entity.setUniqueID(item.uniqueID);

                                if (item.extraConfig != null)
                                    entity.setExtraConfig(item.extraConfig);

                                entity.setIsVip(item.isVip);
                                entity.setThumbnailUrl(item.thumbnailUrl);
                                entity.setThumbnailSmallUrl(item.thumbnailSmallUrl);
                                entity.setOriginalUrl(item.originalUrl);
                                entity.setType(item.type);
                                entity.setDataType(item.dataType);
                                entity.setSubType(item.subType);
                                entity.setSupportOverlay(item.supportOverlay);
                                entity.setWidth(item.width);
                                entity.setHeight(item.height);
                                entity.setDisPlayName(item.disPlayName);
                                entity.setDisPlayColor(item.disPlayColor);
                                entity.setIsEncrypt(item.isEncrypt);
                                entity.setIsLimitedFree(item.isLimitedFree);
                                entity.setIsNew(item.isNew);

                                // Keep the local state of an already cached copy
                                CachedMaterial cached = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", item.uniqueID);
                                if (cached != null) {
                                    entity.setFavourite(cached.isFavourite());
                                }

                                RealmManager.getInstance().executeTransaction(entity, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        Log.e("msc","sticker realm success");
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e("msc","sticker realm error Message : "+error.getMessage());
                                    }
                                });
                                MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();

                                materialsInfoEntity.setData(entity);
                                result.add(materialsInfoEntity);
                            }
                            RealmManager.getInstance().close();
                            if (refreshEnabled) {
                                stickerAdapter.setMaterials(result);
                                if (items.size() > 0) {
                                    noDataView.setVisibility(View.INVISIBLE);
                                } else {
                                    noDataView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Shows the cached rows of one sub type, filtered here to the current material type because
     * the query matches the sub type alone. Unlike loadCachedData, it always replaces the grid, so
     * an empty cache clears it until the server reply comes.
     */
    private void loadCachedMaterials(String subType) {
        RealmManager.getInstance().getRealm(getContext());
        List<CachedMaterial> cachedMaterials = RealmManager.getInstance().queryList(CachedMaterial.class, "subType", subType, null);
        List<MaterialsInfoEntity> materialsInfoEntities = new ArrayList<>();
        for (CachedMaterial material : cachedMaterials) {
            if (!material.getType().equals(materialType))
                continue;
            MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();
            materialsInfoEntity.setData(material);
            materialsInfoEntities.add(materialsInfoEntity);
        }
        // With nothing cached, replies stay allowed to fill the grid.
        if (materialsInfoEntities.size() == 0) {
            refreshEnabled = true;
        }
        stickerAdapter.setMaterials(materialsInfoEntities);
        RealmManager.getInstance().close();
    }

    /**
     * Opens the store for the same material type as the panel, passed as the "type" extra.
     */
    @Override
    public void onStoreClick() {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("type", materialType);
        startActivity(intent);
    }

    @Override
    public void onFavouritesClick() {
        loadFavourites();
    }

    /**
     * Fills the strip and the grid from Realm before any reply. The strip always gets an "All"
     * entry at the front, even with no cached sub types, so the adapter shows at least store,
     * favourites and "All". For the grid, subType "All" takes every cached row of dataType; any
     * other value takes only rows whose sub type equals it.
     */
    public void loadCachedData(String dataType, String subType) {
        Log.e("msc", "dataType = " + dataType + "  subtype = " + subType);

        RealmManager.getInstance().getRealm(getContext());

        List<KeyValueRecord> keyValueRecords = RealmManager.getInstance().queryList(KeyValueRecord.class, "key", dataType, null);

        List<SubTypeInfoEntity> subTypeInfoEntities = new ArrayList<>();

        for (KeyValueRecord keyValueRecord : keyValueRecords) {
            subTypeInfoEntities.add(new SubTypeInfoEntity(keyValueRecord));
        }

        // No cached sub types: the sub-type reply will fill the strip.
        if (subTypeInfoEntities.size() == 0) {
            subTypesPending = true;
        }

        SubTypeInfoEntity allType = new SubTypeInfoEntity(null);
        allType.desc = "All";
        // desc "All" is the value the strip passes back when this entry is tapped.
        allType.name = AppContext.getResources2().getString(R.string.all);
        subTypeInfoEntities.add(0, allType);

        typeAdapter.setSubTypes(subTypeInfoEntities);

        List<CachedMaterial> cachedMaterials = RealmManager.getInstance().queryList(CachedMaterial.class, "type", dataType, null);

        List<MaterialsInfoEntity> materialsInfoEntities = new ArrayList<>();

        for (CachedMaterial material : cachedMaterials) {
            if (material.getSubType().equals(subType)) {
                MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();
                materialsInfoEntity.setData(material);
                materialsInfoEntities.add(materialsInfoEntity);
            } else if (subType.equals("All")) {
                MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();
                materialsInfoEntity.setData(material);
                materialsInfoEntities.add(materialsInfoEntity);
            }
        }
        // With an empty cache the grid keeps its current contents and the no-data view is left
        // alone, so the page-1 reply decides what shows.
        if (materialsInfoEntities.size() == 0) {
            refreshEnabled = true;
            loadingView.setVisibility(View.INVISIBLE);
        } else {
            stickerAdapter.setMaterials(materialsInfoEntities);
            noDataView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }
        RealmManager.getInstance().close();
    }

    /**
     * Shows the rows whose isFavourite field equals the int 1 and whose type is the current
     * material type. Favourites come only from Realm; no request is made.
     */
    public void loadFavourites() {
        RealmManager.getInstance().getRealm(getContext());
        List<CachedMaterial> cachedMaterials = RealmManager.getInstance().queryListByInt(CachedMaterial.class, "isFavourite", 1, null);
        List<MaterialsInfoEntity> items = new ArrayList<>();
        for (CachedMaterial cachedMaterial : cachedMaterials) {
            if (cachedMaterial.getType().equals(materialType)) {
                MaterialsInfoEntity item = new MaterialsInfoEntity();

                item.setData(cachedMaterial);
                items.add(item);
            }
        }
        // An empty result clears the grid and shows the no-data view, unlike loadCachedData, which
        // keeps the grid as it was.
        if (items.size() == 0) {
            stickerAdapter.setMaterials(new ArrayList<MaterialsInfoEntity>());
            noDataView.setVisibility(View.VISIBLE);
        } else {
            stickerAdapter.setMaterials(items);
            loadingView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
    RealmManager.getInstance().close();
    }
    /**
     * Asks for the next page when the end of the list comes into view, then waits until the list
     * grows before asking again. As a non-static inner class it reads and writes the fragment's
     * lastItemCount and currentPage, so resets done by the fragment take effect here at once.
     */
    public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    int totalItemCount;
    private LinearLayoutManager layoutManager;
    /**
     * Starts true, so nothing loads until the first page has arrived and raised the count above
     * lastItemCount.
     */
    private boolean waitingForItems = true;
    int firstVisibleItem, childCount;

    EndlessScrollListener(WrapContentGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // childCount is the number of child views the RecyclerView has attached, close to the
        // number of items on screen.
        childCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // While waiting, growth past lastItemCount means the requested page arrived, so paging
        // re-arms at the new count. Example: 20 items, page 2 requested, lastItemCount 20; the
        // reply brings the total to 40, so the listener stops waiting and records 40. A reply that
        // adds nothing leaves the count at 20, and paging stays off until the list changes.
        if (waitingForItems) {
            if (totalItemCount > lastItemCount) {
                waitingForItems = false;
                lastItemCount = totalItemCount;
            }

            // The list shrank (e.g. it was reset), so wait for new items again
            if (totalItemCount < lastItemCount) {
                lastItemCount = totalItemCount;
                waitingForItems = true;
            }
        }

        // Near-end test: the items beyond the attached views fit before the first visible
        // position. Example: 40 items, 12 attached views, first visible 28; 40 - 12 = 28 <= 28, so
        // page currentPage + 1 is requested.
        if (!waitingForItems && ((totalItemCount - childCount) <= firstVisibleItem)) {
            // Set the waiting flag to prevent repeated loading all together
            currentPage++;
            onLoadMore(currentPage);
            waitingForItems = true;
        }
    }

    /**
     * Called with the page number already incremented; the fragment's implementation fetches that
     * page and appends it.
     */
    public abstract void onLoadMore(int page);
  }
}
