package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

/**
 * Animates the watcher character through timed actions from Durations, carrying overrun time into
 * the next phase. When an action finishes, the next is chosen at random: neutral 70%, idle 7.5%
 * (.3 × .25) and handle 22.5%. Handle turns rotation from its current value toward a random goal.
 */
public final class Watcher {

    public static final String ASSET = "/game/kids/watcher/watcher";

    public float rotation = .75F * (float) Math.PI;

    public float target;

    public float current;

    public String state = "neutral";
    public int phase;
    public float time;

    public void reset() {
        this.rotation = .75F * (float) Math.PI;

        this.current = 0;
        this.target = 0;

        this.state = "neutral";
        this.phase = 0;
        this.time = 0F;
    }

    public void update(final float dT, final Durations durations) {
        float duration = durations.getAction(ASSET, this.state)
                .getDuration(this.phase);
        this.time += dT / duration;
        if ("handle".equals(this.state)) {
            // target holds the offset to the goal, so at time 1 rotation equals the goal; min
            // stops overshoot while the overflow is handled below.
            this.rotation = this.current + this.target * Math.min(this.time, 1F);
        }
        if (this.time > 1F) {
            float r = (this.time - 1F) * duration;
            if (this.phase + 1 < durations.getAction(ASSET, this.state)
                    .getDurations()) {
                ++this.phase;
            } else {
                if (Math.random() > .3F) {
                    this.state = "neutral";
                } else if (Math.random() > .75F) {
                    this.state = "idle";
                } else {
                    this.state = "handle";
                    this.current = this.rotation;
                    // The goal falls in a .6-wide random range; subtracting current turns it into
                    // an offset from the present rotation.
                    this.target = 2.1061945F + .6F * (float) Math.random();
                    this.target -= this.current;
                }
                this.phase = 0;
            }
            this.time = 0F;
            this.update(r, durations);
        }
    }

}
