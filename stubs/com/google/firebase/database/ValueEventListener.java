// Stand-in for the Firebase Realtime Database client and server: what a read hands its data to.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    /**
     * Never called in these stubs.
     */
    void onCancelled(DatabaseError databaseError);
}
