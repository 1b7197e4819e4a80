// Stand-in for the Firebase Realtime Database client and server: one in-process tree of data.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /** The whole tree: a leaf value, a sorted map of child keys to nodes, or null when empty. */
    Object root;

    /**
     * Needs no FirebaseApp here, unlike the real getInstance.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }
}
