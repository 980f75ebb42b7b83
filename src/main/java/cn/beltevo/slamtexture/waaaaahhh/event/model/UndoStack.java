/*
 * Keeps two stacks of entries. push records a new entry and drops redo history, undo and redo move
 * the top entry between the stacks, and each of these three changes notifies the listener.
 */
package cn.beltevo.slamtexture.waaaaahhh.event.model;

import java.util.Stack;

public class UndoStack<T> extends UndoRedoBase {
    private boolean keepBottom = false;
    private final Stack<T> undoStack = new Stack<>();
    private final Stack<T> redoStack = new Stack<>();

    /**
     * Runs after field initialisers, so both stacks exist when setListener asks for counts.
     */
    public UndoStack(boolean keepBottom, UndoRedoListener undoRedoListener) {
        this.keepBottom = keepBottom;
        setListener(undoRedoListener);
    }

    public Stack<T> getUndoStack() {
        return undoStack;
    }

    public Stack<T> getRedoStack() {
        return redoStack;
    }

    /**
     * Check canUndo first: an empty stack makes pop throw EmptyStackException, and only
     * getUndoCount honours keepBottom.
     */
    public T undo() {
        final T pop = undoStack.pop();
        redoStack.push(pop);
        notifyListener();
        return pop;
    }

    public T redo() {
        final T pop = redoStack.pop();
        undoStack.push(pop);
        notifyListener();
        return pop;
    }


    public void push(T object) {
        undoStack.push(object);
        redoStack.clear();
        notifyListener();
    }

    @Override
    public int getRedoCount() {
        return redoStack.size();
    }

    // The bottom entry is not counted as undoable when keepBottom is set.
    @Override
    public int getUndoCount() {
        // With keepBottom, three entries give 2 and one gives 0, so the bottom entry never reports
        // as undoable.
        return undoStack.size() - (keepBottom ? 1 : 0);
    }

    public T peek() {
        return undoStack.isEmpty() ? null : undoStack.peek();
    }
}
