/*
 * Plain stand-in for Google Play services, which can't be had here: the status of a call, a code
 * that is 0 on success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(final int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Negative codes also succeed in the real Status.
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
