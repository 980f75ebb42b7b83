package com.lorrelio.manly_pro.utils.showme;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens for a test and closes them after it, so that no screen of an earlier test stays
 * registered on the app's bus.
 */
public final class Screens {
    private final List<ActivityController<?>> open = new ArrayList<>();

    public Screens() {
        // a device has an ANDROID_ID (the screens' analytics read it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "4b7d1e9a0c2f3568");
    }

    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        open.add(controller);
        return controller.setup().get();
    }

    public <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /** Only onCreate, as a screen that starts and is left at once. */
    public <T extends Activity> T create(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen);
        open.add(controller);
        return controller.create().get();
    }

    public void closeAll() {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that was only created, or that finished itself
                try {
                    open.get(i).destroy();
                } catch (RuntimeException ignored) {
                }
            }
        }
        open.clear();
    }
}
