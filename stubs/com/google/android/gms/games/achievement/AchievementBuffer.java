/*
 * Plain stand-in for Google Play games services, which can't be had here: the achievements that a
 * stand-in load gives.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(final List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(final int i) {
        return achievements.get(i);
    }

    /** Frees the buffer's data: it holds nothing after this. */
    public void release() {
        // Clears the very list passed to the constructor, so the caller's list empties too,
        // whereas the library's buffer closes its backing data instead.
        achievements.clear();
    }
}
