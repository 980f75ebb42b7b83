package com.lorrelio.manly_pro.utils;

import io.realm.RealmObject;

/**
 * Realm model. Each public accessor forwards to a short-named method that reads or writes the
 * matching field, so both routes see the same value.
 */
public class CachedMaterial extends RealmObject implements io.realm.d {

    private int id;
    private int version;
    private int width;
    private int height;
    private int enabled;
    private int size;
    private int status;
    private String name;
    private String thumbnailPath;
    private String previewPath;
    private String iconPath;
    private String path;
    private String md5;
    private String description;
    private int downloadProgress;
    private String category;
    private String extraConfig;

    /**
     * Public, unlike the other fields. J() and q(int) read and write it directly, so direct access
     * and getPriority/setPriority share one value.
     */
    public int priority;

    public int getId() {
        return s();
    }

    public void setId(int id) {
        this.i(id);
    }

    public int getVersion() {
        return t();
    }

    /**
     * j, k, l, m, n, o, p and q are overloaded on int versus String, and each overload reaches a
     * different field. For example, j(int) sets version while j(String) sets name. Passing the
     * other type still compiles but writes a different field.
     */
    public void setVersion(int version) {
        j(version);
    }

    public String getName() {
        return u();
    }

    public void setName(String name) {
        j(name);
    }

    public String getThumbnailPath() {
        return v();
    }

    public void setThumbnailPath(String thumbnailPath) {
        k(thumbnailPath);
    }

    public String getIconPath() {
        return w();
    }

    public void setIconPath(String iconPath) {
        l(iconPath);
    }

    public String getPreviewPath() {
        return x();
    }

    public void setPreviewPath(String previewPath) {
        m(previewPath);
    }

    public String getDescription() {
        return y();
    }

    public void setDescription(String description) {
        n(description);
    }

    public int getWidth() {
        return A();
    }

    public void setWidth(int width) {
        k(width);
    }

    public int getHeight() {
        return B();
    }

    public void setHeight(int height) {
        l(height);
    }

    public String getPath() {
        return C();
    }

    public void setPath(String path) {
        p(path);
    }

    public String getMd5() {
        return D();
    }

    public void setMd5(String md5) {
        q(md5);
    }

    public int getSize() {
        return E();
    }

    public void setSize(int size) {
        // m(int) is size; m(String) is previewPath.
        m(size);
    }

    public int getStatus() {
        return F();
    }

    public void setStatus(int status) {
        n(status);
    }

    public int getDownloadProgress() {
        return G();
    }

    public void setDownloadProgress(int downloadProgress) {
        o(downloadProgress);
    }

    /**
     * Stored as an int. setEnabled writes 1 or 0, and any stored value other than 1 reads as
     * false.
     */
    public boolean isEnabled() {
        return H() == 1;
    }

    public void setEnabled(boolean enabled) {
        p(enabled ? 1 : 0);
    }

    public String getExtraConfig() {
        return I();
    }

    public void setExtraConfig(String extraConfig) {
        r(extraConfig);
    }

    public String getCategory() {
        return z();
    }

    public void setCategory(String category) {
        o(category);
    }

    public int getPriority() {
        return J();
    }

    public void setPriority(int priority) {
        // q(int) is priority, while setMd5 goes through q(String).
        q(priority);
    }

    public void i(final int id) {
        this.id = id;
    }

    @Override
    public void j(final int version) {
        this.version = version;
    }

    @Override
    public void j(final String name) {
        this.name = name;
    }

    @Override
    public void k(final String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public void l(final String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public void m(final String previewPath) {
        this.previewPath = previewPath;
    }

    @Override
    public void n(final String description) {
        this.description = description;
    }

    @Override
    public void k(final int width) {
        this.width = width;
    }

    @Override
    public void l(final int height) {
        this.height = height;
    }

    @Override
    public void p(final String path) {
        this.path = path;
    }

    @Override
    public void q(final String md5) {
        this.md5 = md5;
    }

    @Override
    public void m(final int size) {
        this.size = size;
    }

    @Override
    public void n(final int status) {
        this.status = status;
    }

    @Override
    public void o(final int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Override
    public void p(final int enabled) {
        this.enabled = enabled;
    }

    @Override
    public void r(final String extraConfig) {
        this.extraConfig = extraConfig;
    }

    @Override
    public void o(final String category) {
        this.category = category;
    }

    @Override
    public int s() {
        return this.id;
    }

    @Override
    public int t() {
        return this.version;
    }

    @Override
    public String u() {
        return this.name;
    }

    @Override
    public String v() {
        return this.thumbnailPath;
    }

    @Override
    public String w() {
        return this.iconPath;
    }

    @Override
    public String x() {
        return this.previewPath;
    }

    @Override
    public String y() {
        return this.description;
    }

    @Override
    public int A() {
        return this.width;
    }

    @Override
    public int B() {
        return this.height;
    }

    @Override
    public String C() {
        return this.path;
    }

    @Override
    public String D() {
        return this.md5;
    }

    @Override
    public int E() {
        return this.size;
    }

    @Override
    public int F() {
        return this.status;
    }

    @Override
    public int G() {
        return this.downloadProgress;
    }

    @Override
    public int H() {
        return this.enabled;
    }

    @Override
    public String I() {
        return this.extraConfig;
    }

    @Override
    public String z() {
        return this.category;
    }

    @Override
    public int J() {
        return priority;
    }

    @Override
    public void q(int priority) {
        this.priority = priority;
    }
}
