/*
 * One shared instance hands out callables by name; there is no app, region or emulator to choose.
 */
package com.google.firebase.functions;

// Stand-in for Cloud Functions for Firebase (not served here): callables run the app's server
// logic in stubs/server (server.CloudFunctions) in this JVM.
public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
