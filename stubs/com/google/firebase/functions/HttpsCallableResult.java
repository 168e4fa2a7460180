package com.google.firebase.functions;

// Stand-in for the result of a Cloud Functions callable (not served here).
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
