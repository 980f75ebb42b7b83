package com.lorrelio.manly_pro.utils.data_service;

import com.lorrelio.manly_pro.utils.KeyValueRecord;

/**
 * A sub-type of a material type (getSubTypes). Cached as a KeyValueRecord: title = desc,
 * value = name, key = type, sort order = uniqueID.
 */
public class SubTypeInfoEntity {
    public int uniqueID;
    public String desc;
    public String name;
    public String type;

    /**
     * Copies a cached record; null leaves every field empty.
     */
    public SubTypeInfoEntity(KeyValueRecord record) {
        if (record != null) {
            this.uniqueID = record.getSortOrder();
            this.desc = record.getTitle();
            this.name = record.getValue();
            this.type = record.getKey();
        }
    }
}
