/*
 * Holds the Application in a static field and one reusable long toast, letting any code show text
 * without a Context.
 */
package com.lorrelio.manly_pro;

import android.app.Application;
import android.support.annotation.CallSuper;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.lorrelio.manly_pro.utils.AppContext;

public class BaseApplication extends Application {

    public static BaseApplication instance;
    private static Toast toast;

    public static void showToast(@StringRes int resId) {
        showToastText(AppContext.getString2(resId));
    }

    /**
     * Needs onCreate to have run first, because the toast is created there.
     */
    public static void showToastText(String s) {
        toast.setText(s);
        toast.show();
    }

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        instance = this;
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
    }
}
