/*
 * A serializable folder record with a name, a numeric id and a path, all marked with Gson's
 * Expose. Equality and hashing key on the path when it is non-empty, and otherwise on the id.
 */
package com.lorrelio.manly.home;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BucketEntity implements Serializable {
    @Expose
    private String bucket_name;

    @Expose
    private Integer bucket_id;

    @Expose
    private String path;

    public BucketEntity(String bucket_name, Integer bucket_id, String path) {
        this.bucket_name = bucket_name;
        this.bucket_id = bucket_id;
        this.path = path;
    }

    public String getBucketName() {
        return bucket_name;
    }

    public Integer getBucketId() {
        return bucket_id;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  BucketEntity){
            BucketEntity entity = (BucketEntity) o;
            // When this entity's path is null or empty, entities match if their ids are equal or
            // both null; otherwise only the paths are compared. Example: two entities with path
            // "/a" and ids 1 and 2 are equal.
            return  TextUtils.isEmpty(path) ? (this.bucket_id == null ? entity.bucket_id == null : this.bucket_id.equals(entity.bucket_id)) : (path.equals(entity.getPath()));
        }else{
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Makes the same choice as equals: the path hash when this path is non-empty, otherwise
        // the id hash, or 0 when the id is null.
        return TextUtils.isEmpty(path) ? (bucket_id == null ? 0 : bucket_id.hashCode()) : path.hashCode();
    }

    @Override
    public String toString() {
        return "BucketEntity{" +
                "bucket_name='" + bucket_name + '\'' +
                ", bucket_id=" + bucket_id +
                ", filePath='" + path + '\'' +
                '}';
    }
}
