/*
 * Plain stand-in for Google Play services, which can't be had here: a failed connection. The
 * stand-in GoogleApiClient always connects, so none is made, and it offers no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

public final class ConnectionResult {
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        Log.d("GmsStandIn", "startResolutionForResult: no resolution");
    }
}
