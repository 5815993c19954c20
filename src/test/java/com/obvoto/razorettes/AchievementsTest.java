/*
 * Builds Achievements on a Robolectric activity, fills its private unlocked map with fixed
 * answers, and checks getProgressIndex, which maps a row to a flat index over all rows' tier
 * slots.
 */
package com.obvoto.razorettes;

import static org.junit.Assert.*;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @Test
    public void aRowsIndexFollowsTheEarlierRowsAndStopsAtItsFirstLockedTier() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Achievements achievements = new Achievements(activity);
        // the cache that the games services' answers fill
        Field field = Achievements.class.getDeclaredField("unlocked");
        // Writing the map through reflection puts the answers in place without any games service
        // connection.
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Boolean> unlocked = (Map<String, Boolean>) field.get(achievements);
        for (int id : new int[] { R.string.achievement_beginner, R.string.achievement_intermediate,
                R.string.achievement_sensei, R.string.achievement_360,
                R.string.achievement_better_than_the_rest, R.string.achievement_heaven_7 }) {
            unlocked.put(activity.getString(id), true);
        }
        // With 180 locked, row 2 stops before its first tier even though 360 is unlocked.
        unlocked.put(activity.getString(R.string.achievement_180), false);
        // rows of 4, 4, 2, 2, 3, 1, 2, 2 tiers, each with a slot for none
        assertEquals(2, achievements.getProgressIndex(0));
        assertEquals(10, achievements.getProgressIndex(2));
        assertEquals(27, achievements.getProgressIndex(7));
    }

}
