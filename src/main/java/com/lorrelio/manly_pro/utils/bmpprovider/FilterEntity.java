/*
 * Holds one filter's identity and source, either a file or an asset url, plus a type flag that
 * decides how the filter is built: 1 for the stream-based kind and 0 for a lookup-table image.
 * Instances come from a url, from a materials record plus a file, or from a Parcel, and only the
 * file can change afterwards.
 */
package com.lorrelio.manly_pro.utils.bmpprovider;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.io.File;

public class FilterEntity implements Parcelable {

    private int uniqueID = 0;
    private String url;
    private File file;
    private int type;

	public int getUniqueID() {
		return uniqueID;
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}



	public void setFile(File f){
        file = f;
    }

	@Override
	public String toString() {
		return "FilterEntity{" +
				"uniqueID=" + uniqueID +
				", mFile=" + file +
				", mUrl='" + url + '\'' +
				", type=" + type +
				'}';
	}

	/**
	 * Type is 1 only when the url ends with ".avc", e.g. "filter/C1.avc" gives 1 and
	 * "filter/filter13.png" gives 0; a null url throws here.
	 */
	public FilterEntity(int uniqueId,String mUrl){
        this.uniqueID = uniqueId;
        this.url = mUrl;
        if (this.url.endsWith(".avc")){
            type = 1;
        }else {
            type = 0;
        }
    }

    public FilterEntity(MaterialsInfoEntity entity,File f){
        this.uniqueID = entity.uniqueID;
        file = f;

        // With a file, the path suffix decides, matching "avc" without the dot; without one, the
        // record's isEncrypt value is copied as the type. The url stays null in this constructor.
        if (file != null){
            if (file.getAbsolutePath().endsWith("avc")){
                type = 1;
            }else {
                type = 0;
            }
        }else {
            type = entity.isEncrypt;
        }
    }


    // #################################
    // Parcelable
    // #################################
    protected FilterEntity(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side alone
        // misreads every field after it.
        uniqueID = in.readInt();
        file = (File) in.readSerializable();
        url = in.readString();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uniqueID);
        dest.writeSerializable(file);
        dest.writeString(url);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilterEntity> CREATOR = new Creator<FilterEntity>() {
        @Override
        public FilterEntity createFromParcel(Parcel in) {
            return new FilterEntity(in);
        }

        @Override
        public FilterEntity[] newArray(int size) {
            return new FilterEntity[size];
        }
    };
}
