/*
 * Runs the store screen: a horizontal bar of types, a collapsible bar of sub-types and a grid of
 * materials. At start it shows the types cached in Realm and then fetches them. Choosing a type
 * shows its cached sub-types and materials at once, then replaces them with page 1 from the
 * server; a named sub-type works the same way. Scrolling to the end of the grid fetches the next
 * page and appends it. Every material response is written back to Realm with each item's stored
 * favourite flag, and of the network responses only the request held in materialsSubscriber
 * reaches the grid.
 */
package com.lorrelio.manly_pro.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.ListCallback;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentGridLayoutManager;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.JsonParser;
import com.lorrelio.manly_pro.utils.KeyValueRecord;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsListInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.TypeInfoEntity;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.widget.StoreScrollLayout;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the callbacks for type, sub-type and material choices and passes itself to the
 * adapters it creates, so every user choice comes back into this activity's methods.
 */
public class StoreActivity extends AnalyticActivity implements ListCallback, OnMaterialSelectedListener, TypeSelectListener {

    private RecyclerView                subTypeRecycler;
    private RecyclerView                materialsRecycler;
    private SubTypeAdapter              subTypeAdapter;
    private MaterialsAdapter            materialsAdapter;
    private TypeAdapter                 typeAdapter;
    private ImageView                   closeButton;
    private ImageView                   restoreButton;
    /**
     * Set by loadTypesFromDb when Realm holds no types, so the first fetched type list fills the
     * bar and picks currentType; when types were cached, the fetched list only refreshes the
     * cache.
     */
    private boolean                     needTypeInit;
    /**
     * Full height in pixels of the sub-type bar, 48 dp converted once; the scroll listener shrinks
     * the bar from this toward zero and onScrollRelease restores it.
     */
    private final int                   defaultTranslationY = DensityUtils.dpToPx(48.0F);
    /**
     * Type whose sub-types and materials are shown; it stays empty until the launch extra or a
     * type list, cached or fetched, sets it.
     */
    private String					currentType = "";
    /**
     * A network response may replace or extend the grid only while this is true;
     * loadMaterialsFromDb sets it when a sub-type has no cached items.
     */
    private boolean					updateMaterials = true;
    /** The latest materials request; an older one's answer (another type or sub-type) is not shown. */
    private Subscriber                  materialsSubscriber;
    /**
     * While true, the fetched sub-type list for the current type is shown. It starts true,
     * showCategory sets it again when no sub-types of a type are cached, and showing a fetched
     * list clears it, so later types show fetched sub-types only when their cache is empty.
     */
    private boolean                     needSubTypeInit = true;
    /**
     * Item count the scroll listener saw last; a larger count arms the next-page load and a
     * smaller one only updates it. It is reset to 0 whenever the list restarts, so the first page
     * arms loading again.
     */
    private int                     lastItemCount = 0;
    /**
     * Page last requested for the current type or sub-type; pages start at 1 and each holds 20
     * items.
     */
    private int                     currentPage = 1;
    /** The selected sub-type for later pages, or null when "All" or no sub-type is selected. */
    private String                  currentSubType;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // The type recycler stays local; after setup it is reached only through typeAdapter.
        RecyclerView typeRecycler = findView(R.id.store_type_recycler);
        subTypeRecycler = findView(R.id.sub_type_recycler);
        materialsRecycler = findView(R.id.store_recycler_list);
        StoreScrollLayout mainLayout = findView(R.id.scrollView);
        mainLayout.setDefaultTranslationY(defaultTranslationY);
        restoreButton = findView(R.id.restore);
        closeButton = findView(R.id.close);
        // The launch extra "type" picks the starting type and the grid shape; it may be absent, in
        // which case the first type in the list is used.
        String type = getIntent().getStringExtra("type");
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        typeRecycler.setLayoutManager(llm);
        typeAdapter = new TypeAdapter(this, this, type);

        typeRecycler.setAdapter(typeAdapter);

        WrapContentLinearLayoutManager llmSub = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        subTypeRecycler.setLayoutManager(llmSub);
        subTypeAdapter = new SubTypeAdapter(this);
        subTypeRecycler.setAdapter(subTypeAdapter);
        // The adapter also gets the launch type; setCategory updates it whenever the shown type
        // changes.
        materialsAdapter = new MaterialsAdapter(this, type);
        materialsAdapter.setListener(this);
        // Filters get a one-column grid and every other type two; showCategory applies the same
        // rule each time the type changes.
        int spanCount = 2;

