/*
 * sortOrder is the Realm primary key, so it alone identifies a row: storing a record through
 * insertOrUpdate with an existing sortOrder overwrites that row's key, value and title instead of
 * adding one, while key itself may repeat across rows. The realmGet$ and realmSet$ bodies read and
 * write the Java fields directly.
 */
package com.lorrelio.manly_pro.utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model holding a key, value, title and sort order, stored by sort order. Each public
 * accessor delegates to the realmGet$/realmSet$ method of the field.
 */
public class KeyValueRecord extends RealmObject {

    private String key;

    private String value;

    private String title;

    @PrimaryKey
    private int sortOrder;

    public String getKey() {
        return realmGet$key();
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public String getValue() {
        return realmGet$value();
    }

    public void setValue(String value) {
        realmSet$value(value);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public void setSortOrder(int sortOrder) {
        realmSet$sortOrder(sortOrder);
    }

    public void realmSet$key(String key) {
        this.key= key;
    }

    public String realmGet$value() {
        return value;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public int realmGet$sortOrder() {
        return sortOrder;
    }

    public void realmSet$value(String value) {
        this.value = value;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String realmGet$key() {
        return key;
    }
}
