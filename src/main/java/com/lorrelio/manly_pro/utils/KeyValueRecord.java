package com.lorrelio.manly_pro.utils;

import io.realm.RealmObject;

/**
 * Realm model holding a key, value, title and sort order. Each public accessor delegates to a
 * short-named method that reads or writes the field.
 */
public class KeyValueRecord extends RealmObject implements io.realm.t {

    private String key;

    private String value;

    private String title;

    private int sortOrder;

    /**
     * Mapping: key uses h/f, value uses g and e(String), title uses f() and d, and sortOrder uses
     * e() and b.
     */
    public String getKey() {
        return h();
    }

    public void setKey(String key) {
        f(key);
    }

    public String getValue() {
        return g();
    }

    public void setValue(String value) {
        e(value);
    }

    public String getTitle() {
        return f();
    }

    public void setTitle(String title) {
        d(title);
    }

    public int getSortOrder() {
        return e();
    }

    public void setSortOrder(int sortOrder) {
        b(sortOrder);
    }

    @Override
    public void f(String key) {
        this.key= key;
    }

    @Override
    public String g() {
        return value;
    }

    @Override
    public void d(String title) {
        this.title = title;
    }

    /**
     * e() returns sortOrder, while e(String) sets value. The overloads touch different fields.
     */
    @Override
    public int e() {
        return sortOrder;
    }

    @Override
    public void e(String value) {
        this.value = value;
    }

    @Override
    public String f() {
        return title;
    }

    public void b(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String h() {
        return key;
    }
}
