/*
 * Advances the yard's cloud offset and loops its animation clock.
 */
package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

public final class Yard {

    public static final String ASSET = "/game/yard/yard";

    /**
     * Cloud offset that cycles once every 100 seconds, rising .01 per second.
     */
    public float clouds;

    public float time;

    public void reset() {
    }

    /**
     * Updates the simulation state with respect to the yard animation.
     */
    public void update(final float dT, final Durations durations) {
        // keep the cloud offset within [0, 1)
        this.clouds = (this.clouds + .01F * dT) % 1F;
        this.animate(dT, durations);
    }

    private void animate(final float dT,
            final Durations durations) {
        float duration = durations.getDuration(ASSET);
        this.time += dT / duration;
        if (this.time < 1F) {
            return;
        }
        // Overrun seconds are replayed: with a 4 s duration, time .9 and dT 1 give time 1.15, r .6
        // s and then time .15.
        float r = (this.time - 1F) * duration;
        this.time = 0F;
        this.animate(r, durations);
    }

}
