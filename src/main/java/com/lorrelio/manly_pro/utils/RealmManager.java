/*
 * Lazily created singleton that holds one Realm opened from a named file with a schema version and
 * AppRealmMigration. getRealm reopens it with name "manly" and version 1 whenever it is missing or
 * closed; the query and write methods use the field directly, so init or getRealm must run before
 * them. Query methods copy matches into a plain ArrayList and can register a change listener on
 * the whole Realm. close releases the instance but keeps the field, so the next getRealm sees it
 * closed and reopens it.
 */
package com.lorrelio.manly_pro.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Realm数据库配置类
 */

public class RealmManager {

    private Realm realm;

    private static RealmManager instance;

    public static RealmManager getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new RealmManager();
        }
        return instance;
    }

    /**
     * @param dbName        数据库名(名称相同自动生成同名.realm)
     * @param schemaVersion 模式版本号(数据库的升级版本)
     */
    public void init(String dbName, int schemaVersion) {

        // 配置数据库(数据库文件存到.realm)
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(dbName + ".realm")
                .schemaVersion(schemaVersion)
                .migration(new AppRealmMigration())
                .build();

        // A Realm instance may only be used on the thread that obtained it, so the methods below
        // must run on that same thread.
        realm = Realm.getInstance(config);
    }

    public Realm getRealm(Context context) {
        if (realm == null || realm.isClosed()) {
            Realm.init(context);
            // Reopening always uses "manly" and version 1, whatever was passed to init before.
            init("manly", 1);
        }

        return realm;
    }

    public RealmAsyncTask executeTransaction(final RealmObject object, Realm.Transaction.OnSuccess onSuccess, Realm.Transaction.OnError onError) {
        // executeTransactionAsync runs the insert on a background thread with its own Realm
        // instance, and reports onSuccess or onError back on the calling thread's looper.
        return realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                db.insertOrUpdate(object);
            }

        }, onSuccess, onError);
    }


    public <T extends RealmModel> List<T> queryList(Class<T> delegate, String fieldName, String value, RealmChangeListener<Realm> realmChangeListener) {
        // findAll never returns null; with no match the returned list is empty. Its items are
        // still managed objects tied to this Realm.
        RealmResults<T> result = realm.where(delegate).equalTo(fieldName, value).findAll();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i));
        }

        if (realmChangeListener != null) {
            // The listener is attached to the Realm itself, so it fires on any committed change,
            // not only on the rows returned.
            realm.addChangeListener(realmChangeListener);
        }

        return list;
    }

    public <T extends RealmModel> T queryFirst(Class<T> delegate, String fieldName, int value) {
        // findFirst returns null when no object matches.
        return realm.where(delegate)
                .equalTo(fieldName, value)
                .findFirst();
    }

    public <T extends RealmModel> List<T> queryListByInt(Class<T> delegate, String fieldName, int value, RealmChangeListener<Realm> realmChangeListener) {
        RealmResults<T> result = realm.where(delegate).equalTo(fieldName, value).findAll();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i));
        }

        if (realmChangeListener != null) {
            realm.addChangeListener(realmChangeListener);
        }

        return list;
    }

    public <T extends RealmModel> List<T> queryAll(Class<T> delegate, RealmChangeListener<Realm> realmChangeListener) {
        RealmResults<T> result = realm.where(delegate).findAll();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i));
        }

        if (realmChangeListener != null) {
            realm.addChangeListener(realmChangeListener);
        }

        return list;
    }

    /**
     * Flips isFavourite on the first match. The result is cast to CachedMaterial, so any other model
     * type throws ClassCastException. With no match, nothing changes.
     */
    public <T extends RealmModel> void toggleFlag(Class<T> delegate, String fieldName, int value) {
        // The read and the update sit inside one transaction so the change to the managed object
        // is written to the database at commit.
        realm.beginTransaction();

        CachedMaterial data = (CachedMaterial) realm.where(delegate)
                .equalTo(fieldName, value)
                .findFirst();

        if (data != null) {
            data.setFavourite(!data.isFavourite());
        }

        realm.commitTransaction();
    }

    public void close() {
        // The field keeps the closed instance; getRealm detects this through isClosed and opens a
        // new one.
        if (realm != null) {
            realm.close();
        }
    }
}
