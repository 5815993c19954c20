/*
 * Plain stand-in for the Google Play services client, which can't be had here: connect signs in a
 * local player at once and reports onConnected on the main thread; it never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    private static final String TAG = "GmsStandIn";

    private final ConnectionCallbacks callbacks;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(final ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        Log.d(TAG, "connect");
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the sign-in.
                if (!connecting) return;
                connecting = false;
                connected = true;
                Log.d(TAG, "signed in the local player");
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks callbacks;

        public Builder(final Context context, final ConnectionCallbacks callbacks,
                final OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
        }

        public Builder addApi(final String api, final Object options) {
            Log.d(TAG, "addApi " + api);
            return this;
        }

        public Builder addScope(final String scope) {
            Log.d(TAG, "addScope " + scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
