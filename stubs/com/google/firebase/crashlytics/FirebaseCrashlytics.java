package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Firebase Crashlytics (not served here): keeps the recorded exceptions in memory.
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public final List<Throwable> recordedExceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        // No FirebaseApp has to be initialized first, unlike Crashlytics.
        return instance;
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
    }
}
