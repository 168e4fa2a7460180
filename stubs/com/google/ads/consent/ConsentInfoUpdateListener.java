// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of the Google ads consent SDK (not served here).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
