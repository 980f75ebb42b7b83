/*
 * Holds one material the server describes: ids, flags, image URLs, its type and subtype, its size,
 * and how it is shown. It can be filled from a CachedMaterial or restored from a Parcel. It also
 * helps other code use a material: getStickerType maps supportOverlay to a blend number, getFile
 * gives the local download path for originalUrl, and getColor turns disPlayColor into an ARGB int.
 * writeToParcel and the Parcel constructor must list the fields in the same order, subType
 * included.
 */
package com.lorrelio.manly_pro.utils.data_service;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.FileDownloader;

import java.io.File;

public class MaterialsInfoEntity implements android.os.Parcelable {
    /**
     * TYPE_DATA_EYE_COLOR and TYPE_DATA_COLORLEN hold the same string, so a type of "ColorLens"
     * matches either constant.
     */
    public static final String TYPE_DATA_EYE_COLOR = "ColorLens";

    public static final String TYPE_DATA_FILTER = "filter";
    public static final String TYPE_DATA_OVERLAY = "Overlay";
    public static final String TYPE_DATA_COLORLEN = "ColorLens";
    public static final String TYPE_DATA_HAIR = "hair";
    public static final String TYPE_DATA_ABS = "abs";
    public static final String TYPE_DATA_CHEST = "chest";
    public static final String TYPE_DATA_BEARD = "beard";
    public static final String TYPE_DATA_ACCESSORIES = "accessories";
    public static final String TYPE_DATA_TATTOO = "tattoo";

    public int uniqueID;
    public int isVip;
    /**
     * 图片的显示地址(服务器地址)
     */
    public String thumbnailUrl; // string    资源图片url
    public String thumbnailSmallUrl; // string    资源图片缩略图的地址
    /**
     * sticker 资源URL
     */
    public String originalUrl; // string    资源图片url
    public String type;
    public String dataType;

    public int width;
    public int height;
    /**
     * 疑似指sticker 的显示名称
     */
    public String disPlayName;
    /**
     * getColor calls startsWith on this string, so it must be non-null whenever getColor is used.
     */
    public String disPlayColor = "#ff0000";
    /**
     * 资源是否加密
     */
    public int isEncrypt;
    /**
     * 是否限免
     */
    public int isLimitedFree;
    /**
     * setData stores this as 1 for favourite and 0 otherwise.
     */
    public int isFavourite;
    public String extraConfig;
    /**
     * 是否新的
     */
    public int isNew;

    /**
     * 可贴在Overlay的类型, 取值见 OverlayType
     */
    @OverlayType
    public int supportOverlay;

    /**
     * Limits supportOverlay to the five OVERLAY_ constants, 0 to 4. The check is made by lint
     * only, with no runtime effect.
     */
    @IntDef({OVERLAY_DIRECT, OVERLAY_GRAYBLEND, OVERLAY_COLORBLEND, OVERLAY_3, OVERLAY_4})
    public @interface OverlayType {

    }

    public MaterialsInfoEntity() {

    }

