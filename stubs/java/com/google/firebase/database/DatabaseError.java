package com.google.firebase.database;

/** Stand-in for a Firebase Realtime Database error; the in-memory tree raises none. */
public class DatabaseError {
}
