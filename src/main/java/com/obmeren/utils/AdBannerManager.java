package com.obmeren.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

//This class takes cares of the lifecycle of a AdView object
//It prevents that there are multiple banners shown at a time by the same app
public class AdBannerManager {
    private static AdBannerManager instance;
    /**
     * These are static and initialize() never resets them, so a new instance keeps the previous
     * load result.
     */
    private static boolean adLoaded;
    /**
     * Stays 0 until the first listener callback, 1 after a load and 2 after a failure.
     */
    private static int adState;
    private static AdRequest adRequest;

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adLoaded = false;
            adState = 2;
            // Only touches the container while attached; pause() sets visible to false so
            // callbacks then leave it alone.
            if (adView != null && adView.getParent() != null && visible)
                ((ViewGroup) adView.getParent()).setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            adState = 1;
            if (adView != null && adView.getParent() != null && visible)
                ((ViewGroup) adView.getParent()).setVisibility(View.VISIBLE);
        }
    };

    private AdView adView;
    private boolean visible = true;

    private AdBannerManager(Context context) {
        adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));
        adView.setAdSize(AdSize.SMART_BANNER);

        AdRequest.Builder builder = new AdRequest.Builder();
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
            builder.addNetworkExtrasBundle(AdMobAdapter.class, InterstitialAdManager.createAdRequestExtras());
        adRequest = builder.build();

        adView.loadAd(adRequest);
        adView.setAdListener(adListener);
    }

    public static void pause() {
        if (instance == null || instance.adView == null) return;
        instance.visible = false;
        instance.adView.pause();
        // Removing the listener stops callbacks while paused; attachTo sets it again.
        instance.adView.setAdListener(null);
    }

    public static void destroy() {
        pause();
        clearInstance();
    }

    public static void initialize(Context context) {
        clearInstance();
        // The application context keeps the static banner from holding a reference to an Activity.
        instance = new AdBannerManager(context.getApplicationContext());
    }

    private static void clearInstance() {
        if (instance == null) return;
        // The old banner leaves its container and is destroyed, so neither stays held or shown.
        if (instance.adView.getParent() != null)
            ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
        instance.adView.destroy();
        instance.adView = null;
        instance = null;
    }

    //Attaches the banner to the given container, creating it first if needed
    public static void attachTo(ViewGroup group) {
        if (instance == null)
            initialize(group.getContext());

        instance.visible = true;

        if (instance.adView.getParent() != null) {
            //Detach the banner from its previous parent so it can be attached to the new one
            ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
            group.addView(instance.adView);
        } else
            group.addView(instance.adView);

        group.setVisibility(View.VISIBLE);

        instance.adView.resume();
        //Request the ad again only if a previous request failed to load
        if (!adLoaded && adState != 0)
            instance.adView.loadAd(adRequest);
        //take over the listener and update user interface accordingly
        instance.adView.setAdListener(instance.adListener);
    }
}