    /**
     * Copies every field from the cache entry and turns the boolean favourite flag into 1 or 0.
     * subType is not set here and keeps whatever value it already had.
     */
    public void setData(CachedMaterial obj) {
        this.uniqueID = obj.getUniqueID();
        this.isVip = obj.getIsVip();
        this.thumbnailUrl = obj.getThumbnailUrl();//String 图片的显示地址
        this.thumbnailSmallUrl = obj.getThumbnailSmallUrl();// String 图片的显示缩略图地址
        this.originalUrl = obj.getOriginalUrl(); //String 图片的下载地址
        this.type = obj.getType();
        this.dataType = obj.getDataType();
        this.width = obj.getWidth();
        this.height = obj.getHeight();
        this.disPlayName = obj.getDisPlayName();
        this.disPlayColor = obj.getDisPlayColor(); //String 显示的文字的背景颜色
        this.isEncrypt = obj.getIsEncrypt();
        this.isLimitedFree = obj.getIsLimitedFree();
        this.isNew = obj.getIsNew();
        this.isFavourite = obj.isFavourite() ? 1 : 0;
        this.supportOverlay = obj.getSupportOverlay();
        this.extraConfig = obj.getExtraConfig();
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them, with subType after dataType and
     * extraConfig between isFavourite and isNew. If the two orders drift apart, later values are
     * read into the wrong fields.
     */
    protected MaterialsInfoEntity(Parcel in) {
        this.uniqueID = in.readInt();
        this.isVip = in.readInt();
        this.thumbnailUrl = in.readString();
        this.thumbnailSmallUrl = in.readString();
        this.originalUrl = in.readString();
        this.type = in.readString();
        this.dataType = in.readString();
        this.subType = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.disPlayName = in.readString();
        this.disPlayColor = in.readString();
        this.isEncrypt = in.readInt();
        this.isLimitedFree = in.readInt();
        this.isFavourite = in.readInt();
        this.extraConfig = in.readString();
        this.isNew = in.readInt();
        this.supportOverlay = in.readInt();
    }

    public static final Creator<MaterialsInfoEntity> CREATOR = new Creator<MaterialsInfoEntity>() {
        @Override
        public MaterialsInfoEntity createFromParcel(Parcel source) {
            return new MaterialsInfoEntity(source);
        }

        @Override
        public MaterialsInfoEntity[] newArray(int size) {
            return new MaterialsInfoEntity[size];
        }
    };

    /**
     * Each known overlay constant maps to its own number, and any other value falls back to 0. For
     * example, a supportOverlay of 7 gives 0, the same as OVERLAY_DIRECT.
     */
    public static int getStickerType(MaterialsInfoEntity overlayStickerEntity) {
        int result = 0;
        switch (overlayStickerEntity.supportOverlay) {
            case MaterialsInfoEntity.OVERLAY_DIRECT:
                result = 0;
                break;
            case MaterialsInfoEntity.OVERLAY_GRAYBLEND:
                result = 1;
                break;
            case MaterialsInfoEntity.OVERLAY_COLORBLEND:
                result = 2;
                break;
            case MaterialsInfoEntity.OVERLAY_3:
                result = 3;
                break;
            case MaterialsInfoEntity.OVERLAY_4:
                result = 4;
                break;
        }
        return result;
    }

    public static final int OVERLAY_DIRECT = 0;
    public static final int OVERLAY_GRAYBLEND = 1;
    public static final int OVERLAY_COLORBLEND = 2;
    public static final int OVERLAY_3 = 3;
    public static final int OVERLAY_4 = 4;

    /**
     * Builds the path as the app's files directory, then "Manly", then a file name made from
     * originalUrl by FileDownloader.toSafeFileName. The directory is created if it is missing. The
     * same URL always maps to the same file, whether or not it has been downloaded yet.
     */
    public static File getFile(Context context, MaterialsInfoEntity overlayStickerEntity) {
        String subDir = "Manly";
        String url = overlayStickerEntity.originalUrl;
        File f = new File(context.getFilesDir(), subDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f, FileDownloader.toSafeFileName(url));
    }

    /**
     * A string that does not start with "#" leaves the result as Color.RED. A string that does
     * start with "#" is parsed by Color.parseColor, which throws on malformed input.
     */
    public int getColor() {
        int result = Color.RED;
        if (disPlayColor.startsWith("#")) {
            result = Color.parseColor(disPlayColor);
            int alphaMask = 0xFF000000 & result;
            // colors given without alpha become fully opaque
            if ((alphaMask >> 24) == 0) {
                result = 0xFF000000 + result;
            }
        }
        return result;
    }


    @Override
    public String toString() {
        return "MaterialsInfoEntity{" +
                "uniqueID=" + uniqueID +
                ", isVip=" + isVip +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", thumbnailSmallUrl='" + thumbnailSmallUrl + '\'' +
                ", originalUrl='" + originalUrl + '\'' +
                ", type='" + type + '\'' +
                ", dataType='" + dataType + '\'' +
                ", subType='" + subType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", disPlayName='" + disPlayName + '\'' +
                ", disPlayColor='" + disPlayColor + '\'' +
                ", isEncrypt=" + isEncrypt +
                ", isLimitedFree=" + isLimitedFree +
                ", isFavourite=" + isFavourite +
                ", extraConfig=" + extraConfig +
                ", isNew=" + isNew +
                ", supportOverlay=" + supportOverlay +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the Parcel layout that the protected constructor and
     * FilterMaterialsInfoEntity's Parcel constructor depend on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uniqueID);
        dest.writeInt(this.isVip);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.thumbnailSmallUrl);
        dest.writeString(this.originalUrl);
        dest.writeString(this.type);
        dest.writeString(this.dataType);
        dest.writeString(this.subType);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.disPlayName);
        dest.writeString(this.disPlayColor);
        dest.writeInt(this.isEncrypt);
        dest.writeInt(this.isLimitedFree);
        dest.writeInt(this.isFavourite);
        dest.writeString(this.extraConfig);
        dest.writeInt(this.isNew);
        dest.writeInt(this.supportOverlay);
    }

    /**
     * Set only when reading from a Parcel or assigned directly. setData leaves it untouched.
     */
    public String subType;
}
