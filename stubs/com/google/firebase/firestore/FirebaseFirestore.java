// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): an in-memory
// document store in this JVM (see LocalStore), one instance per JVM, always online.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public Task<Void> enableNetwork() {
        return LocalStore.done(null);
    }

    public Task<Void> disableNetwork() {
        return LocalStore.done(null);
    }

    /** Wipes the whole store, drops every snapshot listener and loads the seed again. */
    public Task<Void> clearPersistence() {
        // This stub wipes the store at any time, whereas Firestore fails the task with
        // FAILED_PRECONDITION while the instance is started.
        LocalStore.reset();
        return LocalStore.done(null);
    }
}
