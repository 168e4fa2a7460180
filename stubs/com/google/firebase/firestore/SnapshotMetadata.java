// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the metadata
// of a snapshot. The in-memory store is the server here, so no snapshot comes from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    public boolean isFromCache() {
        // Always false here; Firestore reports true for a snapshot served from its local cache.
        return false;
    }
}
