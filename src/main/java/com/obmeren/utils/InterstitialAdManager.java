/*
 * Keeps one static InterstitialAd shared by all callers. loadAd creates it on first use, with the
 * ad unit id and a listener, and on later calls only requests a new ad. showAd displays the ad
 * only once it has loaded. releaseAd drops the listener and the reference, so the next loadAd
 * builds a fresh ad. Requests carry the npa extras when consent status is NON_PERSONALIZED, and
 * AdBannerManager uses the same extras.
 */
package com.obmeren.utils;

import android.content.Context;
import android.os.Bundle;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

//This class manages the lifecycle of an instance of an InterstitialAd
public class InterstitialAdManager {
    public static int adLoadCount = 0;
    public static int adShownCount = 0;
    /**
     * Created with the Context from the first loadAd call after a release, and kept until
     * releaseAd.
     */
    private static InterstitialAd interstitialAd;

    public static void loadAd(Context context) {
        // Consent is read on every call, so a changed status affects the next request even when
        // the ad object is reused.
        ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_id));
            if (status == ConsentStatus.NON_PERSONALIZED) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestExtras());
                interstitialAd.loadAd(builder.build());
            } else
                interstitialAd.loadAd(new AdRequest.Builder().build());
            // The listener is attached only when the ad is created. Reloads keep it, and releaseAd
            // removes it.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    //Called when an ad is loaded
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // adShownCount counts onAdOpened callbacks; nothing here resets it.
                    adShownCount++;
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);
                    //Called when an ad is failed to load
                }
            });
        } else {
            // The reload path uses the same consent choice but doesn't touch the listener.
            if (status == ConsentStatus.NON_PERSONALIZED) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestExtras());
                interstitialAd.loadAd(builder.build());
            } else
                interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void releaseAd() {
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            // From here on, showAd returns false until loadAd runs again.
            interstitialAd = null;
        }
    }

    public static boolean showAd() {
        // Returns true only when an ad object exists and isLoaded() passes; otherwise nothing is
        // shown.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    // Extras that request non-personalized ads
    public static Bundle createAdRequestExtras() {
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob request extra for non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }
}
