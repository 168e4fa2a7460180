// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): one document as
// read from the in-memory store. Every getter returns a fresh copy; getData() is null when it does not exist.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final String path;
    final HashMap<String, Object> data;

    DocumentSnapshot(String path, HashMap<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) LocalStore.normalize(data);
    }

    public Object get(String field) {
        // A dotted name is looked up as one literal key here, whereas Firestore reads "a.b" as a
        // nested path.
        return data == null ? null : LocalStore.normalize(data.get(field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public java.util.Date getDate(String field) {
        Timestamp value = getTimestamp(field);
        return value == null ? null : value.toDate();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && path.equals(((DocumentSnapshot) other).path)
                && Objects.equals(data, ((DocumentSnapshot) other).data);
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + Objects.hashCode(data);
    }
}
