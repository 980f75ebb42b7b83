/*
 * Robolectric tests that open MainActivity through the Editors helpers and check what each tap
 * leaves on screen. open(startType) gives back a running editor, click taps a view by id, and
 * shownIn reports the fragment held in a container. The tests look at two containers, the main
 * panel and the bottom bar, and at the selected state of the bottom-bar tabs and the undo and redo
 * buttons. Each test opens its own editor, and setUp writes the secure setting before any of them
 * do.
 */
package com.lorrelio.manly_pro.main.activity;

import android.provider.Settings;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.lorrelio.manly_pro.testing.Editors.click;
import static com.lorrelio.manly_pro.testing.Editors.idle;
import static com.lorrelio.manly_pro.testing.Editors.open;
import static com.lorrelio.manly_pro.testing.Editors.shownIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The editor as the picker opens it (MainActivity.launch with the photo and the start type), its
 * bottom bar and a tool panel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test, so the setting is present before the first open() call builds the
     * activity.
     */
    @Before
    public void setUp() {
        // A device has an ANDROID_ID (the editor's analytics read it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @Test
    public void thePhotoOpensOnTheBodyMenuOrOnTheFaceMenuForStartType8855() throws IOException {
        // Start type 0 is expected to land on the body menu, with the body tab marked selected.
        MainActivity body = open(0);
        assertTrue(shownIn(body, R.id.fragment_container) instanceof BodyFragment);
        assertTrue(shownIn(body, R.id.fragment_container_bottom_bar) instanceof BottomBarFragment);
        assertTrue(body.findViewById(R.id.bottom_bar_body).isSelected());

        // A second editor is opened in the same test; the checks on both tabs show that exactly
        // one tab is marked, the face tab.
        MainActivity face = open(8855);
        assertTrue(shownIn(face, R.id.fragment_container) instanceof FaceFragment);
        assertTrue(face.findViewById(R.id.bottom_bar_face).isSelected());
        assertFalse(face.findViewById(R.id.bottom_bar_body).isSelected());
    }

    @Test
    public void theBottomBarSwitchesMenusAndTheBackButtonLeaves() throws IOException {
        MainActivity editor = open(0);
        // Each assertion runs straight after its click, so the test relies on click leaving the
        // fragment swap complete. The order face, editor, body visits every tab once and ends back
        // on the body menu.
        click(editor, R.id.bottom_bar_face);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof FaceFragment);
        click(editor, R.id.bottom_bar_editor);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof EditorMenuFragment);
        click(editor, R.id.bottom_bar_body);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);

        // Pressing back from the bottom bar ends the activity, unlike back from a tool panel in
        // the next test.
        click(editor, R.id.back);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aToolPanelOpensWithItsTitleAndBackOrCancelClosesIt() throws IOException {
        MainActivity editor = open(0);
        // Opening a tool swaps both containers: the tool goes in the main panel, and a button bar
        // with the tool's title replaces the tab bar.
        click(editor, R.id.body_height);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof HeightFragment);
        assertTrue(shownIn(editor, R.id.fragment_container_bottom_bar) instanceof BottomButtonFragment);
        assertEquals(editor.getString(R.string.height),
                ((TextView) editor.findViewById(R.id.bottom_button_title)).getText().toString());

        // The back press is made directly rather than through click, so idle() runs the pending
        // main-thread work before the containers are checked.
        editor.onBackPressed();
        idle();
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);
        assertTrue(shownIn(editor, R.id.fragment_container_bottom_bar) instanceof BottomBarFragment);
        // Back from a panel restores the body menu and its tab bar but keeps the editor open.
        assertFalse(editor.isFinishing());

        click(editor, R.id.body_height);
        // Cancel is the second way out of the panel and must land on the same body menu.
        click(editor, R.id.cancel);
        assertTrue(shownIn(editor, R.id.fragment_container) instanceof BodyFragment);
    }

    @Test
    public void undoAndRedoFollowTheEnginesHistory() throws IOException {
        MainActivity editor = open(0);
        // Undo shows as selected only while the history has a step to undo; a freshly opened
        // editor has none.
        assertFalse(editor.findViewById(R.id.undo).isSelected());
        // A crop confirmed on the editor tab is one step of the history.
        click(editor, R.id.bottom_bar_editor);
        click(editor, R.id.tab_crop);
        click(editor, R.id.confirm);
        assertTrue(editor.findViewById(R.id.undo).isSelected());
        assertFalse(editor.findViewById(R.id.redo).isSelected());

        // With exactly one step in the history, one undo empties the undo side and fills the redo
        // side.
        click(editor, R.id.undo);
        assertFalse(editor.findViewById(R.id.undo).isSelected());
        assertTrue(editor.findViewById(R.id.redo).isSelected());
        // Redo puts the step back, so undo becomes available again.
        click(editor, R.id.redo);
        assertTrue(editor.findViewById(R.id.undo).isSelected());
    }
}
