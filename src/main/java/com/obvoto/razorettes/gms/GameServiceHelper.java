/*
 * Manages a Games-API GoogleApiClient across an Activity's lifecycle and reports sign-in outcomes
 * to a Listener. onCreate must run first, since it builds the client that the other methods use;
 * onStart rebinds the activity and onStop disconnects and drops it. signIn connects, and a
 * connection failure opens the resolution UI only when the attempt was forced and not cancelled.
 * The UI's outcome returns through onActivityResult, which retries, reports failure or records a
 * cancellation. isInResolution survives activity recreation through the saved-instance bundle.
 */
package com.obvoto.razorettes.gms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameServiceHelper {
    private static final String KEY_IN_RESOLUTION = "is_in_resolution";
    /**
     * Request code attached to the resolution UI so onActivityResult can recognise its reply.
     */
    private static final int REQUEST_CODE_RESOLUTION = 9001;

    private final Listener listener;
    private final Handler handler;
    private GoogleApiClient googleApiClient;
    private Activity activity;
    /**
     * Set while the resolution UI is showing; saved and restored with the activity state.
     */
    private boolean isInResolution;
    /**
     * Set by a cancelled resolution and cleared by signIn; while set, failures do not reopen the
     * resolution UI.
     */
    private boolean signInCancelled;
    /**
     * Copied from signIn's force flag; only a forced attempt may start resolution.
     */
    private boolean tryToResolve;

    public GameServiceHelper(final Listener listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the helper must be
        // built on a thread that has one.
        this.handler = new Handler();
    }

    public GoogleApiClient getGoogleApiClient() {
        return this.googleApiClient;
    }

    public void onCreate(final Activity activity, final Bundle savedInstanceState) {
        this.activity = activity;
        if (savedInstanceState != null) {
            this.isInResolution = savedInstanceState.getBoolean(KEY_IN_RESOLUTION, false);
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.activity,
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(final Bundle bundle) {
                        listener.onSignInSuccess();
                    }

                    @Override
                    public void onConnectionSuspended(final int cause) {
                        // Reconnects unforced, so if this attempt fails the resolution UI is not
                        // shown.
                        signIn();
                    }
                },
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(final ConnectionResult connectionResult) {
                        // After onStop the activity is null and failures are ignored, because
                        // resolution needs an activity to start from.
                        if(GameServiceHelper.this.activity == null) return;
                        if (!signInCancelled && tryToResolve) {
                            if (connectionResult.hasResolution()) {
                                try {
                                    isInResolution = true;
                                    connectionResult.startResolutionForResult(GameServiceHelper.this.activity, REQUEST_CODE_RESOLUTION);
                                } catch (final IntentSender.SendIntentException e) {
                                    // signIn() clears tryToResolve, so if this retry also fails no
                                    // second resolution is attempted.
                                    signIn();
                                }
                            }
                        }
                    }
                }
        );
        final Games.GamesOptions gameOptions = Games.GamesOptions.builder().build();
        builder.addApi(Games.API, gameOptions);
        builder.addScope(Games.SCOPE_GAMES);
        this.googleApiClient = builder.build();
    }

    public void onStart(final Activity activity) {
        // onCreate must have built the client first; otherwise this throws.
        if(this.googleApiClient == null) throw new IllegalStateException();
        this.activity = activity;
    }

    public void onStop() {
        // Disconnects only a connected client, then clears the activity so onConnectionFailed
        // ignores failures until onStart sets it again.
        if(this.googleApiClient.isConnected()) this.googleApiClient.disconnect();
        this.isInResolution = false;
        this.activity = null;
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_IN_RESOLUTION, isInResolution);
    }

    public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            this.isInResolution = false;
            // A cancel disconnects, reports failure, then cancellation. signInCancelled stays set
            // until the next signIn clears it.
            if (responseCode == Activity.RESULT_CANCELED) {
                this.googleApiClient.disconnect();
                this.listener.onSignInFailure();
                this.signInCancelled = true;
                listener.onSignInCancelled();
            }
            else if (responseCode == Activity.RESULT_OK || responseCode == 10001) {
                // RESULT_OK and 10001 both lead to a fresh, unforced connect; every other code
                // reports failure.
                signIn();
            }
            else if (responseCode == 10002) {
                this.listener.onSignInFailure();
            } else if (responseCode == 4) {
                this.listener.onSignInFailure();
            } else {
                this.listener.onSignInFailure();
            }
        }
    }

    public void signOut() {
        // Does nothing unless the client is connected.
        if(this.googleApiClient.isConnected()) {
            Games.signOut(this.googleApiClient);
            this.googleApiClient.disconnect();
        }
    }

    public void signIn() {
        signIn(false);
    }

    public void signIn(final boolean force) {
        // All three flags are reset before connecting, which lifts any earlier cancellation.
        this.tryToResolve = force;
        this.isInResolution = false;
        this.signInCancelled = false;
        // When already connected, success is reported at once. While a connect is in progress
        // nothing new is started and the pending callbacks report the outcome; otherwise a connect
        // begins.
        if (this.googleApiClient.isConnected()) this.listener.onSignInSuccess();
        else if (!this.googleApiClient.isConnecting()) this.googleApiClient.connect();
    }

    /**
     * Receives outcomes: success from onConnected or from signIn on a connected client, failure
     * and cancellation from the resolution reply.
     */
    public interface Listener {
        void onSignInSuccess();
        void onSignInFailure();
        void onSignInCancelled();
    }
}
