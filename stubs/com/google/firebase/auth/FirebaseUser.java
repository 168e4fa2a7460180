package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

// Stand-in for Firebase Auth's user (not served here): an anonymous user with a generated uid.
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Removes the user and its claims, signing it out when it is the current user. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().deleteUser(this);
        return FirebaseAuth.complete(null);
    }

    /** The token's claims are the custom claims the server has granted this uid. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the claims are always current, whereas Firebase may return a
        // cached token.
        return FirebaseAuth.complete(new GetTokenResult(FirebaseAuth.getInstance().getCustomUserClaims(uid)));
    }
}
