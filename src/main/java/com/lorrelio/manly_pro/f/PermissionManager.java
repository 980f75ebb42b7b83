/*
 * Gates a runtime permission behind an explanatory dialog and replays results to waiting requests.
 * requestPermission grants at once below API 23 or when the permission is already held. It denies
 * at once when the permission was refused before and the system no longer offers a rationale.
 * Otherwise it queues the request and shows a dialog whose button opens the app's settings page.
 * onPermissionResult later receives a map from permission name to result code, fires each queued
 * request's callback and updates the set of refused names that requestPermission consults.
 */
package com.lorrelio.manly_pro.f;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.PackageUtils;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 权限管理
 *
 */

public class PermissionManager {
    private Activity activity;
    /**
     * Permissions refused in an earlier result; onPermissionResult adds a name on denial and
     * removes it on grant.
     */
    private final HashSet<String> askedPermissions;
    /**
     * Requests waiting for onPermissionResult; they are added only in requestPermission's dialog
     * branch.
     */
    private List<PermissionRequest> pendingRequests = new ArrayList<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
        askedPermissions = new HashSet<>();
    }

    public void addAskedPermission(String permission) {
        askedPermissions.add(permission);
    }

    public void removeAskedPermission(String permission) {
        askedPermissions.remove(permission);
    }

    @TargetApi(23)
    public void requestPermission(PermissionRequest request) {
        if (request != null) {
            // Runtime permissions start at API 23 (M), so older releases treat the permission as
            // held; onGrant is called directly, which leaves the request's granted flag false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.onGrant();
            } else {
                if (PermissionChecker.checkSelfPermission(activity, request.getPermissionName()) != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again, so a name already in askedPermissions with no
                    // rationale is denied without the dialog; a name not in the set always reaches
                    // the dialog.
                    if (askedPermissions.contains(request.getPermissionName()) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(activity, request.getPermissionName())) {
                        request.onDeny();
                    } else {
                        pendingRequests.add(request);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_permission, null);
                        TextView mDetail = (TextView) v.findViewById(R.id.dialog_detail);//手机默认的权限弹框文字描述
                        // The camera permission gets its own explanation text; every other
                        // permission uses the picture text.
                        if ("android.permission.CAMERA".equals(request.getPermissionName())) {
                            mDetail.setText(AppContext.getString2(R.string.camera_permission));
                        } else {
                            mDetail.setText(AppContext.getString2(R.string.picture_permission));
                        }
                        TextView grantTv = (TextView) v.findViewById(R.id.dialog_confrim);
                        grantTv.setText(AppContext.getString2(R.string.settings));
                        builder.setView(v);
                        final AlertDialog dialog = builder.create();
                        grantTv.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // On click this dismisses the dialog and opens the system app details page
                        // for this package, addressed by a package-scheme URI built from the
                        // package name.
                        grantTv.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                dialog.dismiss();
                                Intent localIntent = new Intent();
                                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                localIntent.setData(Uri.fromParts("package", PackageUtils.getPackageName(activity), null));
                                try {
                                    activity.startActivity(localIntent);
                                } catch (Exception e) {
                                    localIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                                    activity.startActivity(localIntent);
                                }
                            }
                        });
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(true);
                    }
                } else {
                    request.onGrant();
                }
            }
        }
    }

    public void onPermissionResult(@NonNull HashMap<String, Integer> resultMap) {

        List<PermissionRequest> toRemove = new ArrayList<>();
        for (PermissionRequest request : pendingRequests) {
            // A denial records the name, so a later requestPermission for it can skip the dialog
            // once the rationale is no longer offered.
            if (resultMap.get(request.getPermissionName()) != PackageManager.PERMISSION_GRANTED) {
                request.runDeny();
                addAskedPermission(request.getPermissionName());
            } else {
                request.runGrant();
                removeAskedPermission(request.getPermissionName());
            }

            // runGrant and runDeny both leave isGranted() true, so every request handled in this
            // loop is dropped; removal waits until after the loop so the list is not modified
            // while it is being iterated.
            if (request.isGranted()) {
                toRemove.add(request);
            }
        }
        pendingRequests.removeAll(toRemove);
    }

}
