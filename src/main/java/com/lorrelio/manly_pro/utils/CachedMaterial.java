/*
 * Realm model for one material entry, keyed by an int id and holding int flags, pixel sizes and
 * string fields such as URLs, type names and an extra config string. Every public getter and
 * setter goes only through a realmGet$ or realmSet$ method. On an unmanaged instance those read
 * and write the plain field, while on an object held by Realm the proxy subclass that Realm
 * generates overrides them, so the same calls reach the database. The favourite flag is the only
 * field whose accessors convert, between boolean and int.
 */
package com.lorrelio.manly_pro.utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of a store material, stored by uniqueID. Each public accessor forwards to the
 * realmGet$/realmSet$ method of the same field.
 */
public class CachedMaterial extends RealmObject {

    /**
     * Primary key: Realm allows only one stored object for each value of this field.
     */
    @PrimaryKey
    private int uniqueID;
    /**
     * Flags here are stored as ints, and nothing in this class limits them to 0 or 1.
     */
    private int isVip;
    /**
     * Width and height are plain ints, and no unit or range is enforced here.
     */
    private int width;
    private int height;
    private int isFavourite;
    private int isEncrypt;
    private int isLimitedFree;
    private String disPlayName;
    private String thumbnailUrl;
    private String originalUrl;
    private String thumbnailSmallUrl;
    private String type;
    private String dataType;
    private String disPlayColor;
    private int isNew;
    private String subType;
    /**
     * AppRealmMigration adds this field in the step from version 0 to 1 and leaves it nullable;
     * the per-object function in that step writes nothing to existing rows.
     */
    private String extraConfig;
    /**
     * Every persisted field needs both a public accessor pair and a realmGet$/realmSet$ pair; for
     * this field that raw pair is the last two methods of the class.
     */
    private int supportOverlay;

    public int getUniqueID() {
        return realmGet$uniqueID();
    }

    /**
     * Realm rejects changing the primary key of an object it already manages, so set the id before
     * the object is copied into Realm.
     */
    public void setUniqueID(int uniqueID) {
        this.realmSet$uniqueID(uniqueID);
    }

    public int getIsVip() {
        return realmGet$isVip();
    }

    public void setIsVip(int isVip) {
        realmSet$isVip(isVip);
    }

    public String getDisPlayName() {
        return realmGet$disPlayName();
    }

    public void setDisPlayName(String disPlayName) {
        realmSet$disPlayName(disPlayName);
    }

    public String getThumbnailUrl() {
        return realmGet$thumbnailUrl();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        realmSet$thumbnailUrl(thumbnailUrl);
    }

    public String getThumbnailSmallUrl() {
        return realmGet$thumbnailSmallUrl();
    }

    public void setThumbnailSmallUrl(String thumbnailSmallUrl) {
        realmSet$thumbnailSmallUrl(thumbnailSmallUrl);
    }

    public String getOriginalUrl() {
        return realmGet$originalUrl();
    }

    public void setOriginalUrl(String originalUrl) {
        realmSet$originalUrl(originalUrl);
    }

    public String getDisPlayColor() {
        return realmGet$disPlayColor();
    }

    public void setDisPlayColor(String disPlayColor) {
        realmSet$disPlayColor(disPlayColor);
    }

    public int getWidth() {
        return realmGet$width();
    }

    public void setWidth(int width) {
        realmSet$width(width);
    }

    public int getHeight() {
        return realmGet$height();
    }

