// Stand-in for com.google.ads.consent.ConsentForm of the Google ads consent SDK (not served here):
// load() reports loaded and show() reports opened, on the main looper; nothing is drawn. A test
// closes the shown form with a choice through closeShownFormForTests.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private static ConsentForm shownForm;

    private final ConsentFormListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    /** For tests only: closes the form last shown with the user's choice, as the user would. */
    public static void closeShownFormForTests(ConsentStatus consentStatus, boolean userPrefersAdFree) {
        ConsentForm form = shownForm;
        shownForm = null;
        if (form != null && form.listener != null) form.listener.onConsentFormClosed(consentStatus, userPrefersAdFree);
    }

    public void load() {
        mainHandler.post(new Runnable() {
            public void run() { if (listener != null) listener.onConsentFormLoaded(); }
        });
    }

    /**
     * The form opens even when load() has not finished, whereas the SDK calls onConsentFormError
     * because the form is not ready.
     */
    public void show() {
        shownForm = this;
        mainHandler.post(new Runnable() {
            public void run() { if (listener != null) listener.onConsentFormOpened(); }
        });
    }

    public static class Builder {
        private ConsentFormListener listener;

        /**
         * The context and the privacy policy URL are ignored in this stub.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
