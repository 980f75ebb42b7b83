/*
 * Holds the URI and five text values of one video card, each stored and read through plain
 * accessors.
 */
package com.lorrelio.manly_pro.autoplayvideos;

import android.net.Uri;

public class VideoItem {

    private String caption;

    private String title;

    private String extra;

    private Uri uri;

    private String thumbnail;
    private String subtitle;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return extra;
    }

    /**
     * Each setter below and its matching getter share one field, whose name differs from theirs:
     * setThumbnail and getThumbnail use title, setSubtitle and getSubtitle use thumbnail, and
     * setCaption and getCaption use subtitle.
     */
    public void setThumbnail(String thumbnail) {
        this.title = thumbnail;
    }

    public String getThumbnail() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.thumbnail = subtitle;
    }

    public String getSubtitle() {
        return thumbnail;
    }

    public void setCaption(String caption) {
        this.subtitle = caption;
    }

    public String getCaption() {
        return subtitle;
    }

    public void setExtra(String extra) {
        this.caption = extra;
    }

    public String getExtra() {
        return caption;
    }
}
