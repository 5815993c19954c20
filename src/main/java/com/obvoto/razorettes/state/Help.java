/*
 * Drives a hint overlay shown while help is enabled, at most six jumps are scored, and the drunk
 * leans forward or backward without recovering. The first qualifying frame only sets show; the
 * hand then grows to 1 in .2 s, after which ripple cycles through [0, 1) every two thirds of a
 * second. Any other frame hides the overlay and zeroes both values.
 */
package com.obvoto.razorettes.state;

public final class Help {

    public boolean active;

    public boolean show;

    public float ripple;

    public float hand;

    public void reset(final boolean enabled) {
        this.active = enabled;
        this.ripple = 0;
        this.hand = 0;
        this.show = false;
    }

    public void update(final float dT, final Drunk drunk, final Score score) {
        if (this.active && score.jumps <= 6
                && ("lean_forward".equals(drunk.state)
                        || "lean_backward".equals(drunk.state))
                && !drunk.recover) {
            if (this.show) {
                this.hand = Math.min(this.hand + 5 * dT, 1);
                if (this.hand >= 1) {
                    this.ripple = (this.ripple + 1.5F * dT) % 1F;
                }
            } else {
                this.show = true;
            }
        } else {
            this.show = false;
            this.hand = 0;
            this.ripple = 0;
        }
    }

}
