package com.lorrelio.manly_pro.utils.bmpprovider;

import android.net.Uri;

import java.io.Serializable;

/**
 * One picture the texture provider knows: its id and where it comes from (uri, path, package).
 * Serializable so the list travels to the save service; the uri is kept as its string.
 */
public class TextureBmpEntity implements Serializable {
    private int id;
    private String uri;
    private String path;
    private String packageName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        this.uri = uri == null ? null : uri.toString();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
