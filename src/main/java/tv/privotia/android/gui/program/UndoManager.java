/*
 * Holds at most one pending undoable change for the whole process, together with the adapter that
 * made it. Registering a new set first dismisses the previous one through its adapter. doUndo and
 * dismissUndo each hand the set back to its adapter and clear both fields, so each set is resolved
 * only once.
 */
package tv.privotia.android.gui.program;

public class UndoManager {
    public static UndoManager ourInstance = new UndoManager();

    public ProgramAdapter.UndoSet mUndoSet;
    public ProgramAdapter mAdapter;

    public static UndoManager getInstance() {
        return ourInstance;
    }

    public synchronized void dismissUndo() {
        if (mUndoSet != null) {
            mAdapter.onDismissUndo(mUndoSet);
            mUndoSet = null;
            mAdapter = null;
        }
    }

    public synchronized void doUndo() {
        if (mUndoSet != null) {
            mAdapter.onUndo(mUndoSet);
            mUndoSet = null;
            mAdapter = null;
        }
    }

    public boolean isUndo() {
        return mUndoSet != null;
    }

    public synchronized void registerUndoSet(ProgramAdapter.UndoSet undoSet, ProgramAdapter programAdapter) {
        if (mUndoSet != null) {
            mAdapter.onDismissUndo(mUndoSet);
        }
        mUndoSet = undoSet;
        mAdapter = programAdapter;
    }
}
