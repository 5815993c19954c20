/*
 * Checks the Drunk state machine against action lengths loaded from the game's assets, under
 * Robolectric. Each test drives update through step in fixed frames, with play and space flags,
 * and reads the state, time, jump, audio, recover and fall fields directly. load must finish
 * before any call to duration, and lean steps in play until a lean begins. The tests cover
 * standing and idling outside play, jumping on a press, and recovering from a lean or falling.
 */
package com.obvoto.razorettes.state;

import static org.junit.Assert.*;

import com.obvoto.razorettes.Durations;
import com.obvoto.razorettes.Resources;

import net.jalvovel.res.Loader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrunkTest {

    /**
     * Frame length in seconds; most timing checks below allow two frames of error.
     */
    private static final float DT = .01F;

    private final Durations durations = new Durations();
    private final Drunk drunk = new Drunk();

    @Before
    public void load() {
        Resources res = new Resources(RuntimeEnvironment.getApplication().getAssets());
        // The loader is polled until it is done, and durations are read only after a load that
        // ended with no error.
        Loader loader = res.load("game/kids/drunk");
        while (!loader.isFinished()) loader.update();
        assertNull(loader.getError());
        durations.load(res);
    }

    private float duration(String state) {
        // Length in seconds of phase 0 of the named action of Drunk.ASSET.
        return durations.getAction(Drunk.ASSET, state).getDuration(0);
    }

    private void step(float dT, boolean play, boolean space) {
        drunk.update(dT, durations, play, space);
    }

    private boolean leaning() {
        return drunk.state.startsWith("lean_");
    }

    /** Steps in play until a lean starts, within 100 standing cycles. */
    private void lean() {
        // The cap is 100 neutral cycles counted in frames, so a neutral lasting 2 s allows 20000
        // steps.
        for (int i = 0; i < 100 * duration("neutral") / DT && !leaning(); ++i) {
            step(DT, true, false);
        }
        assertTrue(leaning());
    }

    @Test
    public void outsidePlayHeStandsAndIdlesOneCycleInTen() {
        int cycles = 0, idles = 0;
        float last = 0F;
        for (int i = 0; i < 100000; ++i) {
            // Space toggles every frame, yet outside play a press must never start a jump or a
            // sound.
            step(DT, false, i % 2 == 0);
            assertTrue(drunk.state, "neutral".equals(drunk.state) || "idle".equals(drunk.state));
            assertFalse(drunk.jump != 0F || drunk.audio || drunk.hasFallenOver());
            // A drop in time means a new cycle began, and the state it began in is counted.
            if (drunk.time < last) {
                ++cycles;
                idles += "idle".equals(drunk.state) ? 1 : 0;
            }
            last = drunk.time;
        }
        // The idle share must fall strictly between a twentieth and a fifth, so 1000 cycles need
        // 51 to 199 idles.
        assertTrue(cycles + " " + idles, idles > cycles / 20 && idles < cycles / 5);
    }

    @Test
    public void aPressWhileStandingJumps() {
        step(DT, true, true);
        assertEquals("jump", drunk.state);
        assertTrue(drunk.audio);
        float top = 0F, at = 0F;
        for (int i = 0; "jump".equals(drunk.state); ++i) {
            assertTrue(drunk.jump > 0F);
            // The first step already ran before the loop, so frame i ends at (i + 1) * DT.
            at = drunk.jump > top ? (i + 1) * DT : at;
            top = Math.max(top, drunk.jump);
            float time = drunk.time;
            // held, and released once for a press in the air: neither starts a new jump
            step(DT, true, i != 10);
            // Time only moves forward within one jump, so neither the held key nor the re-press at
            // frame 10 restarts it.
            assertTrue(drunk.time > time || !"jump".equals(drunk.state));
        }
        // The jump peaks halfway through the jump action.
        assertEquals(duration("jump") / 2, at, 2 * DT);
        assertEquals(0F, drunk.jump, 0F);
        // The key is still held on landing, so this press gives neutral, not a new jump.
        step(DT, true, true);
        assertEquals("neutral", drunk.state);
        // Audio is cleared so that the next check proves the fresh press set it again.
        drunk.audio = false;
        step(DT, true, false);
        step(DT, true, true);
        assertTrue("jump".equals(drunk.state) && drunk.audio);
    }

    @Test
    public void aPressRecoversALeanElseHeFalls() {
        lean();
        // time is a fraction of d, so back starts at minus the seconds already leaned, and after d
        // / 2 more it must total the whole lean.
        float d = duration(drunk.state), back = -drunk.time * d;
        step(d / 2, true, false);
        for (; leaning(); back += DT) {
            float time = drunk.time;
            step(DT, true, true);
            // Each pressed frame either rewinds the lean's time with recover set or has left the
            // lean.
            assertTrue(drunk.recover && drunk.time < time || !leaning());
        }
        // A lean rewinds at the rate it ran, so backing out takes as long as the lean had lasted.
        assertEquals(d / 2, back, 2 * DT);
        assertEquals("neutral", drunk.state);
        assertFalse(drunk.recover || drunk.hasFallenOver());

        lean();
        d = duration(drunk.state);
        float elapsed = drunk.time * d;
        // The d + 1 s cap ends the loop even if no fall happens.
        for (; !drunk.hasFallenOver() && elapsed < d + 1F; elapsed += DT) {
            step(DT, true, false);
        }
        assertEquals(d, elapsed, 2 * DT);
        // With no press, a fall stays in place.
        step(DT, true, false);
        assertTrue(drunk.hasFallenOver());

        // After reset the fall is cleared, and the first press starts a jump.
        drunk.reset();
        step(DT, true, true);
        assertTrue(!drunk.hasFallenOver() && drunk.jump > 0F);
    }

}
