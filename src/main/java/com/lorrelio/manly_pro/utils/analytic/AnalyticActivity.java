/*
 * Base activity that gives each instance its own EventLogger, created in onCreate and released in
 * onDestroy. It also keeps the static ManlyApplication.debugFlag in step with visibility. Any
 * resume sets it to true. A stop clears it only when the app's own process is no longer reported
 * as foreground.
 */
package com.lorrelio.manly_pro.utils.analytic;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.activity.BaseActivity;

import java.util.List;

public class AnalyticActivity extends BaseActivity {

    public EventLogger analytics;

    public EventLogger getAnalytics() {
        return analytics;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new EventLogger(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ManlyApplication.debugFlag) ManlyApplication.debugFlag = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Activity switches inside the app also stop the old activity. The foreground check keeps
        // the flag set in that case, because the process is still foreground.
        if (ManlyApplication.debugFlag && !isAppInForeground()) ManlyApplication.debugFlag = false;
    }

    public boolean isAppInForeground(){
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not foreground, and so does any exception raised while
        // scanning the list.
        if (appProcesses == null)
            return false;
        try {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only this app's own process (named after its package) is counted.
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate has assigned the logger.
        if(analytics != null) analytics.release();
    }

}
