package com.lorrelio.manly_pro.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.lorrelio.manly_pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorSweepTmpTest {
    @Test
    public void sweep() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        int[][] groups = {
                {R.id.bottom_bar_body, R.id.body_chest, R.id.body_abs, R.id.body_tattoo, R.id.body_slim, R.id.body_muscles, R.id.body_polishing_augment, R.id.body_height, R.id.body_skin},
                {R.id.bottom_bar_face, R.id.face_facelift, R.id.face_beard, R.id.face_hair, R.id.face_smooth, R.id.face_teeth, R.id.face_pouch, R.id.face_cleaner, R.id.face_hair_color, R.id.face_accessories, R.id.face_eye_color},
                {R.id.bottom_bar_editor, R.id.tab_overlay, R.id.tab_adjust, R.id.tab_shadow, R.id.tab_brush, R.id.tab_focus, R.id.tab_crop, R.id.tab_rotate},
                {R.id.bottom_bar_filter}};
        for (int[] g : groups) {
            for (int i = 1; i < Math.max(2, g.length); i++) {
                MainActivity a = open();
                String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(i < g.length ? g[i] : g[0]);
                try {
                    click(a, g[0]);
                    if (i < g.length) click(a, g[i]);
                    System.out.println("OPEN " + name + " -> " + shown(a, R.id.fragment_container) + " / " + shown(a, R.id.fragment_container_bottom_bar) + " / " + shown(a, R.id.sticker_fragment_container));
                    if (a.findViewById(R.id.confirm) != null && a.findViewById(R.id.confirm).isShown()) { click(a, R.id.confirm); } else { System.out.println("NOCONFIRM " + name); }
                    System.out.println("CONF " + name + " -> " + shown(a, R.id.fragment_container) + " / " + shown(a, R.id.fragment_container_bottom_bar));
                } catch (Throwable t) {
                    System.out.println("FAIL " + name + " " + t);
                    StackTraceElement[] st = t.getStackTrace();
                    for (int k = 0; k < Math.min(6, st.length); k++) System.out.println("    " + st[k]);
                }
            }
        }
    }

    static MainActivity open() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.launch(home, photo.getPath(), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return editor;
    }
    static void click(MainActivity a, int id) { a.findViewById(id).performClick(); idle(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static String shown(MainActivity a, int c) {
        String s = "";
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getId() == c && f.isAdded() && !f.isHidden()) s += f.getClass().getSimpleName() + " ";
        return s;
    }
}
