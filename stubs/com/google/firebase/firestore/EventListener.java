// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the callback
// of a snapshot listener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
