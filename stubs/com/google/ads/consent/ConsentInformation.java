// Stand-in for the ads consent SDK (com.google.ads.consent), which no registry serves.
// The status is kept in the app's own preferences; the user's location is unknown here, so
// consent always applies.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    /** One instance for the application. */
    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new ConsentInformation(app);
        return instance;
    }

    /** The stored consent status. */
    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    /** Whether consent applies to this user: the location is unknown, so it does. */
    public boolean isRequestLocationInEeaOrUnknown() {
        // The SDK answers from the lookup done by requestConsentInfoUpdate; this stub always
        // returns true.
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }
}
