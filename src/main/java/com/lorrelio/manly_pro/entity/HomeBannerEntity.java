package com.lorrelio.manly_pro.entity;

/**
 * One banner of the home carousel (manly/getHomeListNew): the picture shown and the store type a
 * tap opens.
 */
public class HomeBannerEntity {
    private int uniqueID;
    private String type;
    private String imageUrl;

    public int getUniqueID() {
        return uniqueID;
    }

    public String getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
