package com.google.firebase.auth;

import java.util.Map;

// Stand-in for Firebase Auth's ID token result (not served here): the custom claims only.
public class GetTokenResult {
    private final Map<String, Object> claims;

    GetTokenResult(Map<String, Object> claims) {
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
