/*
 * Per-run counters that Twins updates: jumps, jumps credited after a psychic turn, jumps since
 * then, and a prime-count effect flag.
 */
package com.obvoto.razorettes.state;

public final class Score {

    public static final float FX_DURATION = 2.5F;

    public int jumps;
    public int turns;
    public int since;
    public boolean effect;
    public float time;

    public void reset() {
        this.jumps = 0;
        this.turns = 0;
        this.since = 0;
        this.effect = false;
        this.time = 0F;
    }

}
