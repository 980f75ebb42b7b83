/*
 * Base for undo/redo holders. Subclasses report the two counts, and notifyListener passes redo
 * count, can-redo, undo count and can-undo to the listener in that order, deriving each flag from
 * its count being above zero.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

public abstract class UndoRedoBase {
    public interface UndoRedoListener {
        void onRedoCountChanged(int count);

        void onCanRedoChanged(boolean canRedo);

        void onUndoCountChanged(int count);

        void onCanUndoChanged(boolean canUndo);
    }

    private transient UndoRedoListener listener;

    public void notifyListener() {
        if (listener != null) {
            listener.onRedoCountChanged(getRedoCount());
            listener.onCanRedoChanged(canRedo());
            listener.onUndoCountChanged(getUndoCount());
            listener.onCanUndoChanged(canUndo());
        }
    }

    /**
     * Reports the current state at once, so a subclass calling this from its constructor must have
     * its counting state ready first.
     */
    public void setListener(UndoRedoListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public boolean canRedo() {
        return getRedoCount() > 0;
    }

    public boolean canUndo() {
        return getUndoCount() > 0;
    }

    public abstract int getRedoCount();

    public abstract int getUndoCount();
}
