package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Firebase Analytics (not served here): keeps what was logged in memory.
public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    /** Every logged event in order: name and parameters (null when none were given). */
    public final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
