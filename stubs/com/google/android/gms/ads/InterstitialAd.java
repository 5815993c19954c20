/*
 * Plain stand-in for the Google Mobile Ads interstitial, which can't be had here: a load makes it
 * loaded at once; show uses it up and then tells the listener, on the main thread, that the ad
 * closed, as if the user closed it at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "AdsStandIn";

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(final Context context) {
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final AdRequest request) {
        Log.d(TAG, "loadAd " + adUnitId + ": loaded");
        // Marks the ad loaded at once and never calls onAdLoaded; the real ad loads over the
        // network asynchronously.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.d(TAG, "show " + adUnitId + ": not loaded, nothing shown");
            return;
        }
        Log.d(TAG, "show " + adUnitId + ": shown and closed");
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
