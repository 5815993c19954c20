/*
 * Plain stand-in for Google Play games services, which can't be had here: the status code that
 * the game reads. The stand-in never answers with it, since its increments never unlock.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    /**
     * The real code is 3003, not 1.
     */
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 1;
}
