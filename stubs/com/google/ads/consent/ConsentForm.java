// Stand-in for the ads consent SDK (com.google.ads.consent), which no registry serves.
// The privacy policy URL is never fetched: the form is a plain dialog with the offered choices.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /** Loads the form; there is nothing to fetch, so it is loaded at once. */
    public void load() {
        // The SDK fetches its form and may call onConsentFormError; this stub never reports an
        // error.
        if (builder.listener != null)
            builder.listener.onConsentFormLoaded();
    }

    /** Shows the form: the user picks one of the offered choices, personalized or non-personalized. */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setTitle("Ads consent")
                .setCancelable(false);
        if (builder.personalized)
            dialog.setPositiveButton("Personalized ads", (d, which) -> closed(ConsentStatus.PERSONALIZED));
        if (builder.nonPersonalized)
            dialog.setNegativeButton("Non-personalized ads", (d, which) -> closed(ConsentStatus.NON_PERSONALIZED));
        dialog.show();
        if (builder.listener != null)
            builder.listener.onConsentFormOpened();
    }

    private void closed(ConsentStatus status) {
        if (builder.listener != null)
            builder.listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            // privacyUrl is ignored, while the SDK's form links to it.
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        /** Builds the form. */
        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
