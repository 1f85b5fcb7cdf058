/*
 * Keeps listeners through weak references, so registering does not keep them alive, and runs a
 * callback for each one still reachable. add and remove compare by identity and purge cleared
 * references as they scan. call walks a snapshot, so callbacks may add or remove entries without
 * breaking the iteration.
 */
package tv.privotia.android.gui.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakList<T> {

    public interface RunnableCallback<T> {
        void run(T arg);
    }

    public ArrayList<WeakReference<T>> mList;

    public WeakList() {
        mList = new ArrayList<WeakReference<T>>();
    }

    /**
     * Adds arg only if the identical object is not already present, so repeated registration has
     * no effect.
     */
    public void add(T arg) {
        boolean found = false;
        Iterator<WeakReference<T>> iterator = mList.iterator();
        while(iterator.hasNext()) {
            WeakReference<T> cur = iterator.next();
            if(cur.get() == null) {
                iterator.remove();
                continue;
            }
            if(cur.get() == arg) {
                found = true;
            }
        }
        if(!found) {
            mList.add(new WeakReference<T>(arg));
        }
    }

    /**
     * Iterates a copy, so changes made by callbacks take effect only on the next call; cleared
     * references are skipped.
     */
    public void call(RunnableCallback<T> runnableCallback) {
        ArrayList<WeakReference<T>> copyList = new ArrayList<WeakReference<T>>(mList);
        Iterator<WeakReference<T>> iterator = copyList.iterator();
        while(iterator.hasNext()) {
            WeakReference<T> cur = iterator.next();
            if(cur.get() != null) {
                runnableCallback.run(cur.get());
            }
        }
    }

    /**
     * Removes every entry identical to arg, along with any cleared references.
     */
    public void remove(T arg) {
        Iterator<WeakReference<T>> iterator = mList.iterator();
        while(iterator.hasNext()) {
            WeakReference<T> cur = iterator.next();
            if(cur.get() == null|| cur.get() == arg) {
                iterator.remove();
            }
        }
    }
}
