/*
 * Holds a media bucket's name, id and folder path in a serializable form, with each field marked
 * for Gson through @Expose. Equality and hashing are keyed on the path when it is present, and on
 * the id when it is not.
 */
package com.lorrelio.manly_pro.home;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BucketEntity implements Serializable
{
    @Expose
    private String bucket_name;
    @Expose
    private Integer bucket_id;
    @Expose
    private String path;

    public BucketEntity(String bucket_name, Integer bucket_id, String path)
    {
        this.bucket_name = bucket_name;
        this.bucket_id = bucket_id;
        this.path = path;
    }

    public String getBucketName()
    {
        return bucket_name;
    }

    public Integer getBucketId()
    {
        return bucket_id;
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof BucketEntity)
        {
            BucketEntity entity = (BucketEntity) obj;
            // Which key is compared depends on this object's path. If the path is null or
            // zero-length, only the ids count, and null matches null, so two buckets with id 7 and
            // different names are equal. Otherwise only the paths count, and another object with a
            // null path never matches.
            if(TextUtils.isEmpty(path))
            {
                return bucket_id == null ? entity.bucket_id == null : bucket_id.equals(entity.bucket_id);
            }else
            {
                return path.equals(entity.getPath());
            }
        }else
        {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode()
    {
        // Uses the same key choice as equals, so equal objects hash alike. A bucket with no path
        // and no id hashes to 0.
        return TextUtils.isEmpty(path) ? (bucket_id == null ? 0 : bucket_id.hashCode()) : path.hashCode();
    }

    @Override
    public String toString()
    {
        return "BucketEntity{" +
                "bucket_name='" + bucket_name + '\'' +
                ", bucket_id=" + bucket_id +
                ", filePath='" + path + '\'' +
                '}';
    }
}
