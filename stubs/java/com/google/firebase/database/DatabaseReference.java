// Stand-in for Firebase Realtime Database (firebase-database): com.google.firebase.database.DatabaseReference.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/** A location in the database's tree. */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Replaces the data at this location: null removes it; maps, lists and objects (their public
     * fields) become children; numbers, strings and booleans become leaves.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}
