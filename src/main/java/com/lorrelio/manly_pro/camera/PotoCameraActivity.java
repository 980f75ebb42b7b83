package com.lorrelio.manly_pro.camera;

import android.view.View;

import com.lorrelio.manly_pro.activity.BaseActivity;

/**
 * Camera screen host (being completed under issue 13).
 */
public class PotoCameraActivity extends BaseActivity {

    public static void uiThemeDark(View root) {
    }
}
