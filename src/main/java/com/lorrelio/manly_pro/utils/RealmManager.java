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

/**
 * Realm数据库配置类
 */

public class RealmManager {

    /**
     * One shared Realm. The query methods use it directly, so getRealm must have run first.
     */
    private Realm realm;

    private static RealmManager instance;

    /**
     * Created lazily on the first call.
     */
    public static RealmManager getInstance() {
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
                .a(dbName + ".realm")
                .a(schemaVersion)
                .a(new PickResultFragment())
                .a();

        realm = Realm.b(config);
    }

    /**
     * Reopens with file "manly.realm" and schema version 1. Realm.init has to run before the
     * configuration is built.
     */
    public Realm getRealm(Context context) {
        if (realm == null || realm.j()) {
            Realm.init(context);
            init("manly", 1);
        }

        return realm;
    }

    /**
     * Runs asynchronously. The outcome arrives through onSuccess or onError.
     */
    public RealmAsyncTask executeTransaction(final RealmObject object, Realm.Transaction.OnSuccess onSuccess, Realm.Transaction.OnError onError) {
        return realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                db.b(object);
            }

        }, onSuccess, onError);
    }


    /**
     * Copies the matches into a new ArrayList; later matches are not added to it. A non-null
     * listener is registered on the Realm and is not removed here.
     */
    public <T extends RealmModel> List<T> queryList(Class<T> delegate, String fieldName, String value, RealmChangeListener<Realm> realmChangeListener) {
        io.realm.r<T> result = realm.a(delegate).a(fieldName, value).a();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.a(i));
        }

        if (realmChangeListener != null) {
            realm.b(realmChangeListener);
        }

        return list;
    }

    public <T extends RealmModel> T queryFirst(Class<T> delegate, String fieldName, int value) {
        return realm.a(delegate)
                .a(fieldName, value)
                .b();
    }

    public <T extends RealmModel> List<T> queryListByInt(Class<T> delegate, String fieldName, int value, RealmChangeListener<Realm> realmChangeListener) {
        io.realm.r<T> result = realm.a(delegate).a(fieldName, value).a();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.a(i));
        }

        if (realmChangeListener != null) {
            realm.b(realmChangeListener);
        }

        return list;
    }

    public <T extends RealmModel> List<T> queryAll(Class<T> delegate, RealmChangeListener<Realm> realmChangeListener) {
        io.realm.r<T> result = realm.a(delegate).a();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.a(i));
        }

        if (realmChangeListener != null) {
            realm.b(realmChangeListener);
        }

        return list;
    }

    /**
     * Flips isFlagged on the first match. The result is cast to CachedMaterial, so any other model
     * type throws ClassCastException. With no match, nothing changes.
     */
    public <T extends RealmModel> void toggleFlag(Class<T> delegate, String fieldName, int value) {
        realm.b();

        CachedMaterial data = (CachedMaterial) realm.a(delegate)
                .a(fieldName, value)
                .b();

        if (data != null) {
            data.setFlagged(!data.isFlagged());
        }

        realm.c();
    }

    /**
     * Does nothing if no Realm was ever opened.
     */
    public void close() {
        if (realm != null) {
            realm.close();
        }
    }
}
