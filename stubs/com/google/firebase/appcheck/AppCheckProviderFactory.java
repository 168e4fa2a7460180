package com.google.firebase.appcheck;

// Stand-in for Firebase App Check (not served here): the provider factory type.
public interface AppCheckProviderFactory {
}
