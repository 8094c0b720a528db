package com.google.firebase.database;

import com.google.gson.Gson;

/** Stand-in for a Firebase Realtime Database reference: a path in FirebaseDatabase's tree. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(database, path + "/" + key);
    }

    /** Stores the object's fields at this path. */
    public void setValue(Object value) {
        database.set(path, new Gson().toJsonTree(value));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }
}
