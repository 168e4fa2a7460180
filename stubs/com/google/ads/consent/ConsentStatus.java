// Stand-in for com.google.ads.consent.ConsentStatus of the Google ads consent SDK (not served here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
