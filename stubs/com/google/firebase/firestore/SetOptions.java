// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the options of
// DocumentReference.set. merge() is the only one the app uses: fields not in the data stay untouched.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
