// Stand-in for the interstitial ad service, which is not rebuilt here. It fetches and shows
// nothing: it only counts and logs each show, so that a run can see the cadence.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    /** How many times show was called. */
    public int shown;

    public InterstitialAd(Context context) {
    }

    public void show() {
        shown++;
        Log.i("InterstitialAd", "interstitial shown (" + shown + ")");
    }
}
