package com.google.firebase.appcheck;

// Stand-in for Firebase App Check (not served here): keeps the installed factory, checks nothing.
public class FirebaseAppCheck {
    private static final FirebaseAppCheck instance = new FirebaseAppCheck();
    private AppCheckProviderFactory factory;

    public static FirebaseAppCheck getInstance() {
        // No FirebaseApp has to be initialized first, unlike Firebase App Check.
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
    }
}
