/*
 * Checks the rules of Twins, Score, Gui, Help and Camera that run on fixed inputs without loaded
 * durations. pass feeds one rope's angle before and after a step, in radians, to
 * Twins.passingScore, which updates the shared Score and Psychic. JUnit builds a new instance for
 * each test, so score, psychic and drunk start fresh each time but carry over between the calls
 * within one test.
 */
package com.obvoto.razorettes.state;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The state rules that need no Durations. */
public class RulesTest {

    private static final float PI = (float) Math.PI;

    private final Score score = new Score();
    private final Psychic psychic = new Psychic();
    private final Drunk drunk = new Drunk();

    private void pass(float from, float to) {
        Twins.passingScore(from, to, score, psychic);
    }

    @Test
    public void ropesCollideOnlyCrossingZeroWithinAQuarterTurn() {
        // A collision needs the angle to cross or reach zero, and never counts a wrap through ±π
        // or a step ending past π/2.
        assertTrue(Twins.testCollision(-.1F, .1F));
        assertTrue(Twins.testCollision(.1F, -.1F));
        assertTrue(Twins.testCollision(.2F, 0F));
        assertFalse(Twins.testCollision(.1F, .2F));
        assertFalse(Twins.testCollision(-.2F, -.1F));
        assertFalse(Twins.testCollision(3.1F, -3.1F));
        assertFalse(Twins.testCollision(-.1F, 1.6F));
    }

    @Test
    public void aRopeScoresLeavingTheBandOutwardButNotThroughAWrap() {
        // Scoring needs a rope to leave the band around zero outward. The results below put the
        // band's edge between .01 and .1 rad: moving inward, staying outside, staying inside, or
        // wrapping never scores.
        pass(0F, -.1F);
        pass(-.1F, .1F);
        assertEquals(2, score.jumps);
        pass(.1F, 0F);
        pass(.1F, .2F);
        pass(0F, .01F);
        pass(3.1F, -3.1F);
        assertEquals(2, score.jumps);
        // since counts the scores made after the last turn, two here.
        assertEquals(2, score.since);
    }

    @Test
    public void primeScoresFlashAndATurnIsCreditedToTheNextScore() {
        // The first pass makes jumps 1, so the loop tags jump counts 2 to 9, and only the primes
        // 2, 3, 5 and 7 set effect.
        pass(0F, .1F);
        String flashes = "";
        for (int jumps = 2; jumps < 10; ++jumps) {
            score.effect = false;
            pass(0F, .1F);
            flashes += score.effect ? jumps : "";
        }
        assertEquals("2357", flashes);
        // A pending turn is used up by the next score, which counts it and restarts since at 0.
        // The score after that adds no turn.
        psychic.turned = true;
        pass(0F, .1F);
        assertFalse(psychic.turned);
        assertEquals(1, score.turns);
        assertEquals(0, score.since);
        pass(0F, .1F);
        assertEquals(1, score.turns);
        assertEquals(1, score.since);
    }

    @Test
    public void guiRunsItsPhasesRaisesTheTopScoreInFourAndHoldsThere() {
        Gui gui = new Gui();
        gui.topScore = 5;
        // Below, the top score of 5 must stay 5 until phase FOUR begins and then become 7.
        gui.reset(7);
        float[] ends = new float[Gui.Phase.COUNT];
        float t = 0F;
        for (Gui.Phase last = gui.phase; t < 5F; last = gui.phase) {
            gui.update(.01F);
            t += .01F;
            if (gui.phase != last) {
                // Each slot holds the time its phase ended, so the phases last 1, .5 and 1 s, and
                // FOUR never ends.
                ends[last.ordinal()] = t;
                assertEquals(gui.phase == Gui.Phase.FOUR ? 7 : 5, gui.topScore);
            }
        }
        // The .015 tolerance covers one .01 frame of overshoot plus summed float error.
        assertArrayEquals(new float[] { 1F, 1.5F, 2.5F, 0F }, ends, .015F);
        assertEquals(Gui.Phase.FOUR, gui.phase);
        assertEquals(1F, gui.progress, 0F);
        // Resetting to a lower 3 leaves the top score at 7, as the end of this test shows.
        gui.reset(3);
        gui.update(1.2F);
        // the leftover .2 s goes on into TWO, .4 of its .5 s
        assertEquals(Gui.Phase.TWO, gui.phase);
        assertEquals(.4F, gui.progress, 1e-5F);
        // One long update runs through all remaining phases and stops in FOUR.
        gui.update(5F);
        assertEquals(7, gui.topScore);
        assertEquals(Gui.Phase.FOUR, gui.phase);
    }

