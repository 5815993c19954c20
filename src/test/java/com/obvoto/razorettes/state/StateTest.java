/*
 * Checks Psychic's attack and the end of a run, using action lengths loaded from the kids and yard
 * assets and stepping at 60 frames a second. swinging forces Twins into swing phase 1 and runs one
 * second, so that later updates follow the play rules. direction finds which way rope one turns by
 * putting both angles at 2 rad and taking a 1 ms step, so every probe also moves the ropes. The
 * attack test records when sound, turn and cooldown begin and compares them with the summed phase
 * lengths. The State tests run whole frames and check that the run ends on a ground hit or a fall.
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

/** Psychic's turn and the end of a run, on the game's own durations. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {

    private static final float DT = 1F / 60;

    private final Durations durations = new Durations();

    @Before
    public void load() {
        Resources res = new Resources(RuntimeEnvironment.getApplication().getAssets());
        Loader loader = res.load("game/kids", "game/yard");
        while (!loader.isFinished()) loader.update();
        assertNull(loader.getError());
        durations.load(res);
    }

    /** Puts the twins past their warm-up in the swing that the rules drive. */
    private void swinging(Twins twins) {
        twins.state = "swing";
        twins.phase = 1;
        // Fresh Score, Drunk and Psychic objects keep this step from touching anything a test
        // holds.
        twins.update(1F, durations, new Score(), new Drunk(), new Psychic(), true);
    }

    /** The way rope one turns now. */
    private float direction(Twins twins) {
        twins.angle1 = twins.angle2 = 2F;
        twins.update(.001F, durations, new Score(), new Drunk(), new Psychic(), true);
        return Math.signum(twins.angle1 - 2F);
    }

    private float attack(int phase) {
        // Length in seconds of the given phase of Psychic's attack.
        return durations.getAction(Psychic.ASSET, "attack").getDuration(phase);
    }

    @Test
    public void anAttackSoundsThenTurnsTheRopesThenCoolsDownInPlay() {
        Psychic psychic = new Psychic();
        Twins twins = new Twins();
        swinging(twins);
        float before = direction(twins);
        // Outside play a press starts no attack.
        psychic.update(DT, durations, twins, false, true);
        assertEquals("neutral", psychic.state);
        float t = 0F, sound = 0F, turn = 0F, cool = 0F;
        do {
            // held into the attack and the cooldown: it starts one attack only
            boolean held = t < .2F || "cooldown".equals(psychic.state) && psychic.time < .5F;
            psychic.update(DT, durations, twins, true, held);
            t += DT;
            if (sound == 0F && psychic.audio) {
                sound = t;
                // While the attack only sounds, the ropes still turn the old way.
                assertEquals(before, direction(twins), 0F);
            }
            if (turn == 0F && psychic.turned) {
                turn = t;
                assertEquals(-before, direction(twins), 0F);
            }
            cool = cool == 0F && "cooldown".equals(psychic.state) ? t : cool;
        } while (!"neutral".equals(psychic.state) && t < 10F);
        // Phase 1 counts for at most .125 s, so the turn comes that long after the sound at most.
        // The cooldown follows after phase 2, and neutral follows after the cooldown's own length.
        float d0 = attack(0), d1 = Math.min(.125F, attack(1)), d2 = attack(2);
        assertEquals(d0, sound, 2 * DT);
        assertEquals(d0 + d1, turn, 2 * DT);
        assertEquals(d0 + d1 + d2, cool, 2 * DT);
        float dc = durations.getAction(Psychic.ASSET, "cooldown").getDuration(0);
        assertEquals(d0 + d1 + d2 + dc, t, 2 * DT);
        assertEquals(-before, direction(twins), 0F);
        // The turn stays pending after neutral, for the next score to use up.
        assertTrue(psychic.turned);
    }

    @Test
    public void aRopePassesUnderAJumpButAHitOnTheGroundEndsTheRun() {
        State state = new State();
        state.restart(0);
        swinging(state.twins);
        state.twins.angle1 = state.twins.angle2 = 2F;
        // A press in play at a safe angle starts a jump, and update returns false while the run
        // goes on.
        assertFalse(state.update(DT, durations, true));
        assertTrue(state.drunk.jump > 0F);
        // Putting rope two just below zero lets it cross while he is airborne, which scores
        // instead of ending the run.
        state.twins.angle2 = -.001F;
        assertFalse(state.update(DT, durations, true));
        assertEquals(1, state.score.jumps);
        // Up to two seconds of frames, until the jump lands.
        for (int i = 0; i < 120 && state.drunk.jump > 0F; ++i) {
            assertFalse(state.update(DT, durations, true));
        }
        state.twins.angle1 = 2F;
        state.twins.angle2 = -.001F;
        // The same crossing with him on the ground ends the run and returns to the menu with the
        // score kept.
        assertTrue(state.update(DT, durations, true));
        assertEquals(State.Phase.MENU, state.phase);
        assertTrue(state.gameover);
        assertEquals(1, state.result.jumps);
        assertFalse(state.help.active);
    }

    @Test
    public void aFallEndsTheRunButTwoJumpsNeedNoHelpNext() {
        State state = new State();
        state.restart(0);
        state.score.jumps = 2;
        state.drunk.state = "lean_forward";
        // At .999 of a forward lean, a single 1/60 s step runs the lean out, so he falls and the
        // run ends.
        state.drunk.time = .999F;
        assertTrue(state.update(DT, durations, false));
        assertEquals(State.Phase.MENU, state.phase);
        assertEquals(2, state.result.jumps);
        assertFalse(state.help.active);
    }

}
