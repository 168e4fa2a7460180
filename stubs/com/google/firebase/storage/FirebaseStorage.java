package com.google.firebase.storage;

import java.io.File;

// Stand-in for Cloud Storage for Firebase (not served here): objects are files under a local
// folder (java.io.tmpdir/firebase-storage); download URLs are their file: Uris.
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    static final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
