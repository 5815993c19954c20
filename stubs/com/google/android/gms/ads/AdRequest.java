/*
 * Plain stand-in for the Google Mobile Ads service, which can't be had here: an ad request that
 * holds nothing, since the stand-in ad needs nothing to load.
 */
package com.google.android.gms.ads;

import android.util.Log;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {
        /**
         * Only logs the id; the real builder records it.
         */
        public Builder addTestDevice(final String deviceId) {
            Log.d("AdsStandIn", "addTestDevice " + deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
