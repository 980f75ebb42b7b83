/*
 * Saves two levels into a FaceLiteEvent built without a render, then checks its own undo/redo.
 * Undo hands back the last saved level and makes redo possible. Redo returns that same level and
 * leaves nothing to redo, while the first level stays at the bottom of the undo stack.
 */
package cn.beltevo.slamtexture.waaaaahhh.event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The face tool's own undo/redo: each level set is saved as a step.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLiteEventTest {

    @Test
    public void savedLevelsUndoAndRedo() {
        // The cast selects the FreedomRender constructor for the null argument.
        FaceLiteEvent event = new FaceLiteEvent((cn.beltevo.slamtexture.render.gl.FreedomRender) null);
        FaceLiteLevel bridge = new FaceLiteLevel(FaceLiteLevel.MODE.NOSE_BRIDGE, 0.4f);
        FaceLiteLevel tip = new FaceLiteLevel(FaceLiteLevel.MODE.NOSE_TIP, -0.2f);
        event.save(bridge);
        event.save(tip);

        assertSame(tip, event.undo());
        assertTrue(event.getRedoUndoAnnouncer().canRedo());
        assertSame(tip, event.redo());
        assertFalse(event.getRedoUndoAnnouncer().canRedo());
        assertSame(bridge, event.getRedoUndoProxy().getUndoStack().get(0));
    }
}
