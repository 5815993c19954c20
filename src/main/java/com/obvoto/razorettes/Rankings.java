/*
 * Submits scores to the high-score leaderboard and opens its view through Google Play games
 * services, posting each call to the activity's UI thread. Both calls do nothing until initialize
 * has supplied a client.
 */
package com.obvoto.razorettes;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Utility class that uses Google Play games services API to show rankings and submit scores.
 */
public final class Rankings {

  private final Activity activity;

  /**
   * Volatile so a client set on one thread is visible to the checks and runnables on others.
   */
  private volatile GoogleApiClient googleApiClient;

  public Rankings(Activity activity) {
    this.activity = activity;
  }

  public void initialize(GoogleApiClient googleApiClient) {
    this.googleApiClient = googleApiClient;
  }

  public void submit(final int score) {
    // Scores of zero or less are never sent.
    if (activity != null && googleApiClient != null && score > 0) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Games.Leaderboards.submitScore(
                  googleApiClient,
                  activity.getString(R.string.leaderboard_highscores),
                  score);
        }
      });
    }
  }

  public void show() {
    if (activity != null && googleApiClient != null) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // Request code 0 is passed to startActivityForResult.
          activity.startActivityForResult(
                  Games.Leaderboards.getLeaderboardIntent(
                          googleApiClient,
                          activity.getString(R.string.leaderboard_highscores)),
                  0);
        }
      });
    }
  }

}
