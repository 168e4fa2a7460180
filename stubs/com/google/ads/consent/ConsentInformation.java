// Stand-in for com.google.ads.consent.ConsentInformation of the Google ads consent SDK (not served here):
// the update answers UNKNOWN, for a request located in the EEA or an unknown place.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** Answers onConsentInfoUpdated(UNKNOWN) on the main looper. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN); }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        // This stub always returns true, whereas the SDK reports the location found by its last
        // update.
        return true;
    }
}
