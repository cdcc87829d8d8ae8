package com.calvalio.whatstatus;

import android.app.Application;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's Application. Both viewers count their actions and call showInterstitial on every
 * fifth one.
 */
public class GlobalApp extends Application {

    InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        mInterstitialAd = new InterstitialAd(this);
    }

    public void showInterstitial() {
        mInterstitialAd.show();
    }
}
