// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the handle of
// a snapshot listener; remove() stops its events.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
