/*
 * Shows the materials of one type, read from the "type" argument, as a horizontal sub-type bar
 * above a horizontal material list, filling both first from the Realm cache and then from two
 * network requests. initView builds the lists and calls loadData, which loads presets, shows
 * cached sub-types and materials through loadTypeData, then requests materials and sub-types. Each
 * answer is written back to Realm; a materials answer reaches the list only while firstPage is
 * true. A tap in the bar arrives in onSubTypeSelected, which reloads everything for "All" or else
 * filters the cache and asks the server for that sub-type.
 */
package com.lorrelio.manly_pro.main.fragment.double_list;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.BaseMaterialAdapter;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.MaterialListAdapter;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.SubTypeAdapter;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.JsonParser;
import com.lorrelio.manly_pro.utils.KeyValueRecord;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsListInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.SubTypeInfoEntity;
import com.lorrelio.manly_pro.utils.materials.MaterialsLoader;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as the ListCallback of its SubTypeAdapter, so sub-type taps and the store and favourites
 * clicks come back into this class.
 */
public class MaterialsListFragment extends BaseFragment implements ListCallback {
    /**
     * Set only in onAttach when the host implements the interface; the load paths call
     * onDataLoaded on it with no null check, so the host activity must implement it.
     */
    private MaterialsSelectionListener listener;
    private RecyclerView classificationRecycler;
    private RecyclerView detailRecycler;
    private SubTypeAdapter classificationAdapter;
    private BaseMaterialAdapter detailAdapter;
    private View loadingView;
    private TextView noDataView;

    /**
     * Reread from the arguments on every loadData; it keys the sub-type records, the
     * cached-material queries and both requests.
     */
    private String type;

    /**
     * Set by loadTypeData when the cache holds no sub-types for this type; the sub-type answer
     * then prepends its own "All" entry, pushes the list to the bar and clears the flag. When
     * sub-types were cached, a fresh answer is only stored and shows up on the next loadTypeData.
     */
    private boolean needsAllEntry = false;
    /**
     * Set when the cache gave no material for the current filter; nothing in this class sets it
     * back to false.
     */
    private boolean materialsEmpty = false;
    /**
     * Gate for network results: a materials answer updates the list only while this is true, and
     * that update sets it false. filterMaterialsBySubType turns it true again when the cache has
     * nothing for a sub-type, which is the only way a later answer can fill the list.
     */
    private boolean firstPage = true;
    /**
     * Filter key shared by the bar and the list; "All" means no sub-type filter. It is compared
     * with equals, so it must never become null.
     */
    private String selectedSubType = "All";

