/*
 * Static helpers that reach resources, layout inflation and private SharedPreferences through the
 * application object held in BaseApplication.instance. Every resource getter goes through
 * getResources2, so each call goes back to that application context and works only once the
 * instance has been set. The color and drawable getters call the overload that takes a theme on
 * API 23 and later, and the older one-argument call below that. Inflation uses either an Activity
 * given by the caller or, in the deprecated path, the parent's context or the application context.
 */
package com.lorrelio.manly_pro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.BaseApplication;

public class AppContext {

    /**
     * 通常由于Activity的不可用(生命周期方法)的检测.
     * 在此类环境中获取Context是合理的
     * 这是一个安全(无泄漏!)的Context
     */
    public static Context getAppContext() {
        // Returns whatever the application stored; before BaseApplication sets it this is null and
        // every helper below would throw NullPointerException.
        return BaseApplication.instance;
    }


    //-------------------------------------------------------
    //--- QuickMethodResources
    //-------------------------------------------------------

    public static Resources getResources2() {
        return getAppContext().getResources();
    }

    public static String getString2(@StringRes int resId) {
        return getResources2().getString(resId);
    }

    public static float getDimension2(@DimenRes int resId) {
        return getResources2().getDimension(resId);
    }

    public static int getDimensionPixelSize(@DimenRes int resId) {
        // getDimension already yields pixels as a float; Math.round rounds to the nearest whole
        // pixel, so 10.4 gives 10 and 10.5 gives 11.
        return Math.round(getDimension2(resId));
    }

    public static int getColor2(@ColorRes int resId) {
        // A null theme is passed, so theme-dependent color state is not resolved against any
        // Activity theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getResources2().getColor(resId, null)
                : getResources2().getColor(resId);
    }

    public static Drawable getDrawable2(@DrawableRes int resId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                getResources2().getDrawable(resId, null) :
                getResources2().getDrawable(resId);
    }

    public static Bitmap getBitmap2(@DrawableRes int resId) {
        Drawable drawable = getDrawable2(resId);
        // Only a BitmapDrawable carries a bitmap; vector, shape or other drawables make this
        // return null, which callers must check.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        return null;
    }


    //-------------------------------------------------------
    //--- Inflater
    //-------------------------------------------------------

    public static View inflate2(Activity act, @LayoutRes int resId, ViewGroup parent, boolean attachToRoot) {
        // The Activity's context carries its theme, so themed attributes in the layout resolve as
        // they would in that screen.
        LayoutInflater inflater = LayoutInflater.from(act);
        return inflater.inflate(resId, parent, attachToRoot);
    }

    /**
     * 存在的问题
     * <p>
     * 1.如果parent不为null, 应该使用parent.getContext();否则视图的效果可能不正确;
     * <p>
     * 2.如果parent为null, 应该使用ApplicationContext;否则会造成内存泄漏和bug;
     * <p>
     * 3.即使非常小心地处理2, Lint的警告仍不可消除
     */
    @Deprecated
    public static View inflateDeprecated(@LayoutRes int layoutId, ViewGroup parent, boolean attachToParent) {
        // With a parent, its context is used so the layout matches the parent's theme; without
        // one, the application context holds no Activity.
        Context context = parent == null ? getAppContext() : parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(layoutId, parent, attachToParent);
    }

    public static SharedPreferences getPrefs(String prefs) {
        // The same name always opens the same file, and MODE_PRIVATE keeps it readable only by
        // this app.
        return getAppContext().getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }
}
