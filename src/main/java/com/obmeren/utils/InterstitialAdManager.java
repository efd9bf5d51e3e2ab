package com.obmeren.utils;

import android.content.Context;
import android.os.Bundle;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.i;

//This class manages the lifecycle of an instance of an InterstitialAd
public class InterstitialAdManager {
    public static int adLoadCount = 0;
    public static int adShownCount = 0;
    private static i interstitialAd;

    /**
     * Consent is read on every call, so a changed status applies to the next request.
     */
    public static void loadAd(Context context) {
        ConsentStatus status = ConsentInformation.a(context).a();
        // The ad object and its listener are created only once; later calls only send a fresh
        // request.
        if (interstitialAd == null) {
            interstitialAd = new i(context);
            interstitialAd.a(context.getString(R.string.admob_interstitial_id));
            if (status == ConsentStatus.NON_PERSONALIZED) {
                d_2.a_2 builder = new d_2.a_2();
                builder.a(AdMobAdapter.class, createAdRequestExtras());
                interstitialAd.a(builder.a());
            } else
                interstitialAd.a(new d_2.a_2().a());
            interstitialAd.a(new b_2() {
                @Override
                public void a() {
                    super.a();
                }

                @Override
                public void c() {
                    super.c();
                }

                @Override
                public void d() {
                    super.d();
                    //Called when an ad is loaded
                }

                @Override
                public void e() {
                    super.e();
                    // adShownCount counts e() callbacks; nothing here resets it.
                    adShownCount++;
                }

                @Override
                public void a(int error) {
                    super.a(error);
                    //Called when an ad is failed to load
                }
            });
        } else {
            if (status == ConsentStatus.NON_PERSONALIZED) {
                d_2.a_2 builder = new d_2.a_2();
                builder.a(AdMobAdapter.class, createAdRequestExtras());
                interstitialAd.a(builder.a());
            } else
                interstitialAd.a(new d_2.a_2().a());
        }
    }

    public static void releaseAd() {
        if (interstitialAd != null) {
            // The cast picks the listener overload of a(...).
            interstitialAd.a((b_2) null);
            interstitialAd = null;
        }
    }

    public static boolean showAd() {
        // Returns true only when an ad object exists and its b() check passes; otherwise nothing
        // is shown.
        if (interstitialAd != null && interstitialAd.b()) {
            interstitialAd.c();
            return true;
        }
        return false;
    }

    // Extras that request non-personalized ads
    public static Bundle createAdRequestExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
}
