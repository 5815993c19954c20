/*
 * Plain stand-in for Google Play services, which can't be had here: the callbacks that a
 * stand-in PendingResult calls. Nothing fails there, so nothing is resolved.
 */
package com.google.android.gms.common.api;

import android.app.Activity;

public abstract class ResolvingResultCallbacks<R> {
    /**
     * Drops both; the real class keeps them for resolutions.
     */
    protected ResolvingResultCallbacks(final Activity activity, final int requestCode) {
    }

    public abstract void onSuccess(R result);

    public abstract void onUnresolvableFailure(Status status);
}
