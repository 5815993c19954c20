/*
 * Plain stand-in for Google Play services, which can't be had here: a failed connection whose
 * resolution is the service's sign-in screen, an activity with the stand-in's own action, started
 * for a result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

public final class ConnectionResult {
    /** Told when the sign-in screen starts, so that the client knows the player is being asked. */
    private final Runnable onResolution;

    public ConnectionResult(final Runnable onResolution) {
        this.onResolution = onResolution;
    }

    public boolean hasResolution() {
        // Always true here; the real result has a resolution only when it carries a pending
        // intent.
        return true;
    }

    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        Log.d("GmsStandIn", "startResolutionForResult: asks the player to sign in");
        onResolution.run();
        activity.startActivityForResult(new Intent("stand-in.SIGN_IN"), requestCode);
    }
}
