/*
 * A Realm-stored record pairing a unique integer id with a description. The public getters and
 * setters go through the realmGet$ and realmSet$ accessors, which here simply read or write the
 * fields.
 */
package com.lorrelio.manly_pro.utils.data_service;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TypeInfoEntity extends RealmObject {
    /**
     * Realm enforces this as the primary key, so no two stored records can share an id.
     */
    @PrimaryKey
    private int uniqueID;
    private String desc;

    public TypeInfoEntity() {

    }

    public int getUniqueID() {
        return realmGet$uniqueID();
    }

    public void setUniqueID(int uniqueID) {
        realmSet$uniqueID(uniqueID);
    }

    public String getDesc() {
        return realmGet$desc();
    }

    public void setDesc(String desc) {
        realmSet$desc(desc);
    }

    public String realmGet$desc() {
        return desc;
    }

    public int realmGet$uniqueID() {
        return uniqueID;
    }

    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    public void realmSet$uniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }
}
