/*
 * Plain stand-in for the Google Mobile Ads service, which can't be had here: told by the stand-in
 * InterstitialAd when its ad closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
