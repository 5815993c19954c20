/*
 * Plain stand-in for Google Play games services, which can't be had here: the results of the
 * stand-in achievement calls in Games.Achievements.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Status;

public final class Achievements {
    /**
     * In the library this is an interface that also offers getStatus; this stub class holds only
     * the buffer.
     */
    public static final class LoadAchievementsResult {
        private final AchievementBuffer achievements;

        public LoadAchievementsResult(final AchievementBuffer achievements) {
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }

    public static final class UpdateAchievementResult {
        private final String achievementId;
        private final Status status;

        public UpdateAchievementResult(final String achievementId, final Status status) {
            this.achievementId = achievementId;
            this.status = status;
        }

        public String getAchievementId() {
            return achievementId;
        }

        public Status getStatus() {
            return status;
        }
    }
}
