/*
 * Plain stand-in for the Google Play services client, which can't be had here. It behaves like the
 * service for a player new to the device: connect fails, with the sign-in screen as resolution,
 * until the player has consented; then it signs him in and reports onConnected. Both answers come
 * on the main thread. The player's answer goes to the game, not to the service: a connect while
 * the sign-in screen is out is his yes (GameServiceHelper connects again on RESULT_OK), a
 * disconnect his no. The consent lasts while the process lives: Robolectric, like a device, makes
 * an Application for each, so it is kept for the Application.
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

    /** The Application whose player has consented. */
    private static Context consented;

    private final Context application;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;
    private boolean connecting;
    private boolean asking;

    private GoogleApiClient(final Context context, final ConnectionCallbacks callbacks,
            final OnConnectionFailedListener failedListener) {
        this.application = context.getApplicationContext();
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        Log.d(TAG, "connect");
        if (asking) {
            asking = false;
            consented = application;
            Log.d(TAG, "the player signed in");
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the sign-in.
                if (!connecting) return;
                connecting = false;
                if (consented != application) {
                    Log.d(TAG, "connect failed: the player is not signed in");
                    failedListener.onConnectionFailed(new ConnectionResult(new Runnable() {
                        @Override
                        public void run() {
                            asking = true;
                        }
                    }));
                    return;
                }
                connected = true;
                Log.d(TAG, "connected");
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (asking) Log.d(TAG, "the player did not sign in");
        asking = false;
        connecting = false;
        connected = false;
    }

    /** Games.signOut: the player has to sign in again. */
    public void signOut() {
        if (consented == application) consented = null;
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
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(final Context context, final ConnectionCallbacks callbacks,
                final OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * Only logs and drops the options; the real builder registers the API with the client it
         * builds.
         */
        public Builder addApi(final String api, final Object options) {
            Log.d(TAG, "addApi " + api);
            return this;
        }

        /**
         * Only logs; the real builder adds the scope that sign-in asks the player for.
         */
        public Builder addScope(final String scope) {
            Log.d(TAG, "addScope " + scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }
}
