/*
 * Advances the kid's animation state machine once per frame. update turns the held space key into
 * a press on its rising edge, and animate adds the frame time to the current phase, moving through
 * neutral, idle, jump and the two leans by the phase counts Durations gives for ASSET. A lean left
 * alone sets fallen, a press during it runs time backwards to neutral, and a press while standing
 * starts a jump.
 */
package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

public final class Drunk {

    public static final String ASSET = "/game/kids/drunk/drunk";

    /** Height above the ground at the middle of the jump, in world units. */
    private static final float HEIGHT = .75F;

    public String state = "neutral";
    public int phase;
    /**
     * Progress through the current phase as a fraction: 0 at its start and 1 at its end.
     */
    public float time;

    /** Height above the ground, above zero only while jumping. */
    public float jump;

    /** Set by a press while leaning: the lean runs back to its start, where he stands again. */
    public boolean recover;

    /** Indicates that an audio effect accompanies the jump. */
    public boolean audio;

    private boolean fallen;

    /** The previous space value, so a press is its change from released to held. */
    private boolean space;

    public void reset() {
        this.state = "neutral";
        this.phase = 0;
        this.time = 0F;
        this.jump = 0F;
        this.recover = false;
        this.fallen = false;
        this.audio = false;
    }

    /**
     * True once a lean ran to its end without a press, until reset.
     */
    public boolean hasFallenOver() {
        return this.fallen;
    }

    public void update(final float dT, final Durations durations,
            final boolean play, final boolean space) {
        // A press counts only in play, and only on the frame space goes from released to held;
        // space is tracked even outside play.
        boolean press = play && space && !this.space;
        this.space = space;
        this.animate(dT, durations, play, press);
    }

    /**
     * Leftover time at a phase end is carried into the next phase by recursion. A press while
     * standing restarts the call in the jump state; the recursion never sees the press again.
     */
    private void animate(final float dT, final Durations durations,
            final boolean play, final boolean press) {
        // Taken before any state change, so the checks below see the state the call started in.
        boolean lean = "lean_forward".equals(this.state)
                || "lean_backward".equals(this.state);
        if (press && !lean && !"jump".equals(this.state)) {
            this.state = "jump";
            this.phase = 0;
            this.time = 0F;
            this.audio = true;
            this.animate(dT, durations, play, false);
            return;
        }
        if (press && lean) {
            this.recover = true;
        }
        float duration = durations.getAction(ASSET, this.state)
                .getDuration(this.phase);
        if (this.recover) {
            // Runs time backwards at the same rate: with duration 0.5 and dT 0.2, time 0.1 becomes
            // -0.3, and 0.3 × 0.5 = 0.15 is carried into neutral. Only the current phase is run
            // back.
            this.time -= dT / duration;
            if (this.time <= 0F) {
                float r = -this.time * duration;
                this.state = "neutral";
                this.phase = 0;
                this.time = 0F;
                this.recover = false;
                this.animate(r, durations, play, false);
            }
            return;
        }
        // With duration 0.5 and dT 0.6, time 0.8 becomes 2.0, so (2.0 - 1) × 0.5 = 0.5 is carried
        // into the next phase.
        this.time += dT / duration;
        // A parabola over the jump track: 0 at take-off and landing, HEIGHT in the middle.
        float t = Math.min(this.time, 1F);
        // t is the fraction of the current phase, so each phase of the jump track draws a full
        // arc: t 0.5 gives 4 × 0.75 × 0.25 = 0.75.
        this.jump = "jump".equals(this.state) ? 4F * HEIGHT * t * (1F - t) : 0F;
        if (this.time > 1F) {
            float r = (this.time - 1F) * duration;
            if (this.phase + 1 < durations.getAction(ASSET, this.state)
                    .getDurations()) {
                ++this.phase;
            } else if (lean) {
                // The lean ran to its end without a press: he stays fallen at its end.
                this.fallen = true;
                // Time is held at the end so the last pose stays; a later press still sets recover
                // and runs it back.
                this.time = 1F;
                return;
            } else {
                // Outside play idle is picked about one time in ten. In play a standing cycle is
                // followed by a lean one time in three, forward or backward alike.
                if (!play) {
                    this.state = (Math.random() < .1F) ? "idle" : "neutral";
                } else if (!"jump".equals(this.state) && Math.random() < 1F / 3F) {
                    this.state = (Math.random() < .5F) ? "lean_forward" : "lean_backward";
                } else {
                    this.state = "neutral";
                }
                this.phase = 0;
            }
            this.time = 0F;
            this.animate(r, durations, play, false);
        }
    }

}
