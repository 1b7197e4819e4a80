// Stand-in for the Firebase Realtime Database client and server: the error a failed read reports.
package com.google.firebase.database;

/**
 * Empty here; the real DatabaseError carries a code and message.
 */
public class DatabaseError {
}
