/*
 * Plain stand-in for Google Play games services, which can't be had here: one achievement that
 * the stand-in keeps for the local player, unlocked or not.
 */
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;

    private final String achievementId;
    private final boolean unlocked;

    public Achievement(final String achievementId, final boolean unlocked) {
        this.achievementId = achievementId;
        this.unlocked = unlocked;
    }

    public String getAchievementId() {
        return achievementId;
    }

    /** A locked one is revealed, 1. */
    public int getState() {
        // Never gives 2, the real hidden state.
        return unlocked ? STATE_UNLOCKED : 1;
    }
}
