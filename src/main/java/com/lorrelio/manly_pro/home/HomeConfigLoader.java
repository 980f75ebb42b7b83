/*
 * Loads the home-screen configuration in two passes. It first reads the cached "home.json" on the
 * io scheduler and applies it. When that read completes or fails, it always fetches fresh JSON
 * through DataService. A response is applied only when its "code" is 1 and it has a "data" object.
 * Its "config" array is turned into HomeConfigEntity objects with Gson and stored both in
 * HomeConfigs.entries and in configList. Only network responses that pass parsing are written back
 * to the cache, so the next cold start can show them before the fetch returns.
 */
package com.lorrelio.manly_pro.home;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelio.manly_pro.config.HomeConfigs;
import com.lorrelio.manly_pro.entity.HomeConfigEntity;
import com.lorrelio.manly_pro.entity.HomeEntity;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.FileUtils;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.InventoryLoadedEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class HomeConfigLoader {

    /**
     * Replaced wholesale under the HomeConfigLoader.class monitor, which is shared by every
     * instance of this class.
     */
    final List<HomeConfigEntity> configList = new ArrayList<>();

    public void loadHomeConfig() {
        FileUtils.JsonCacheReader jsonCacheReader = new FileUtils.JsonCacheReader("home.json");
        jsonCacheReader.subscribeOn(Schedulers.io()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
                // Fetching only after the cache read ends means a cached config is applied first
                // and then overwritten by the network one.
                fetchHomeConfig();
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed cache read still leads to a network fetch.
                fetchHomeConfig();
            }

            @Override
            public void onNext(Object o) {
                JSONObject json = (JSONObject) o;
                onJson(json);

            }

            public void onJson(JSONObject json) {
                parseHomeConfig(json);
            }
        });
    }

     public void fetchHomeConfig() {
        DataService service = RESTfulFactory.getInstance().createJson(DataService.class);
        service.getHomeJson(Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Object o) {
                JSONObject json = (JSONObject)o;
                onJson(json);
            }

            public void onJson(JSONObject json) {
                // The cache is written only when parsing succeeds, so a response with a code other
                // than 1 or without a data object is never saved.
                if (parseHomeConfig(json)) {
                    FileUtils.JsonCacheWriter writer = new FileUtils.JsonCacheWriter(json, "home.json");
                    writer.subscribeOn(Schedulers.io())
                            .subscribe(new Subscriber() {
                                @Override
                                public void onNext(Object o) {
                                    onSaved((String) o);
                                }

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                public void onSaved(String file) {}
                            });
                }
            }
        });
    }
    /**
     * Returns false when "code" or "data" is missing, or when code is not 1. A missing "config" is
     * only logged; an entity with no config set is still applied and true is returned.
     */
    private boolean parseHomeConfig(JSONObject json) {

        JSONObject dataJson;
        try
        {
            int code = json.getInt("code");
            if (code != 1)
                return false;
            dataJson = (JSONObject) json.get("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        HomeEntity data = new HomeEntity();

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HomeConfigEntity>>() {}.getType();
            data.setConfig((List<HomeConfigEntity>) gson.fromJson(dataJson.get("config").toString(), type));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyHomeEntity(data);
        return true;
    }
    /**
     * The new list is built outside the lock and swapped in with clear and addAll under the class
     * monitor, so readers holding that monitor never see it half filled. With no config,
     * configList ends up empty and HomeConfigs.entries is left unchanged.
     */
    private void applyHomeEntity(HomeEntity data) {
        List<HomeConfigEntity> swap = new ArrayList<>();
        if (data.getConfig() != null) {
            HomeConfigs.entries = data.getConfig();
            // InventoryLoadedEvent is posted only when BillingHelper already reports inventory,
            // after HomeConfigs.entries holds the new entries.
            if (BillingHelper.getInstance().hasInventory()) {
                EventBus.getDefault().post(new InventoryLoadedEvent());
            }

            swap.addAll(data.getConfig());

        }

        synchronized (HomeConfigLoader.class) {
            configList.clear();
            configList.addAll(swap);
        }

        BillingHelper.getInstance().isReady();

    }

}
