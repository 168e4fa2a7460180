// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): a document of a
// query result; it always exists.
package com.google.firebase.firestore;

import java.util.HashMap;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, HashMap<String, Object> data) {
        super(path, data);
    }
}
