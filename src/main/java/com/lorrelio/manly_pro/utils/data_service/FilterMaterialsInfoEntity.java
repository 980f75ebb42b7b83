/*
 * A MaterialsInfoEntity that also carries a FilterEntity, so filter materials can be passed around
 * with their filter data. One constructor copies a server material and pairs it with a local file.
 * The other builds a bare entry from an id, name and URL. Parceling writes the superclass fields
 * first and then the FilterEntity, and reading follows the same order.
 */
package com.lorrelio.manly_pro.utils.data_service;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.bmpprovider.FilterEntity;

import java.io.File;
import java.io.Serializable;

public class FilterMaterialsInfoEntity extends MaterialsInfoEntity implements Parcelable, Serializable {


    /**
     * Copies the listed fields from the source one by one. Fields not listed here, such as
     * subType, supportOverlay and extraConfig, keep their defaults.
     */
    public FilterMaterialsInfoEntity(MaterialsInfoEntity materialsInfoEntity, File file) {

        // The check passes only when the source's type equals TYPE_DATA_FILTER ("filter").
        // Otherwise run throws a RuntimeException, and that runnable is handed to
        // ManlyApplication.runWithToast together with its toast text.
        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
            @Override
            public void run() {
                if (!TYPE_DATA_FILTER.equals(materialsInfoEntity.type)) {
                    throw new RuntimeException("not a filter");
                }
            }

            @Override
            public String toast() {
                return "debug crash";
            }
        });

        this.uniqueID = materialsInfoEntity.uniqueID;
        this.isVip = materialsInfoEntity.isVip;
        this.thumbnailUrl = materialsInfoEntity.thumbnailUrl;
        this.thumbnailSmallUrl = materialsInfoEntity.thumbnailSmallUrl;
        this.originalUrl = materialsInfoEntity.originalUrl;
        this.type = materialsInfoEntity.type;
        this.dataType = materialsInfoEntity.dataType;
        this.width = materialsInfoEntity.width;
        this.height = materialsInfoEntity.height;
        this.disPlayName = materialsInfoEntity.disPlayName;
        this.disPlayColor = materialsInfoEntity.disPlayColor;
        this.isEncrypt = materialsInfoEntity.isEncrypt;
        this.isLimitedFree = materialsInfoEntity.isLimitedFree;
        this.isNew = materialsInfoEntity.isNew;
        this.isFavourite = materialsInfoEntity.isFavourite;

        // The FilterEntity is built last, from the same source material and the file passed in.
        mFilterEntity = new FilterEntity(materialsInfoEntity, file);
    }

    /**
     * Sets only the id, name and URL. type stays null and disPlayColor keeps the superclass
     * default "#ff0000".
     */
    public FilterMaterialsInfoEntity(int uniqueID, String disPlayName, String originalUrl) {
        this.uniqueID = uniqueID;
        this.originalUrl = originalUrl;
        this.disPlayName = disPlayName;

        mFilterEntity = new FilterEntity(uniqueID, originalUrl);
    }

    /**
     * Filter 信息
     */
    private FilterEntity mFilterEntity;

    public FilterEntity getFilterEntity() {
        return mFilterEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The superclass writes its fields first, and the FilterEntity is appended after them. The
     * Parcel constructor below must read back in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mFilterEntity, flags);
    }

    protected FilterMaterialsInfoEntity(Parcel in) {
        super(in);
        // The FilterEntity class loader is passed so the Parcel can instantiate that class while
        // reading.
        this.mFilterEntity = in.readParcelable(FilterEntity.class.getClassLoader());
    }

    /**
     * This CREATOR hides the one in the superclass, so unparceling through this class yields a
     * FilterMaterialsInfoEntity with its filter data.
     */
    public static final Creator<FilterMaterialsInfoEntity> CREATOR = new Creator<FilterMaterialsInfoEntity>() {
        @Override
        public FilterMaterialsInfoEntity createFromParcel(Parcel source) {
            return new FilterMaterialsInfoEntity(source);
        }

        @Override
        public FilterMaterialsInfoEntity[] newArray(int size) {
            return new FilterMaterialsInfoEntity[size];
        }
    };
}
