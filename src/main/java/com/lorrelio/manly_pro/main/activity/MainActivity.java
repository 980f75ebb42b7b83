package com.lorrelio.manly_pro.main.activity;

import android.app.Activity;
import android.content.Intent;

import com.lorrelio.manly_pro.activity.BaseActivity;

/**
 * The photo editor. Opened with the photo's path in "file"; HomeActivity also hands on "start_type",
 * and PhotoSelectActivity the extras it was started with ("passedentity", ...).
 */
public class MainActivity extends BaseActivity {

    /**
     * Set while the beard panel is being chosen; MaterialListAdapter applies beard materials only
     * then, and clears it.
     */
    public static boolean beardSelecting;

    public static void launch(Activity activity, String path, int startType) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("file", path);
        intent.putExtra("start_type", startType);
        activity.startActivity(intent);
    }

    public static void startWithImage(Activity activity, String path) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            intent.putExtras(activity.getIntent().getExtras());
        }
        intent.putExtra("file", path);
        activity.startActivity(intent);
    }
}