    /**
     * Bundled presets from MaterialsLoader for the beard, hair, chest and abs types; for any other
     * type it keeps its earlier content, which is empty on first use.
     */
    private List<MaterialsInfoEntity> defaultMaterials = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MaterialsSelectionListener) {
            listener = (MaterialsSelectionListener) context;
        }
    }

    /**
     * Called once from initView; being protected, it lets a subclass put a different adapter in
     * the lower list.
     */
    protected BaseMaterialAdapter createDetailAdapter() {
        return new MaterialListAdapter(getActivity(), listener);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The no-data label is cleared only when the list has rows, so an empty favourites result
     * keeps its label visible.
     */
    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        if (detailAdapter.getItemCount() != 0)
            noDataView.setVisibility(View.GONE);
    }

    @Override
    public void initView(View view) {
        classificationRecycler = (RecyclerView) findView(view, R.id.recycler_classification);
        detailRecycler = (RecyclerView) findView(view, R.id.recycler_detail);
        loadingView = findView(view, R.id.detail_loading);
        // swallow touches while loading
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.GONE );
        noDataView = (TextView) findView(view, R.id.detail_no_data);
        // Both lists scroll horizontally and use the wrap-content manager, so an
        // IndexOutOfBoundsException during their layout or scrolling is logged rather than thrown.
        RecyclerView.LayoutManager classificationManager = new WrapContentLinearLayoutManager(getActivity(), WrapContentLinearLayoutManager.HORIZONTAL, false);
        classificationRecycler.setLayoutManager(classificationManager);
        classificationAdapter = new SubTypeAdapter(this);
        classificationRecycler.setAdapter(classificationAdapter);
        RecyclerView.LayoutManager detailManager = new WrapContentLinearLayoutManager(getActivity(), WrapContentLinearLayoutManager.HORIZONTAL, false);
        detailRecycler.setLayoutManager(detailManager);
        detailAdapter = createDetailAdapter();
        detailRecycler.setAdapter(detailAdapter);
        // Must come last: loadData and everything it calls touch the views and adapters set above.
        loadData();
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_double_list);
    }

    /** The requests under way; the answers of a panel closed before they came are dropped. */
    private final CompositeSubscription requests = new CompositeSubscription();

    @Override
    public void onDestroyView() {
        requests.clear();
        super.onDestroyView();
    }

    /**
     * Presets are loaded before loadTypeData so the cached list already contains them, and the
     * spinner is shown only if cache plus presets gave no row. The two requests are independent
     * and may answer in either order.
     */
    public  void loadData() {
        type = getArguments().getString("type");
        addPresetMaterials(type);
        loadTypeData(this.type);
        if (detailAdapter.getItemCount() == 0){
            showLoading();
        }
        // onNext converts and stores the list; onCompleted or onError hides the spinner.
        requests.add(RESTfulFactory.getInstance().create(DataService.class).getMaterials(1, 100,this.type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleResponse((HttpResponse) response);
                    }

                    @Override
                    public void onCompleted() {
                        hideLoading();
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // The failure goes to ManlyApplication.runWithToast with an empty toast
                        // text, and the runnable prints the stack trace.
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
                        hideLoading();
                        // hideLoading has just set GONE, so the spinner ends INVISIBLE and keeps
                        // its layout space.
                        loadingView.setVisibility( View.INVISIBLE  );
                    }

                    // Turns each item into a CachedMaterial, saves it and wraps it for the
                    // adapter. Example: 2 presets and 5 server items give 7 rows, the presets
                    // first.
                    public void handleResponse(HttpResponse<MaterialsListInfoEntity> response){
                        Log.e("msc", "onNext " + response.getData().toString() );
                        List<MaterialsInfoEntity> entities = new ArrayList<>();
                        List<MaterialsInfoEntity> current = response.getData().list;
                        // The presets are inserted into the response list itself, so the loop
                        // below also saves them to Realm as cached materials.
                        current.addAll( 0 , defaultMaterials );
                        // Opens the Realm that queryFirst and executeTransaction use; the close()
                        // after the loop must stay paired with it.
                        RealmManager.getInstance().getRealm( getContext() );
                        for (MaterialsInfoEntity info : current) {
                            CachedMaterial material = new CachedMaterial();
                            material.setUniqueID( info.uniqueID );
                            if (info.extraConfig != null)
                                material.setExtraConfig(info.extraConfig);
                            material.setIsVip(info.isVip);
                            material.setThumbnailUrl(info.thumbnailUrl);
                            material.setThumbnailSmallUrl(info.thumbnailSmallUrl);
                            material.setOriginalUrl(info.originalUrl);
                            material.setType(info.type);
                            material.setDataType(info.dataType);
                            material.setSubType(info.subType);
                            material.setSupportOverlay(info.supportOverlay);
                            material.setWidth(info.width);
                            material.setHeight(info.height);
                            material.setDisPlayName(info.disPlayName);
                            material.setDisPlayColor(info.disPlayColor);
                            material.setIsEncrypt(info.isEncrypt);
                            material.setIsLimitedFree(info.isLimitedFree);
                            material.setIsNew(info.isNew);
                            // keep the favourite state of an already stored material
                            CachedMaterial existing = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID",  info.uniqueID);
                            if (existing != null)
                                material.setFavourite( existing.isFavourite() );
                            RealmManager.getInstance().executeTransaction(material, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    Log.e("msc", "sticker realm error Message : " + error.getMessage() );
                                }
                            });
                            MaterialsInfoEntity infoEntity = new MaterialsInfoEntity();
                            infoEntity.setData( material );
                            entities.add( infoEntity );
                        }
                        RealmManager.getInstance().close();
                        // After the first answer, a later loadData still saves new items to the
                        // cache but leaves the list with the cache-based rows from loadTypeData.
                        if (firstPage) {
                            detailAdapter.updateData(entities, selectedSubType);
                            listener.onDataLoaded(true);
                            firstPage = false;
                            hideLoading();
                            loadingView.setVisibility( View.INVISIBLE  );
                            noDataView.setVisibility( View.INVISIBLE  );
                        }
                    }
                }));

            requests.add(RESTfulFactory.getInstance().createJson(DataService.class).getSubType(1, 100, type)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Object jsonObject) {
                            handleSubTypes((JSONObject) jsonObject);
                        }

                        public void handleSubTypes(JSONObject jsonObject){
                            // Each parsed entry is stored as a KeyValueRecord keyed by the
                            // material type, the field loadTypeData queries on; its desc becomes
                            // the title, its name the value and its uniqueID the sort order.
                            final List<SubTypeInfoEntity> records = JsonParser.parseSubTypes(jsonObject.toString());
                            RealmManager.getInstance().getRealm( getContext() );
                            for (SubTypeInfoEntity entity: records) {
                                KeyValueRecord recordEntity = new KeyValueRecord();
                                recordEntity.setTitle( entity.desc );
                                recordEntity.setValue( entity.name );
                                recordEntity.setKey( entity.type );
                                recordEntity.setSortOrder( entity.uniqueID );
                                RealmManager.getInstance().executeTransaction(recordEntity, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        Log.e("msc", "type realm success" );
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e("msc", "type realm error Message : " + error.getMessage() );
                                    }
                                });
                            }
                            RealmManager.getInstance().close();
                            // Runs only when the cache had no sub-types, and clearing the flag
                            // stops a repeated answer from adding a second "All".
                            if (needsAllEntry) {
                                SubTypeInfoEntity entity = new SubTypeInfoEntity(null);
                                // "All" in desc is the filter key compared in
                                // onSubTypeSelected; name is only the shown label.
                                entity.desc = "All";
                                entity.name = getResources().getString(R.string.all);
                                records.add(0, entity);
                                // Passing selectedSubType lets the bar keep showing the current
                                // selection after the list is replaced.
                                classificationAdapter.setSubTypes(records, selectedSubType);
                                needsAllEntry = false;
                            }
                        }

                    }));
    }

    /**
     * Redraws every row from the adapter's current data without touching the cache or the network.
     */
    public void refreshAdapter() {
        detailAdapter.notifyDataSetChanged();
    }

    /**
     *select the classification to query the materials
     *
     * @param currentType type
     */
    @Override
    public void onSubTypeSelected(String currentType) {
        selectedSubType = currentType;
        showLoading();
        // "All" reruns the whole loadData, which rebuilds the bar and refetches both lists; any
        // other key shows the cached matches at once and then asks the server.
        if (currentType.equals("All")) {
            loadData();
        } else {
            // Must run before the request: it can set firstPage back to true, which is what lets
            // the answer below update the list.
            filterMaterialsBySubType(currentType);
            requests.add(RESTfulFactory.getInstance().create(DataService.class).getMaterials(1, 100,type, currentType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object response) {
                            handleResponse((HttpResponse) response);
                        }

                        @Override
                        public void onCompleted() {
                            hideLoading();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failure only hides the spinner; the cached matches stay on screen.
                            hideLoading();
                        }
                        
                        // Same conversion and favourite carry-over as in loadData's handler, but
                        // without presets, and the rows are shown under currentType.
                        public void handleResponse(HttpResponse<MaterialsListInfoEntity> response){
                            List<MaterialsInfoEntity> entities = new ArrayList<>();
                            List<MaterialsInfoEntity> response1 = response.getData().list;
                            RealmManager.getInstance().getRealm( getContext() );
                            for (MaterialsInfoEntity infoEntity : response1) {
                                CachedMaterial material = new CachedMaterial();
                                material.setUniqueID( infoEntity.uniqueID );
                                if (infoEntity.extraConfig != null)
                                    material.setExtraConfig(infoEntity.extraConfig);
                                material.setIsVip(infoEntity.isVip);
                                material.setThumbnailUrl(infoEntity.thumbnailUrl);
                                material.setThumbnailSmallUrl(infoEntity.thumbnailSmallUrl);
                                material.setOriginalUrl(infoEntity.originalUrl);
                                material.setType(infoEntity.type);
                                material.setDataType(infoEntity.dataType);
                                material.setSubType(infoEntity.subType);
                                material.setSupportOverlay(infoEntity.supportOverlay);
                                material.setWidth(infoEntity.width);
                                material.setHeight(infoEntity.height);
                                material.setDisPlayName(infoEntity.disPlayName);
                                material.setDisPlayColor(infoEntity.disPlayColor);
                                material.setIsEncrypt(infoEntity.isEncrypt);
                                material.setIsLimitedFree(infoEntity.isLimitedFree);
                                material.setIsNew(infoEntity.isNew);
                                CachedMaterial existing = RealmManager.getInstance().queryFirst(CachedMaterial.class, "uniqueID",  infoEntity.uniqueID);
                                if (existing != null)
                                    material.setFavourite( existing.isFavourite() );
                                RealmManager.getInstance().executeTransaction(material, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e("msc", "sticker realm error Message : " + error.getMessage() );
                                    }
                                });
                                MaterialsInfoEntity data = new MaterialsInfoEntity();
                                data.setData( material );
                                entities.add( data );
                            }
                            RealmManager.getInstance().close();
                            if (firstPage) {
                                detailAdapter.updateData(entities,currentType);
                                listener.onDataLoaded(true);
                                firstPage = false;
                                hideLoading();
                                loadingView.setVisibility( View.INVISIBLE  );
                                noDataView.setVisibility( View.INVISIBLE  );
                            }
                        }
                    }));
        }
    }

    @Override
    public void onStoreClick() {
        // Opens the store for the same type this fragment was created with.
        Intent i = new Intent(getActivity(), StoreActivity.class);
        i.putExtra("type", getArguments().getString("type"));
        startActivity(i);
    }

    @Override
    public void onFavouritesClick() {
        loadFavourites(getArguments().getString("type"));
    }

    /**
     * Shows cached materials of the sub-type that also belong to this fragment's type. Example: 4
     * cached items with the sub-type, 3 of them of this type, give 3 rows; with 0 rows firstPage
     * turns true so the server answer may fill the list.
     */
    private void filterMaterialsBySubType(String subType) {
        showLoading();
        RealmManager.getInstance().getRealm( getContext() );
        List<CachedMaterial> entities = RealmManager.getInstance().queryList(CachedMaterial.class, "subType", subType, null );
        List<MaterialsInfoEntity> infoEntities = new ArrayList<>();
        for (CachedMaterial material : entities) {
            if (type.equals(material.getType())) {
                Log.e("msc", "material.getOriginalUrl() = " + material.getOriginalUrl() );
                MaterialsInfoEntity entity = new MaterialsInfoEntity();
                entity.setData(material);
                infoEntities.add( entity );
            }
        }
        if (infoEntities.size() == 0) {
            firstPage = true;
        }
        if (subType.equals("All")) {
            infoEntities.addAll( defaultMaterials );
        }
        detailAdapter.updateData(infoEntities, subType);
        listener.onDataLoaded(true);
        loadingView.setVisibility( View.INVISIBLE   );
        noDataView.setVisibility( View.INVISIBLE  );
        RealmManager.getInstance().close();
    }

    /**
     * Each branch clears before adding, so repeated loadData calls do not stack duplicate presets.
     */
    private void addPresetMaterials(String type) {
        if ("beard".equals(type)) {
            defaultMaterials.clear();
            defaultMaterials.addAll( MaterialsLoader.getInstance().getBeardMaterials() );
        } else if ("hair".equals(type)) {
            defaultMaterials.clear();
            defaultMaterials.addAll( MaterialsLoader.getInstance().getHairMaterials() );
        } else if ("chest".equals(type)) {
            defaultMaterials.clear();
            defaultMaterials.addAll( MaterialsLoader.getInstance().getChestMaterials() );
        } else if ("abs".equals(type)) {
            defaultMaterials.clear();
            defaultMaterials.addAll( MaterialsLoader.getInstance().getAbsMaterials() );
        }
    }


    /**
     * Fills both lists from the cache alone, without waiting for the network. The bar always
     * starts with an "All" entry whose desc is the filter key that onSubTypeSelected compares.
     */
    public void loadTypeData(String type) {
        showLoading();
        RealmManager.getInstance().getRealm( getContext() );
        List<KeyValueRecord> records = RealmManager.getInstance().queryList(KeyValueRecord.class, "key", type, null );
        List<SubTypeInfoEntity> entities = new ArrayList<>();
        for(KeyValueRecord record : records) {
            entities.add( new SubTypeInfoEntity( record ) );
        }
        if (entities.size() == 0) {
            needsAllEntry = true;
        }
        SubTypeInfoEntity entity = new SubTypeInfoEntity(null);
        entity.desc = "All";
        entity.name = getResources().getString(R.string.all);
        entities.add(0, entity);
        classificationAdapter.setSubTypes(entities, selectedSubType);
        List<CachedMaterial> materialEntities = RealmManager.getInstance().queryList(CachedMaterial.class, "type", type, null );
        List<MaterialsInfoEntity> infoEntities = new ArrayList<>();
        // Unless the filter is "All", materials are filtered in memory, and items without a
        // sub-type are skipped. Example: 6 cached items, 2 with the selected sub-type, plus 3
        // presets give 5 rows.
        if ( !selectedSubType.equals("All")) {
            for (CachedMaterial material : materialEntities) {
                if (material.getSubType() != null && selectedSubType != null && material.getSubType().equals(selectedSubType)) {
                    MaterialsInfoEntity infoEntity = new MaterialsInfoEntity();
                    infoEntity.setData( material );
                    infoEntities.add( infoEntity );
                }
            }
        } else {
            for (CachedMaterial material : materialEntities) {
                MaterialsInfoEntity infoEntity = new MaterialsInfoEntity();
                infoEntity.setData( material );
                infoEntities.add( infoEntity );
            }
        }
        if (infoEntities.size() == 0) {
            materialsEmpty = true;
        }
        // Presets go after the cached items here, while the materials answer puts them first.
        infoEntities.addAll(defaultMaterials);
        // The adapter always gets "All" here, even when the rows were filtered by a sub-type.
        detailAdapter.updateData(infoEntities, "All" );
        listener.onDataLoaded(true);
        loadingView.setVisibility( View.INVISIBLE );
        noDataView.setVisibility( View.INVISIBLE );
        RealmManager.getInstance().close();
        // Runs last, so the spinner ends GONE and not INVISIBLE as set just above.
        hideLoading();
    }

    /**
     * Reads stored materials whose favourite flag is the int 1 and keeps those of the given type.
     */
    public void loadFavourites(String type) {
        RealmManager.getInstance().getRealm( getContext() );
        List<CachedMaterial> materials = RealmManager.getInstance().queryListByInt(CachedMaterial.class, "isFavourite", 1, null );
        List<MaterialsInfoEntity> infoEntities = new ArrayList<>();
        for(CachedMaterial material : materials) {
            if (material.getType().equals(type)) {
                MaterialsInfoEntity entity = new MaterialsInfoEntity();
                entity.setData( material );
                infoEntities.add( entity );
            }
        }
        // An empty result clears the list and shows the no-data label, and unlike the other paths
        // it does not call onDataLoaded.
        if (infoEntities.size() == 0) {
            detailAdapter.updateData(new ArrayList(),type);
            noDataView.setVisibility( View.VISIBLE );
        } else {
            detailAdapter.updateData(infoEntities, "All");
            listener.onDataLoaded(true);
            loadingView.setVisibility( View.INVISIBLE );
            noDataView.setVisibility( View.INVISIBLE );
        }
        RealmManager.getInstance().close();
    }

    /**
     * Delegates entirely to the detail adapter.
     */
    public  void   toggleFavourite() {
        detailAdapter.toggleFavourite();
    }
    
    /**
     * Discards any exception thrown by loadData itself; failures of the requests arrive later in
     * their onError handlers and are not caught here.
     */
    public void retryLoad() {
        try {
            loadData();
        } catch (Exception e) {
        }
    }
}
