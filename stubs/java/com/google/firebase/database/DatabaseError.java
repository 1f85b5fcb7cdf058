// Stand-in for Firebase Realtime Database (firebase-database): com.google.firebase.database.DatabaseError.
package com.google.firebase.database;

/**
 * Why a listener was cancelled. The in-memory tree has no access rules and no connection to lose,
 * so the stand-in never cancels a listener and makes no such error.
 */
public final class DatabaseError {

    private DatabaseError() {}
}
