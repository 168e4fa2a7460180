// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): a document of
// the in-memory store, addressed by its path ("events/event1/details/profile"). Writes apply at once and
// their tasks complete on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return LocalStore.done(LocalStore.snapshot(path));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        LocalStore.write(path, (Map<String, Object>) data, options == SetOptions.merge());
        return LocalStore.done(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        // A trailing field with no value is dropped here, whereas Firestore throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(fields);
    }

    public Task<Void> update(Map<String, Object> fields) {
        // Field names stay literal top-level keys here, whereas Firestore's update reads "a.b" as
        // a nested path.
        if (!LocalStore.update(path, fields)) {
            return LocalStore.failed(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return LocalStore.done(null);
    }

    public Task<Void> delete() {
        LocalStore.delete(path);
        return LocalStore.done(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return LocalStore.listen(() -> LocalStore.snapshot(path), listener);
    }
}
