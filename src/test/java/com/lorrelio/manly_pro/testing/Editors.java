package com.lorrelio.manly_pro.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import cn.beltevo.slamtexture.render.gl.FreedomRender;

import static org.robolectric.Shadows.shadowOf;

/**
 * The editor opened as the app opens it, and the user's taps on it, for the editor's tests.
 */
public final class Editors {

    /** The editor on a 40 x 30 photo, started as `startType`. */
    public static MainActivity open(int startType) throws IOException {
        return open(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), startType);
    }

    /** The editor on the photo, saved as a JPEG and handed to MainActivity.launch. */
    public static MainActivity open(Bitmap bitmap, int startType) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.launch(home, photo.getPath(), startType);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    public static void click(Activity editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by `ms`. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The panel the user sees. */
    public static Fragment shown(MainActivity editor) {
        return shownIn(editor, R.id.fragment_container);
    }

    /** The fragment the user sees in a container: added and not hidden. */
    public static Fragment shownIn(MainActivity editor, int containerId) {
        Fragment shown = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f.getId() == containerId && f.isAdded() && !f.isHidden()) {
                shown = f;
            }
        }
        return shown;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The editor's render engine (its preview controller's renderer). */
    public static FreedomRender engine(MainActivity editor) {
        return (FreedomRender) field(field(editor, "editor"), "glRenderer");
    }

    /** A field's value, declared on the owner's class or a superclass. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private Editors() {
    }
}
