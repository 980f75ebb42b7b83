/*
 * Base for app activities. onCreate removes the title bar, locks portrait, creates a main-thread
 * handler and a permission manager, and registers the activity on the event bus until onDestroy.
 * Permission results with request code 999 go to the permission manager as a map, and every result
 * is also forwarded to EasyPermissions. Its denial callback offers the system settings dialog when
 * a permission is permanently denied.
 */
package com.lorrelio.manly_pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.lorrelio.manly_pro.BaseApplication;
import com.lorrelio.manly_pro.f.PermissionManager;
import com.lorrelio.manly_pro.utils.BusProvider;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    protected Activity activity = this;
    protected Handler mainHandler;
    protected PermissionManager permissionHelper;

    /**
     * The return type is inferred from the caller, so a mismatched view type fails with
     * ClassCastException where the result is assigned.
     */
    protected <T extends View> T findView(@IdRes int resId)
    {
        return super.findViewById(resId);
    }

    protected <T extends View> T findViewIn(@NonNull View root, @IdRes int resId)
    {
        return root.findViewById(resId);
    }

    protected void showToast(@StringRes int resId) {
        BaseApplication.showToast(resId);
    }

    protected void showToastMessage(String s) {
        BaseApplication.showToastText(s);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the window feature must come before a subclass calls setContentView, which is
        // why it runs right after super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//无title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainHandler = new Handler(Looper.getMainLooper());
        permissionHelper = new PermissionManager(this);

        // Registered here and unregistered in onDestroy, so subclasses receive bus events only
        // while created.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * startActivity throws if no app handles the link; canResolveIntent can check that first.
     */
    protected final void openUrl(@NonNull String url) {
        Uri link = Uri.parse(url);
        Intent i = new Intent("android.intent.action.VIEW", link);
        startActivity(i);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo defaultActivityInfo = packageManager.resolveActivity(intent, 0);
        return defaultActivityInfo != null;
    }

    /**
     * mainHandler exists only after onCreate, so posting earlier fails.
     */
    public void postOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public void postOnMainThreadDelayed(Runnable r, int delay) {
        mainHandler.postDelayed(r, delay);
    }

    public PermissionManager getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 999) {
            // Each permission is paired with the grant result at the same index. An empty result
            // array is ignored, and a repeated permission name keeps its last result.
            if (grantResults != null && grantResults.length > 0) {
                HashMap<String, Integer> map = new HashMap<>();
                int index = 0;
                for (String p : permissions) {
                    map.put(p, grantResults[index++]);
                }
                permissionHelper.onPermissionResult(map);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("BaseActivity", "onPermissionsGranted:" + requestCode + ":" + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BaseActivity", "onPermissionsDenied:" + requestCode + ":" + perms);
        // The settings dialog is shown only when a permission was permanently denied, since the
        // system prompt will no longer appear.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
