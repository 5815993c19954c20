/*
 * Plain stand-in for Google Play services, which can't be had here: a result that is ready at
 * once. The stand-in's calls always succeed, so the callback set gets onSuccess right away.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(final R result) {
        this.result = result;
    }

    public void setResultCallback(final ResolvingResultCallbacks<? super R> callback) {
        // Calls onSuccess at once, whatever the result's status.
        callback.onSuccess(result);
    }
}
