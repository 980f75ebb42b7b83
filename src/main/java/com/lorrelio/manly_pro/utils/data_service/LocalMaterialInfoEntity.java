/*
 * Describes a material bundled in the app's assets: a display name and color plus the file names
 * of the image and its two thumbnails. getPicassoPath turns a folder and file name into an asset
 * URI. equals and hashCode compare all five string fields, so two entries with the same values
 * count as the same material. Parceling writes and reads those fields in one fixed order.
 */
package com.lorrelio.manly_pro.utils.data_service;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalMaterialInfoEntity implements Parcelable {
    public static String getPicassoPath(String folder, String fileName) {
        return "file:///android_asset/" + folder + fileName;
    }

    public String disPlayName;
    /**
     * Defaults to red until a value is assigned or read from a Parcel.
     */
    public String disPlayColor = "#ff0000";
    public String originFile;
    public String originFileThumb;
    public String originFileThumbSmall;


    public LocalMaterialInfoEntity() {

    }

    @Override
    public String toString() {
        return "LocalMaterialInfoEntity{" +
                "disPlayName='" + disPlayName + '\'' +
                ", disPlayColor='" + disPlayColor + '\'' +
                ", originFile='" + originFile + '\'' +
                ", originFileThumb='" + originFileThumb + '\'' +
                ", originFileThumbSmall='" + originFileThumbSmall + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalMaterialInfoEntity that = (LocalMaterialInfoEntity) o;

        if (disPlayName != null ? !disPlayName.equals(that.disPlayName) : that.disPlayName != null)
            return false;
        if (disPlayColor != null ? !disPlayColor.equals(that.disPlayColor) : that.disPlayColor != null)
            return false;
        if (originFile != null ? !originFile.equals(that.originFile) : that.originFile != null)
            return false;
        if (originFileThumb != null ? !originFileThumb.equals(that.originFileThumb) : that.originFileThumb != null)
            return false;
        return originFileThumbSmall != null ? originFileThumbSmall.equals(that.originFileThumbSmall) : that.originFileThumbSmall == null;

    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals with the usual multiplier of 31, and a null field
        // adds 0. This keeps equal objects hashing alike for use in HashMap or HashSet.
        int result = disPlayName != null ? disPlayName.hashCode() : 0;
        result = 31 * result + (disPlayColor != null ? disPlayColor.hashCode() : 0);
        result = 31 * result + (originFile != null ? originFile.hashCode() : 0);
        result = 31 * result + (originFileThumb != null ? originFileThumb.hashCode() : 0);
        result = 31 * result + (originFileThumbSmall != null ? originFileThumbSmall.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the five strings in declaration order. The Parcel constructor reads them in exactly
     * this order, so a change to either side must be made to both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.disPlayName);
        dest.writeString(this.disPlayColor);
        dest.writeString(this.originFile);
        dest.writeString(this.originFileThumb);
        dest.writeString(this.originFileThumbSmall);
    }

    protected LocalMaterialInfoEntity(Parcel in) {
        this.disPlayName = in.readString();
        this.disPlayColor = in.readString();
        this.originFile = in.readString();
        this.originFileThumb = in.readString();
        this.originFileThumbSmall = in.readString();
    }

    public static final Parcelable.Creator<LocalMaterialInfoEntity> CREATOR = new Parcelable.Creator<LocalMaterialInfoEntity>() {
        @Override
        public LocalMaterialInfoEntity createFromParcel(Parcel source) {
            return new LocalMaterialInfoEntity(source);
        }

        @Override
        public LocalMaterialInfoEntity[] newArray(int size) {
            return new LocalMaterialInfoEntity[size];
        }
    };
}
