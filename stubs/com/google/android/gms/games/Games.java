/*
 * Plain stand-in for Google Play games services, which can't be had here. It keeps the local
 * player's data in memory, per process: the best score per leaderboard, the unlocked achievements
 * and the steps of incremental ones (it knows no step goals, so an increment never unlocks).
 * Every call succeeds at once; the intents name what they would show.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class Games {
    private static final String TAG = "GmsStandIn";

    /**
     * Strings here, where the real constants are an Api and a Scope object.
     */
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";

    public static void signOut(final GoogleApiClient client) {
        Log.d(TAG, "signOut");
        client.signOut();
    }

    public static final class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static final class Leaderboards {
        private static final LinkedHashMap<String, Long> best = new LinkedHashMap<String, Long>();

        public static void submitScore(final GoogleApiClient client, final String leaderboardId, final long score) {
            final Long kept = best.get(leaderboardId);
            // Keeps the higher score whatever the leaderboard's order; real leaderboards can rank
            // lower scores first.
            if (kept == null || score > kept) best.put(leaderboardId, score);
            Log.d(TAG, "submitScore " + leaderboardId + " " + score + ", best " + best.get(leaderboardId));
        }

        public static Intent getLeaderboardIntent(final GoogleApiClient client, final String leaderboardId) {
            Log.d(TAG, "getLeaderboardIntent " + leaderboardId + ", best " + best.get(leaderboardId));
            return new Intent("stand-in.SHOW_LEADERBOARD")
                    .putExtra("leaderboard", leaderboardId);
        }
    }

    public static final class Achievements {
        private static final LinkedHashSet<String> unlocked = new LinkedHashSet<String>();
        private static final LinkedHashMap<String, Integer> steps = new LinkedHashMap<String, Integer>();

        /**
         * Lists only ids that were unlocked or incremented and ignores forceReload; the real call
         * returns every achievement the game defines.
         */
        public static PendingResult<LoadAchievementsResult> load(final GoogleApiClient client, final boolean forceReload) {
            final List<Achievement> list = new ArrayList<Achievement>();
            for (final String id : unlocked) list.add(new Achievement(id, true));
            for (final String id : steps.keySet()) {
                if (!unlocked.contains(id)) list.add(new Achievement(id, false));
            }
            Log.d(TAG, "load: unlocked " + unlocked + ", steps " + steps);
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
        }

        public static PendingResult<UpdateAchievementResult> unlockImmediate(final GoogleApiClient client, final String id) {
            unlocked.add(id);
            Log.d(TAG, "unlockImmediate " + id);
            return updated(id);
        }

        public static PendingResult<UpdateAchievementResult> incrementImmediate(final GoogleApiClient client, final String id, final int numSteps) {
            final Integer kept = steps.get(id);
            steps.put(id, (kept == null ? 0 : kept) + numSteps);
            Log.d(TAG, "incrementImmediate " + id + " by " + numSteps + ", steps " + steps.get(id));
            return updated(id);
        }

        public static Intent getAchievementsIntent(final GoogleApiClient client) {
            Log.d(TAG, "getAchievementsIntent");
            return new Intent("stand-in.SHOW_ACHIEVEMENTS");
        }

        /** Plain success, status code 0. */
        private static PendingResult<UpdateAchievementResult> updated(final String id) {
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(id, new Status(0)));
        }
    }
}
