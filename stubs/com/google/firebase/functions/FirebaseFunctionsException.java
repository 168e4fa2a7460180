/*
 * Carries a callable's error code and details, and extends Exception directly, where the Firebase
 * class extends FirebaseException.
 */
package com.google.firebase.functions;

// Stand-in for the error of a Cloud Functions callable (not served here).
public class FirebaseFunctionsException extends Exception {
    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }

    private final Code code;
    private final Object details;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        this(message, code, details, null);
    }

    public FirebaseFunctionsException(String message, Code code, Object details, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
