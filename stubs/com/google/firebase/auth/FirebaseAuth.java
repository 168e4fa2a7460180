package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Stand-in for Firebase Auth (not served here): anonymous sign-in only, in memory. The custom
// claims of each uid are set by the server stand-in (stubs/server) and read back in ID tokens.
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final Map<String, Map<String, Object>> claims = new HashMap<>();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        // No FirebaseApp has to be initialized first, unlike Firebase Auth.
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // A new user is made on every call, whereas Firebase Auth returns the anonymous user
        // already signed in.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        currentUser = user;
        return complete((AuthResult) () -> user);
    }

    public void signOut() {
        currentUser = null;
    }

    /** Server side only (the Admin SDK's call): the claims every later ID token of uid carries. */
    public void setCustomUserClaims(String uid, Map<String, Object> customClaims) {
        claims.put(uid, new HashMap<>(customClaims));
    }

    /** Server side only: the claims granted to uid, empty when none. */
    public Map<String, Object> getCustomUserClaims(String uid) {
        Map<String, Object> granted = claims.get(uid);
        return granted == null ? new HashMap<>() : new HashMap<>(granted);
    }

    void deleteUser(FirebaseUser user) {
        claims.remove(user.getUid());
        if (currentUser == user) {
            currentUser = null;
        }
    }

    /** A task that succeeds with result on the main looper. */
    static <T> Task<T> complete(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
