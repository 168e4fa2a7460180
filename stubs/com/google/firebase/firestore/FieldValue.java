// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the sentinel
// values a write may carry. serverTimestamp() becomes Timestamp.now() when the store writes it.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