        if(type!=null&&!"".equals(type)&&type.equals("filter"))
        {
            spanCount=1;
        }
        WrapContentGridLayoutManager wcgvm = new WrapContentGridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);

        materialsRecycler.setHasFixedSize(true);
        materialsRecycler.setLayoutManager(wcgvm);
        materialsRecycler.setAdapter(materialsAdapter);
        // The scroll layout reports a progress value while it moves: the sub-type bar collapses
        // with it, and at exactly 1.0 the grid is checked for its end.
        mainLayout.setOnScrollListener(new StoreScrollLayout.OnScrollListener() {
            // Starts true; it becomes false when the grid has grown since the last check, which
            // arms exactly one next-page request.
            private boolean readyToLoad = true;
            int firstVisiblePosition;
            int visibleCount;
            int totalCount;
            @Override
            public void onScrollProgress(float position) {
                ViewGroup.LayoutParams layoutParams = subTypeRecycler.getLayoutParams();
                // Height is defaultTranslationY × (1 − position), capped at the full height: with
                // 144 px, position 0.25 gives 108 px, position 1 gives 0, and a negative position
                // would exceed 144 and is capped to it.
                layoutParams.height = (int) (defaultTranslationY * (1f - position)) > defaultTranslationY ? defaultTranslationY : (int) (defaultTranslationY * (1f - position));
                subTypeRecycler.setLayoutParams(layoutParams);
                // Paging is checked only when the bar is fully collapsed.
                if(position!=1.0f)
                {
                    return;
                }
                visibleCount = materialsRecycler.getChildCount();
                totalCount = materialsRecycler.getLayoutManager().getItemCount();
                // The cast needs the grid's layout manager to extend LinearLayoutManager, as
                // GridLayoutManager does.
                firstVisiblePosition = ((LinearLayoutManager) materialsRecycler.getLayoutManager()).findFirstVisibleItemPosition();

                // Example: with lastItemCount 0 and 20 items shown, 20 > 0 arms loading and
                // records 20; with 20 items again nothing changes, so no second request is made
                // until page 2 grows the list to 40.
                if(readyToLoad)
                {
                    if(totalCount>lastItemCount)
                    {
                        readyToLoad = false;
                        lastItemCount = totalCount;
                    }
                    else
                    {
                        // A shorter list means the grid was replaced; only the count is updated
                        // and loading stays disarmed until the list grows.
                        if(totalCount<lastItemCount)
                        {

                            lastItemCount = totalCount;
                            readyToLoad = true;
                        }
                    }

                }

                // Load the next page once the end of the list is visible
                if(!readyToLoad&&totalCount-visibleCount<=firstVisiblePosition)
                {
                    // Example: 20 items, 6 visible and the first visible at 14 give 20 − 6 = 14 ≤
                    // 14, so page 2 is requested. readyToLoad goes back to true at once, so
                    // further scroll events wait for the list to grow.
                    currentPage++;
                    loadMaterialsPage(currentPage);
                    readyToLoad = true;
                }
            }

            @Override
            public void onScrollRelease(float dragProgress, float scaleProgress) {
                ViewGroup.LayoutParams layoutParams = subTypeRecycler.getLayoutParams();
                // Releasing the drag restores the full bar height whatever the progress was.
                layoutParams.height = defaultTranslationY;
                subTypeRecycler.setLayoutParams(layoutParams);
            }

            @Override
            public void onFixedChanged(boolean isFixed) {

            }

            @Override
            public void onScrollStart() {

            }
        });
        // Types load only after all three adapters exist, because loading them fills the adapters
        // and sets the grid's category.
        loadTypes(type);
        setupClickListeners();
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restoring purchases is left to the BillingHelper singleton; this screen does
                // nothing with the result.
                BillingHelper.getInstance().restorePurchases();
            }
        });
    }
    /**
     * Fetches one page of 20 for currentType, filtered by currentSubType when one is selected.
     * Each item is cached in Realm and the page is appended. On error currentPage, already
     * advanced by the caller, is stepped back so the page is requested again.
     */
    private void loadMaterialsPage(final int page)
    {
        final DataService service = RESTfulFactory.getInstance().create(DataService.class);
        // A null currentSubType picks the request without a sub-type argument, so "All" pages
        // cover the whole type.
        Observable<HttpResponse<MaterialsListInfoEntity>> observable = currentSubType == null ? service.getMaterials(page, 20 , currentType) : service.getMaterials(page, 20 , currentType, currentSubType);
        // The request runs on the io scheduler and its results come back on the main thread, where
        // the adapter and the paging fields may be touched.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(materialsSubscriber = new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the latest request rolls back state. Resetting lastItemCount to 0
                        // makes the next scroll check see the list as grown and re-arm loading: if
                        // page 3 fails, currentPage goes back to 2 and the next end-of-list scroll
                        // asks for page 3 again.
                        if (materialsSubscriber == this) {
                            currentPage--;
                            lastItemCount = 0;
                        }
                    }

                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> materialsListInfoEntityHttpResponse) {


                        List<MaterialsInfoEntity> newDatas = new ArrayList<MaterialsInfoEntity>();
                        List<MaterialsInfoEntity> data = null;
                        data = materialsListInfoEntityHttpResponse.getData().list;


                        if (ManlyApplication.isDebugMode()) {
                            for (MaterialsInfoEntity item : data) {
                                Log.e("msc", item.originalUrl);
                            }
                        }
                        // Realm is opened before the loop and closed after it, so every lookup and
                        // write in between runs while it is open.
                        RealmManager.getInstance().getRealm(StoreActivity.this);
                        for (MaterialsInfoEntity d : data) {
                            // Each server item is copied into a CachedMaterial, the form that both
                            // the Realm cache and the adapter use.
                            CachedMaterial sticker = new CachedMaterial();
                            sticker.setUniqueID(d.uniqueID);
                            if (d.extraConfig != null) {
                                sticker.setExtraConfig(d.extraConfig);
                            }
                            sticker.setIsVip(d.isVip);
                            sticker.setThumbnailUrl(d.thumbnailUrl);
                            sticker.setThumbnailSmallUrl(d.thumbnailSmallUrl);
                            sticker.setOriginalUrl(d.originalUrl);
                            sticker.setType(d.type);
                            sticker.setDataType(d.dataType);
                            sticker.setSubType(d.subType);
                            sticker.setSupportOverlay(d.supportOverlay);
                            sticker.setWidth(d.width);
                            sticker.setHeight(d.height);
                            sticker.setDisPlayName(d.disPlayName);
                            sticker.setDisPlayColor(d.disPlayColor);
                            sticker.setIsEncrypt(d.isEncrypt);
                            sticker.setIsLimitedFree(d.isLimitedFree);
                            sticker.setIsNew(d.isNew);


                            // The favourite flag comes from the stored row with the same uniqueID,
                            // so a refreshed copy keeps it; an item not yet cached keeps
                            // CachedMaterial's default.
                            CachedMaterial material = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", d.uniqueID);
                            if (material != null) {
                                if (material.getUniqueID() == 1154) {

                                    Log.e("msc", "isFav = " + material.isFavourite());
                                }
                                sticker.setFavourite(material.isFavourite());
                            }
                            // The write's callbacks only log, so a failed write does not keep the
                            // item out of the list.
                            RealmManager.getInstance().executeTransaction(sticker, new Realm.Transaction.OnSuccess() {

                                @Override
                                public void onSuccess() {
                                    Log.e("msc", "sticker realm success");
                                }
                            }, new Realm.Transaction.OnError() {

                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "sticker realm error " + "Message : " + error.getMessage());
                                }
                            });
                            // The adapter receives each item wrapped in a MaterialsInfoEntity that
                            // holds the CachedMaterial.
                            MaterialsInfoEntity newMaterial = new MaterialsInfoEntity();
                            newMaterial.setData(sticker);
                            newDatas.add(newMaterial);
                        }
                        RealmManager.getInstance().close();
                        // Appends rather than replaces, since this is a later page of the list
                        // already shown.
                        if (updateMaterials && materialsSubscriber == this) {
                            materialsAdapter.addMaterials(newDatas);
                        }
                    }
                });
    }
    /**
     * Shows cached types first, then fetches the type list; the fetched list drives the screen
     * only when the cache was empty, and each fetched list is written back to Realm.
     */
    public void loadTypes(final String param)
    {
        loadTypesFromDb(param);
        final DataService service = RESTfulFactory.getInstance().createJson(DataService.class);
        Observable<JSONObject> observable = service.getTypes();
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch leaves whatever the cache showed; with an empty cache the
                        // type bar stays empty.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {

                        Log.e("msc", "jsonObject.toString() = " + jsonObject.toString());
                        List<TypeInfoEntity> typeInfoEntities = JsonParser.parseList(TypeInfoEntity.class, jsonObject.toString());
                        if (needTypeInit) {
                            typeAdapter.setTypes(typeInfoEntities);
                            // The launch extra wins over the first fetched type when it is set and
                            // not empty.
                            if(param!=null&&!param.equals(""))
                            {
                                currentType = param;
                            }
                            else
                            {
                                currentType = typeInfoEntities.get(0).getDesc();
                            }
                            // Loads sub-types and page 1 for the chosen type; setCategory then
                            // tells the grid which type it shows.
                            loadSubTypes(currentType);
                            materialsAdapter.setCategory(currentType);
                            // Cleared so that a later call to loadTypes only refreshes the cache
                            // and cannot reset the chosen type.
                            needTypeInit = false;
                        }
                        RealmManager.getInstance().getRealm(StoreActivity.this);
                        for (TypeInfoEntity typeInfo : typeInfoEntities
                                ) {
                            // Each type is stored so that loadTypesFromDb can show the bar on a
                            // later start before the network answers.
                            RealmManager.getInstance().executeTransaction(typeInfo, new Realm.Transaction.OnSuccess() {

                                @Override
                                public void onSuccess() {
                                    Log.e("msc", "onSuccess");
                                }
                            }, new Realm.Transaction.OnError() {

                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "sticker realm error " + "Message : " + error.getMessage());
                                }
                            });
                        }
                        RealmManager.getInstance().close();
                    }
                });
    }
    /**
     * Shows a type's cached sub-types and materials at once, then runs two requests: page 1 of its
     * materials, which replaces the grid, and its sub-type list, which is cached and shown only
     * when needSubTypeInit allows it.
     */
    private void loadSubTypes(final String param) {
        showCategory(param);
        final DataService metaDataService = RESTfulFactory.getInstance().create(DataService.class);
        // Page 1 of the whole type, 20 items; this becomes the latest materials request.
        Observable observable = metaDataService.getMaterials(1, 20		, param);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(materialsSubscriber = new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onCompleted() {
                        Log.e("msc","onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the cached materials shown by showCategory stay in the grid.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> materialsListInfoEntityHttpResponse) {

                        List<MaterialsInfoEntity> newDatas = new ArrayList<MaterialsInfoEntity>();
                        List<MaterialsInfoEntity> data = null;
                        data = materialsListInfoEntityHttpResponse.getData().list;


                        if (ManlyApplication.isDebugMode()) {
                            for (MaterialsInfoEntity item : data) {
                                Log.e("msc", item.originalUrl);
                            }
                        }
                        RealmManager.getInstance().getRealm(StoreActivity.this);
                        for (MaterialsInfoEntity d : data) {
                            // Same copy, favourite carry-over and Realm write as in
                            // loadMaterialsPage.
                            CachedMaterial sticker = new CachedMaterial();
                            sticker.setUniqueID(d.uniqueID);
                            if (d.extraConfig != null) {
                                sticker.setExtraConfig(d.extraConfig);
                            }
                            sticker.setIsVip(d.isVip);
                            sticker.setThumbnailUrl(d.thumbnailUrl);
                            sticker.setThumbnailSmallUrl(d.thumbnailSmallUrl);
                            sticker.setOriginalUrl(d.originalUrl);
                            sticker.setType(d.type);
                            sticker.setDataType(d.dataType);
                            sticker.setSubType(d.subType);
                            sticker.setSupportOverlay(d.supportOverlay);
                            sticker.setWidth(d.width);
                            sticker.setHeight(d.height);
                            sticker.setDisPlayName(d.disPlayName);
                            sticker.setDisPlayColor(d.disPlayColor);
                            sticker.setIsEncrypt(d.isEncrypt);
                            sticker.setIsLimitedFree(d.isLimitedFree);
                            sticker.setIsNew(d.isNew);


                            CachedMaterial material = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", d.uniqueID);
                            if (material != null) {
                                if (material.getUniqueID() == 1154) {

                                    Log.e("msc", "isFav = " + material.isFavourite());
                                }
                                sticker.setFavourite(material.isFavourite());
                            }
                            RealmManager.getInstance().executeTransaction(sticker, new Realm.Transaction.OnSuccess() {

                                @Override
                                public void onSuccess() {
                                    Log.e("msc", "sticker realm success");
                                }
                            }, new Realm.Transaction.OnError() {

                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "sticker realm error " + "Message : " + error.getMessage());
                                }
                            });
                            MaterialsInfoEntity newMaterial = new MaterialsInfoEntity();
                            newMaterial.setData(sticker);
                            newDatas.add(newMaterial);
                        }
                        RealmManager.getInstance().close();
                        if (updateMaterials && materialsSubscriber == this) {
                            // Replaces the list, since this is page 1 of a newly chosen type.
                            materialsAdapter.setMaterials(newDatas);
                        }
                    }
        });
        final DataService service = RESTfulFactory.getInstance().createJson(DataService.class);
        // The sub-type request is separate from the materials request, and the two may finish in
        // either order.
        Observable<JSONObject> obs = service.getSubType(1, 20, param);
        obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        List<SubTypeInfoEntity> subTypeInfoEntities = JsonParser.parseSubTypes(jsonObject.toString());
                        RealmManager.getInstance().getRealm(StoreActivity.this);
                        for (SubTypeInfoEntity typeInfo : subTypeInfoEntities
                                ) {
                            // Each sub-type is cached as a KeyValueRecord keyed by its type, with
                            // desc as title, name as value and uniqueID as sort order;
                            // showCategory reads them back by that key.
                            KeyValueRecord keyValueRecord = new KeyValueRecord();
                            keyValueRecord.setTitle(typeInfo.desc);
                            keyValueRecord.setValue(typeInfo.name);
                            keyValueRecord.setKey(typeInfo.type);
                            keyValueRecord.setSortOrder(typeInfo.uniqueID);
                            RealmManager.getInstance().executeTransaction(keyValueRecord, new Realm.Transaction.OnSuccess() {

                                @Override
                                public void onSuccess() {
                                    Log.e("msc", "type realm success");
                                }
                            }, new Realm.Transaction.OnError() {

                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "type realm error " + "Message : " + error.getMessage());
                                }
                            });
                        }
                        RealmManager.getInstance().close();
                        // Comparing with currentType drops a list whose type is no longer
                        // selected, for example after a quick switch from chest to abs.
                        if (needSubTypeInit && param.equals(currentType)) {
                            // The "All" entry is added to the shown list after caching, so it
                            // never reaches Realm; its desc "All" is what onSubTypeSelected
                            // checks.
                            SubTypeInfoEntity subTypeInfoEntity = new SubTypeInfoEntity(null);
                            subTypeInfoEntity.desc = "All";
                            subTypeInfoEntity.name = getResources().getString(R.string.all);
                            subTypeInfoEntities.add(0, subTypeInfoEntity);
                            subTypeAdapter.setSubTypes(subTypeInfoEntities);
                            needSubTypeInit = false;
                        }
                    }
        });

    }

    /**
     * "All" reloads page 1 of the whole current type. Any other sub-type shows its cached items,
     * then page 1 filtered by currentType and the sub-type. Later pages from the scroll listener
     * keep the sub-type.
     */
    @Override
    public void onSubTypeSelected(final String subType) {
        // Restarting the paging state lets the scroll listener arm on the new first page, so the
        // next scroll load asks for page 2.
        currentPage = 1;
        lastItemCount = 0;
        // "All" is stored as null so later pages use the request without a sub-type.
        currentSubType = subType.equals("All") ? null : subType;
        if(subType.equals("All"))
        {
            loadDefaultMaterials();
        }
        else {
            // Cached items appear first, and the network response replaces them when it arrives.
            loadMaterialsFromDb(subType);
            final DataService service = RESTfulFactory.getInstance().create(DataService.class);
            Observable<HttpResponse<MaterialsListInfoEntity>> observable = service.getMaterials(1, 20,currentType, subType);
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(materialsSubscriber = new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the cached items for the sub-type stay shown.
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(HttpResponse<MaterialsListInfoEntity> materialsListInfoEntityHttpResponse) {
                            if (ManlyApplication.isDebugMode()) {
                                Log.e("msc", materialsListInfoEntityHttpResponse.getMessage());
                            }
                            List<MaterialsInfoEntity> newDatas = new ArrayList<MaterialsInfoEntity>();
                            List<MaterialsInfoEntity> data = null;
                            data = materialsListInfoEntityHttpResponse.getData().list;


                            if (ManlyApplication.isDebugMode()) {
                                for (MaterialsInfoEntity item : data) {
                                    Log.e("msc", item.originalUrl);
                                }
                            }
                            RealmManager.getInstance().getRealm(StoreActivity.this);
                            for (MaterialsInfoEntity d : data) {
                                CachedMaterial sticker = new CachedMaterial();
                                sticker.setUniqueID(d.uniqueID);
                                if (d.extraConfig != null) {
                                    sticker.setExtraConfig(d.extraConfig);
                                }
                                sticker.setIsVip(d.isVip);
                                sticker.setThumbnailUrl(d.thumbnailUrl);
                                sticker.setThumbnailSmallUrl(d.thumbnailSmallUrl);
                                sticker.setOriginalUrl(d.originalUrl);
                                sticker.setType(d.type);
                                sticker.setDataType(d.dataType);
                                sticker.setSubType(d.subType);
                                sticker.setSupportOverlay(d.supportOverlay);
                                sticker.setWidth(d.width);
                                sticker.setHeight(d.height);
                                sticker.setDisPlayName(d.disPlayName);
                                sticker.setDisPlayColor(d.disPlayColor);
                                sticker.setIsEncrypt(d.isEncrypt);
                                sticker.setIsLimitedFree(d.isLimitedFree);
                                sticker.setIsNew(d.isNew);


                                CachedMaterial material = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", d.uniqueID);
                                if (material != null) {
                                    if (material.getUniqueID() == 1154) {

                                        Log.e("msc", "isFav = " + material.isFavourite());
                                    }
                                    sticker.setFavourite(material.isFavourite());
                                }
                                RealmManager.getInstance().executeTransaction(sticker, new Realm.Transaction.OnSuccess() {

                                    @Override
                                    public void onSuccess() {
                                        Log.e("msc", "sticker realm success");
                                    }
                                }, new Realm.Transaction.OnError() {

                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e("msc", "sticker realm error " + "Message : " + error.getMessage());
                                    }
                                });
                                MaterialsInfoEntity newMaterial = new MaterialsInfoEntity();
                                newMaterial.setData(sticker);
                                newDatas.add(newMaterial);
                            }
                            RealmManager.getInstance().close();
                            if (updateMaterials && materialsSubscriber == this) {
                                // Replaces the cached preview with the fetched page 1.
                                materialsAdapter.setMaterials(newDatas);
                            }
                        }
                    });

        }
    }
    /**
     * Shows every cached material whose subType matches, whatever its type, replacing the grid
     * even when none match.
     */
    private void loadMaterialsFromDb(String subType)
    {
        RealmManager.getInstance().getRealm(this);
        List<CachedMaterial> typeChests = RealmManager.getInstance().queryList(CachedMaterial.class, "subType",subType, null);
        List<MaterialsInfoEntity> newTypeChests = new ArrayList<>();
        for (CachedMaterial chest : typeChests) {
            Log.e("msc", "chest.getThumbnailUrl() = " + chest.getThumbnailUrl());
            MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();
            materialsInfoEntity.setData(chest);
            newTypeChests.add(materialsInfoEntity);
        }

        // With nothing cached, this makes sure the fetched page may fill the grid.
        if(newTypeChests.size()==0)
        {
            updateMaterials = true;
        }
        materialsAdapter.setMaterials(newTypeChests);
        RealmManager.getInstance().close();
    }
    /**
     * Callbacks from an implemented interface that the store does not act on.
     */
    @Override
    public void onStoreClick() {

    }

    @Override
    public void onFavouritesClick() {

    }
    /**
     * Fetches page 1 of the whole current type and replaces the grid; used for "All", with no
     * cached preview first.
     */
    private void loadDefaultMaterials()
    {
        final DataService service = RESTfulFactory.getInstance().create(DataService.class);
        Observable<HttpResponse<MaterialsListInfoEntity>> observable = service.getMaterials(1, 20, currentType);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(materialsSubscriber = new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onCompleted() {
                        Log.e("msc","onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> materialsListInfoEntityHttpResponse) {

                        List<MaterialsInfoEntity> newData = new ArrayList<MaterialsInfoEntity>();
                        List<MaterialsInfoEntity> data = null;
                        data = materialsListInfoEntityHttpResponse.getData().list;

                        if (ManlyApplication.isDebugMode()) {
                            for (MaterialsInfoEntity item : data) {
                                Log.e("msc", item.originalUrl);
                            }
                        }
                        RealmManager.getInstance().getRealm(StoreActivity.this);
                        for (MaterialsInfoEntity d : data) {
                            CachedMaterial sticker = new CachedMaterial();
                            sticker.setUniqueID(d.uniqueID);
                            if (d.extraConfig != null) {
                                sticker.setExtraConfig(d.extraConfig);
                            }
                            sticker.setIsVip(d.isVip);
                            sticker.setThumbnailUrl(d.thumbnailUrl);
                            sticker.setThumbnailSmallUrl(d.thumbnailSmallUrl);
                            sticker.setOriginalUrl(d.originalUrl);
                            sticker.setType(d.type);
                            sticker.setDataType(d.dataType);
                            sticker.setSubType(d.subType);
                            sticker.setSupportOverlay(d.supportOverlay);
                            sticker.setWidth(d.width);
                            sticker.setHeight(d.height);
                            sticker.setDisPlayName(d.disPlayName);
                            sticker.setDisPlayColor(d.disPlayColor);
                            sticker.setIsEncrypt(d.isEncrypt);
                            sticker.setIsLimitedFree(d.isLimitedFree);
                            sticker.setIsNew(d.isNew);


                            CachedMaterial material = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID", d.uniqueID);
                            if (material != null) {
                                if (material.getUniqueID() == 1154) {
                                    Log.e("msc", "isFav = " + material.isFavourite());
                                }
                                sticker.setFavourite(material.isFavourite());
                            }
                            RealmManager.getInstance().executeTransaction(sticker, new Realm.Transaction.OnSuccess() {

                                @Override
                                public void onSuccess() {
                                    Log.e("msc", "sticker realm success");
                                }
                            }, new Realm.Transaction.OnError() {

                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "sticker realm error " + "Message : " + error.getMessage());
                                }
                            });
                            MaterialsInfoEntity newMaterial = new MaterialsInfoEntity();
                            newMaterial.setData(sticker);
                            newData.add(newMaterial);
                        }
                        RealmManager.getInstance().close();
                        // Replaces rather than appends, since onSubTypeSelected restarted paging
                        // at page 1.
                        if (updateMaterials && materialsSubscriber == this) {
                            materialsAdapter.setMaterials(newData);
                        }
                    }
                });
    }
    /**
     * Logs a store analytics event for each known type name (an unknown name logs nothing), then
     * resets paging, clears the sub-type filter and reloads sub-types and materials for the new
     * type.
     */
    @Override
    public void onTypeSelected(String type) {
        switch (type)
        {
            case "tattoo":{
                getAnalytics().logEvent("store_tattoos");
                break;
            }
            case "chest":{
                getAnalytics().logEvent("store_chest");
                break;
            }
            case "abs":{
                getAnalytics().logEvent("store_abs");
                break;
            }
            case "ColorLens":{
                getAnalytics().logEvent("store_colorlens");
                break;
            }
            case "filter":{
                getAnalytics().logEvent("store_filters");
                break;
            }
            case "beard":{
                getAnalytics().logEvent("store_beards");
                break;
            }
            case "hair":{
                getAnalytics().logEvent("store_styles");
                break;
            }
            case "accessories":{
                getAnalytics().logEvent("store_accessories");
                break;
            }
        }
        // Resetting before loadSubTypes means scroll paging restarts at page 1 of the new type
        // with no sub-type filter.
        currentType = type;
        lastItemCount = 0;
        currentPage = 1;
        currentSubType = null;
        subTypeAdapter.resetSelection();
        materialsAdapter.setCategory(type);
        loadSubTypes(type);
    }

    /**
     * Opens PhotoSelectActivity with the material as a parcelable, its category and the file path;
     * file must not be null, since its path is read here.
     */
    @Override
    public void onMaterialSelected(String category, MaterialsInfoEntity item, File file) {

        Intent intent = new Intent(this, PhotoSelectActivity.class);
        Bundle bundle=new Bundle();
        bundle.putParcelable("passedentity", item);
        bundle.putString("type",category);
        bundle.putString("file",file.getPath());
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Fills the type bar from Realm and picks currentType as the network path does; an empty cache
     * only sets needTypeInit, so the fetched list does this instead.
     */
    public void loadTypesFromDb(String param)
    {
        RealmManager.getInstance().getRealm(this);
        List<TypeInfoEntity> typeInfos = RealmManager.getInstance().queryAll(TypeInfoEntity.class, null);
        List<TypeInfoEntity> newTypeInfos = new ArrayList<>();
        for (TypeInfoEntity typeInfoEntity :typeInfos )
        {
            Log.e("msc", "desc = " + typeInfoEntity.getDesc());
            // Only desc and uniqueID are copied into new objects, and these copies are what the
            // adapter receives.
            TypeInfoEntity newTypeInfoEntity = new TypeInfoEntity();
            newTypeInfoEntity.setDesc(typeInfoEntity.getDesc());
            newTypeInfoEntity.setUniqueID(typeInfoEntity.getUniqueID());
            newTypeInfos.add(newTypeInfoEntity);
        }
        if(newTypeInfos.size()==0)
        {
            needTypeInit = true;
        }
        if(newTypeInfos.size()>0)
        {
            typeAdapter.setTypes(newTypeInfos);
            // Same choice as for a fetched list: a non-empty launch extra wins, else the first
            // cached type.
            if(param!=null&&!param.equals(""))
            {
                currentType = param;
            }
            else
            {
                currentType = newTypeInfos.get(0).getDesc();
            }
            loadSubTypes(currentType);
            materialsAdapter.setCategory(currentType);
        }
        RealmManager.getInstance().close();
    }


    /**
     * Sets the grid shape for a type and fills both lists from Realm, so something appears before
     * the network answers; category must not be null.
     */
    public void showCategory(String category)
    {

        WrapContentGridLayoutManager wcgvm;

        // The "filter" type shows one column and every other type two; the layout manager is
        // rebuilt on each call.
        if(category.equals("filter"))
        {
            wcgvm = new WrapContentGridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        }
        else
        {
            wcgvm = new WrapContentGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        }


        materialsRecycler.setHasFixedSize(true);
        materialsRecycler.setLayoutManager(wcgvm);

        RealmManager.getInstance().getRealm(this);
        // Cached sub-types are those whose key equals the type, as written by loadSubTypes.
        List<KeyValueRecord> subTypes = RealmManager.getInstance().queryList(KeyValueRecord.class,"key", category,null);
        List<SubTypeInfoEntity> newSubTypes = new ArrayList<>();
        for (KeyValueRecord chest : subTypes) {
            newSubTypes.add(new SubTypeInfoEntity(chest));
        }
        // With no cached sub-types, the fetched list will be allowed to fill the bar.
        if(newSubTypes.size()==0)
        {
            needSubTypeInit = true;
        }
        // The "All" entry is always placed first.
        SubTypeInfoEntity allSubTypeInfoEntity = new SubTypeInfoEntity(null);
        allSubTypeInfoEntity.desc = "All";
        allSubTypeInfoEntity.name = getResources().getString(R.string.all);
        newSubTypes.add(0, allSubTypeInfoEntity);
        subTypeAdapter.setSubTypes(newSubTypes);

        // Cached materials of this type replace the grid even when there are none, so the previous
        // type's items are cleared.
        List<CachedMaterial> typeChests = RealmManager.getInstance().queryList(CachedMaterial.class, "type",category, null);
        List<MaterialsInfoEntity> newTypeChests = new ArrayList<>();
        for (CachedMaterial chest : typeChests) {
            MaterialsInfoEntity materialsInfoEntity = new MaterialsInfoEntity();
            materialsInfoEntity.setData(chest);
            newTypeChests.add(materialsInfoEntity);
        }
        materialsAdapter.setMaterials(newTypeChests);
        RealmManager.getInstance().close();
    }
}
