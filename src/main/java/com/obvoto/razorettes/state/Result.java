/*
 * Keeps the jump and turn counts of the run that just ended.
 */
package com.obvoto.razorettes.state;

public final class Result {

    public int jumps;
    public int turns;

    public void reset(final int jumps, final int turns) {
        this.jumps = jumps;
        this.turns = turns;
    }

}