    public void setHeight(int height) {
        realmSet$height(height);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getDataType() {
        return realmGet$dataType();
    }

    public void setDataType(String dataType) {
        realmSet$dataType(dataType);
    }

    public int getIsEncrypt() {
        return realmGet$isEncrypt();
    }

    public void setIsEncrypt(int isEncrypt) {
        realmSet$isEncrypt(isEncrypt);
    }

    public int getIsLimitedFree() {
        return realmGet$isLimitedFree();
    }

    public void setIsLimitedFree(int isLimitedFree) {
        realmSet$isLimitedFree(isLimitedFree);
    }

    public int getIsNew() {
        return realmGet$isNew();
    }

    public void setIsNew(int isNew) {
        realmSet$isNew(isNew);
    }

    /**
     * Stored as an int, so that it can be queried as isFavourite == 1. setFavourite writes 1 or 0,
     * and any stored value other than 1 reads as false.
     */
    public boolean isFavourite() {
        return realmGet$isFavourite() == 1;
    }

    public void setFavourite(boolean isFavourite) {
        realmSet$isFavourite(isFavourite ? 1 : 0);
    }

    public String getExtraConfig() {
        return realmGet$extraConfig();
    }

    public void setExtraConfig(String extraConfig) {
        realmSet$extraConfig(extraConfig);
    }

    public String getSubType() {
        return realmGet$subType();
    }

    public void setSubType(String subType) {
        realmSet$subType(subType);
    }

    public int getSupportOverlay() {
        return realmGet$supportOverlay();
    }

    public void setSupportOverlay(int supportOverlay) {
        realmSet$supportOverlay(supportOverlay);
    }

    /**
     * Raw setters, each a plain field write on an unmanaged instance. The public setters above
     * call only these and never touch the fields directly, which lets a managed proxy intercept
     * every write.
     */
    public void realmSet$uniqueID(final int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void realmSet$isVip(final int isVip) {
        this.isVip = isVip;
    }

    public void realmSet$disPlayName(final String disPlayName) {
        this.disPlayName = disPlayName;
    }

    public void realmSet$thumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void realmSet$thumbnailSmallUrl(final String thumbnailSmallUrl) {
        this.thumbnailSmallUrl = thumbnailSmallUrl;
    }

    public void realmSet$originalUrl(final String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public void realmSet$disPlayColor(final String disPlayColor) {
        this.disPlayColor = disPlayColor;
    }

    public void realmSet$width(final int width) {
        this.width = width;
    }

    public void realmSet$height(final int height) {
        this.height = height;
    }

    public void realmSet$type(final String type) {
        this.type = type;
    }

    public void realmSet$dataType(final String dataType) {
        this.dataType = dataType;
    }

    public void realmSet$isEncrypt(final int isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public void realmSet$isLimitedFree(final int isLimitedFree) {
        this.isLimitedFree = isLimitedFree;
    }

    public void realmSet$isNew(final int isNew) {
        this.isNew = isNew;
    }

    public void realmSet$isFavourite(final int isFavourite) {
        this.isFavourite = isFavourite;
    }

    public void realmSet$extraConfig(final String extraConfig) {
        this.extraConfig = extraConfig;
    }

    public void realmSet$subType(final String subType) {
        this.subType = subType;
    }

    /**
     * Raw getters that mirror the raw setters: a plain field read here, and the stored value on a
     * managed proxy.
     */
    public int realmGet$uniqueID() {
        return this.uniqueID;
    }

    public int realmGet$isVip() {
        return this.isVip;
    }

    public String realmGet$disPlayName() {
        return this.disPlayName;
    }

    public String realmGet$thumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String realmGet$thumbnailSmallUrl() {
        return this.thumbnailSmallUrl;
    }

    public String realmGet$originalUrl() {
        return this.originalUrl;
    }

    public String realmGet$disPlayColor() {
        return this.disPlayColor;
    }

    public int realmGet$width() {
        return this.width;
    }

    public int realmGet$height() {
        return this.height;
    }

    public String realmGet$type() {
        return this.type;
    }

    public String realmGet$dataType() {
        return this.dataType;
    }

    public int realmGet$isEncrypt() {
        return this.isEncrypt;
    }

    public int realmGet$isLimitedFree() {
        return this.isLimitedFree;
    }

    public int realmGet$isNew() {
        return this.isNew;
    }

    public int realmGet$isFavourite() {
        return this.isFavourite;
    }

    public String realmGet$extraConfig() {
        return this.extraConfig;
    }

    public String realmGet$subType() {
        return this.subType;
    }

    public int realmGet$supportOverlay() {
        return this.supportOverlay;
    }

    public void realmSet$supportOverlay(final int supportOverlay) {
        this.supportOverlay = supportOverlay;
    }
}
