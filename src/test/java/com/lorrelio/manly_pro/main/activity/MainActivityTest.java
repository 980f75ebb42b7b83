package com.lorrelio.manly_pro.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.BodyFragment;
import com.lorrelio.manly_pro.main.fragment.BottomBarFragment;
import com.lorrelio.manly_pro.main.fragment.BottomButtonFragment;
import com.lorrelio.manly_pro.main.fragment.EditorMenuFragment;
import com.lorrelio.manly_pro.main.fragment.FaceFragment;
import com.lorrelio.manly_pro.main.fragment.HeightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as the picker opens it (MainActivity.launch with the photo and the start type), its
 * bottom bar and a tool panel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // A device has an ANDROID_ID (the editor's analytics read it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @Test
    public void thePhotoOpensOnTheBodyMenuOrOnTheFaceMenuForStartType8855() throws IOException {
        MainActivity body = open(0);
        assertTrue(shownIn(body, R.id.fragment_container) instanceof BodyFragment);
        assertTrue(shownIn(body, R.id.fragment_container_bottom_bar) instanceof BottomBarFragment);
        assertTrue(body.findViewById(R.id.bottom_bar_body).isSelected());

        MainActivity face = open(8855);
        assertTrue(shownIn(face, R.id.fragment_container) instanceof FaceFragment);
        assertTrue(face.findViewById(R.id.bottom_bar_face).isSelected());
        assertFalse(face.findViewById(R.id.bottom_bar_body).isSelected());
    }

    @Test
    public void theBottomBarSwitchesMenusAndTheBackButtonLeaves() throws IOException {
        MainActivity editor = open(0);
        click(editor, R.id.bottom_bar_face);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof FaceFragment);
        click(editor, R.id.bottom_bar_editor);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof EditorMenuFragment);
        click(editor, R.id.bottom_bar_body);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);

        click(editor, R.id.back);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aToolPanelOpensWithItsTitleAndBackOrCancelClosesIt() throws IOException {
        MainActivity editor = open(0);
        click(editor, R.id.body_height);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof HeightFragment);
        assertTrue(shownIn(editor, R.id.fragment_container_bottom_bar) instanceof BottomButtonFragment);
        assertEquals(editor.getString(R.string.height),
                ((TextView) editor.findViewById(R.id.bottom_button_title)).getText().toString());

        editor.onBackPressed();
        idle();
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);
        assertTrue(shownIn(editor, R.id.fragment_container_bottom_bar) instanceof BottomBarFragment);
        assertFalse(editor.isFinishing());

        click(editor, R.id.body_height);
        click(editor, R.id.cancel);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);
    }

    @Test
    public void undoAndRedoFollowTheEnginesHistory() throws IOException {
        MainActivity editor = open(0);
        assertFalse(editor.findViewById(R.id.undo).isSelected());
        // A crop confirmed on the editor tab is one step of the history.
        click(editor, R.id.bottom_bar_editor);
        click(editor, R.id.tab_crop);
        click(editor, R.id.confirm);
        assertTrue(editor.findViewById(R.id.undo).isSelected());
        assertFalse(editor.findViewById(R.id.redo).isSelected());

        click(editor, R.id.undo);
        assertFalse(editor.findViewById(R.id.undo).isSelected());
        assertTrue(editor.findViewById(R.id.redo).isSelected());
        click(editor, R.id.redo);
        assertTrue(editor.findViewById(R.id.undo).isSelected());
    }

    private static MainActivity open(int startType) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.launch(home, photo.getPath(), startType);
        Intent intent = shadowOf(home).getNextStartedActivity();
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void click(MainActivity editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment the user sees in a container: added and not hidden.
     */
    private static Fragment shownIn(MainActivity editor, int containerId) {
        Fragment shown = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f.getId() == containerId && f.isAdded() && !f.isHidden()) {
                shown = f;
            }
        }
        return shown;
    }
}
