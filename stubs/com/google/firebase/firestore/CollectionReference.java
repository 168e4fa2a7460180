// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): a collection of
// the in-memory store, addressed by its path ("events/event1/tasks"); a query on all its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(LocalStore.autoId());
        // Only Map data works here, because of this cast, whereas Firestore also maps the
        // properties of plain objects.
        LocalStore.write(document.path, (Map<String, Object>) data, false);
        return LocalStore.done(document);
    }
}
