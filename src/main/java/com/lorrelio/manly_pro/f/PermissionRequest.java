/*
 * Base class for one permission's callbacks; runGrant and runDeny wrap onGrant and onDeny so that
 * only the first of them to be called fires. The granted flag marks that a callback has already
 * run, whichever one it was.
 */
package com.lorrelio.manly_pro.f;

/**
 * 权限请求
 *
 */

public abstract class PermissionRequest {

    private String permissionName;
    private boolean granted = false;

    public PermissionRequest(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public boolean isGranted() {
        return granted;
    }

    public void runGrant() {
        if (!granted) {
            onGrant();
            granted = true;
        }
    }

    public void runDeny() {
        if (!granted) {
            onDeny();
            granted = true;
        }
    }

    protected abstract void onGrant();

    protected abstract void onDeny();
}
