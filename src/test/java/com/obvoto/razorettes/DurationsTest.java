/*
 * Loads every asset under game, then checks that Durations agrees with each animation: the whole
 * duration equals the animation's, and every track phase spans its slice of the track range in
 * seconds, divided by a per-track speed factor. The factor table and its count check make the test
 * fail when an expected sped-up or slowed-down track goes missing.
 */
package com.obvoto.razorettes;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import net.jalvovel.mosaic.Animation;
import net.jalvovel.res.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DurationsTest {

    @Test
    public void phasesSpanTheirTrackRangesDividedByTheActionsFactor() {
        Resources res = new Resources(RuntimeEnvironment.getApplication().getAssets());
        Loader loader = res.load("game");
        while (!loader.isFinished()) loader.update();
        // A null error means every asset under game loaded.
        assertNull(loader.getError());
        Durations durations = new Durations();
        durations.load(res);

        // Keys are the animation id without .anim, a space, and the track name; any track not
        // listed uses a factor of 1.
        Map<String, Float> factors = new HashMap<String, Float>();
        factors.put("/game/kids/drunk/drunk idle", .75F);
        factors.put("/game/kids/watcher/watcher neutral", .75F);
        factors.put("/game/kids/psychic/psychic neutral", .5F);
        factors.put("/game/kids/psychic/psychic idle", .75F);
        factors.put("/game/kids/psychic/psychic attack", 2F);
        factors.put("/game/kids/psychic/psychic cooldown", .25F);
        factors.put("/game/kids/twins/twin.1 neutral", .5F);
        int scaled = 0;
        for (String id : res.ids()) {
            if (!id.endsWith(".anim")) continue;
            // /game/kids/drunk/drunk.anim becomes /game/kids/drunk/drunk, the name Durations is
            // asked for.
            String name = id.substring(0, id.length() - ".anim".length());
            Animation animation = res.get(id);
            float duration = animation.duration();
            // The whole duration must match exactly, with a zero tolerance.
            assertEquals(duration, durations.getDuration(name), 0F);
            for (int i = 0; i < animation.tracks(); ++i) {
                String track = animation.track(i).name();
                float[] range = animation.track(i).range();
                Float factor = factors.get(name + " " + track);
                float s = factor != null ? factor : 1F;
                scaled += factor != null ? 1 : 0;
                Durations.Action action = durations.getAction(name, track);
                // A range of n points splits the track into n - 1 phases.
                assertEquals(range.length - 1, action.getDurations());
                for (int p = 0; p + 1 < range.length; ++p) {
                    // For range 0, 0.25, 1, duration 2 and factor 0.5, the phases last 0.25 × 2 /
                    // 0.5 = 1 s and 0.75 × 2 / 0.5 = 3 s, and the whole action lasts 4 s.
                    assertEquals(id + " " + track + " " + p, (range[p + 1] - range[p]) * duration / s,
                            action.getDuration(p), 1e-5F);
                }
                assertEquals((range[range.length - 1] - range[0]) * duration / s,
                        action.getDuration(), 1e-5F);
            }
        }
        // Every one of the seven factor keys must have matched a track, so renaming a listed track
        // fails here.
        assertEquals(factors.size(), scaled);
    }

}