    @Test
    public void helpShowsThenFillsTheHandThenRipplesUntilHeRecovers() {
        Help help = new Help();
        help.reset(true);
        drunk.state = "lean_forward";
        // On a lean, the first update only shows the help, with the hand still at 0.
        help.update(.1F, drunk, score);
        assertTrue(help.show);
        assertEquals(0F, help.hand, 0F);
        help.update(.1F, drunk, score);
        assertEquals(.5F, help.hand, 1e-6F);
        assertEquals(0F, help.ripple, 0F);
        help.update(.1F, drunk, score);
        assertEquals(1F, help.hand, 0F);
        // The ripple values fit one that advances 1.5 per second and wraps at 1: .15 now, then .15
        // + .9 = 1.05, which reads as .05.
        assertEquals(.15F, help.ripple, 1e-6F);
        help.update(.6F, drunk, score);
        assertEquals(.05F, help.ripple, 1e-5F);
        // Recovery hides the help and zeroes hand and ripple within a single update.
        drunk.recover = true;
        help.update(.1F, drunk, score);
        assertFalse(help.show);
        assertEquals(0F, help.hand + help.ripple, 0F);
    }

    @Test
    public void helpNeedsItsRunALeanAndAtMostSixJumps() {
        Help help = new Help();
        help.reset(true);
        drunk.state = "lean_backward";
        // Help shows with up to six jumps, hides at seven, hides outside a lean, and never shows
        // after reset(false).
        score.jumps = 6;
        help.update(.1F, drunk, score);
        assertTrue(help.show);
        score.jumps = 7;
        help.update(.1F, drunk, score);
        assertFalse(help.show);
        score.jumps = 0;
        drunk.state = "jump";
        help.update(.1F, drunk, score);
        assertFalse(help.show);
        drunk.state = "lean_backward";
        help.reset(false);
        help.update(.1F, drunk, score);
        assertFalse(help.show);
    }

    @Test
    public void thePsychicWindowOpensOnceATurnOfTheCameraInPlay() {
        Camera camera = new Camera();
        // Outside play the window stays open for a full 60 s.
        for (int i = 0; i < 600; ++i) {
            camera.update(.1F, drunk, false);
            assertTrue(camera.psychic);
        }
        // azimuth + π/2 starts at -0.126π, turns at 0.1 a second and must lie in [-0.25π, -0.1π]
        float start = (float) Math.atan2(-6., -2.5) + PI / 2;
        // Seconds until the angle reaches -0.1π at 0.1 rad/s, about 0.8 s from the start of
        // -0.126π.
        float close = (-.1F * PI - start) / .1F;
        List<Float> changes = new ArrayList<Float>();
        boolean open = true;
        // A full turn takes 2π / 0.1 ≈ 62.8 s, so 70 s sees the window close, reopen 1.85π later
        // at -0.25π + 2π, and close again one turn after the first close.
        for (int i = 1; i <= 70 * 60; ++i) {
            camera.update(1F / 60, drunk, true);
            if (camera.psychic != open) {
                open = camera.psychic;
                changes.add(i / 60F);
            }
        }
        assertEquals(3, changes.size());
        assertEquals(close, changes.get(0), .05F);
        assertEquals(close + 1.85F * PI / .1F, changes.get(1), .05F);
        assertEquals(close + 2F * PI / .1F, changes.get(2), .05F);
        // After reset, even a zero-length update in play finds the window open.
        camera.reset();
        camera.update(0F, drunk, true);
        assertTrue(camera.psychic);
    }

}
