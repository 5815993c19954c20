/*
 * Runs the psychic character's action state machine, whose phase lengths come from Durations for
 * ASSET. A requested activation during play starts "attack" only from "neutral"; finishing attack
 * phase 0 raises audio, and finishing phase 1 reverses the twins' swing and marks turned, which
 * Twins clears when crediting the next jump. After its last phase, attack goes to cooldown and
 * other states go to neutral during play, while outside play each finished state picks idle one
 * time in ten.
 */
package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

public final class Psychic {

    public static final String ASSET = "/game/kids/psychic/psychic";
    public static final String ASSET_FX = "/game/fx/psychic/psychic";
    public static final float FX_DURATION = 2F;
    /**
     * State only passes activate once more than this many jumps have been scored since the last
     * turn.
     */
    public static final int WAIT = 3;

    public String state = "neutral";
    public int phase;
    public float time;

    /** Set when the twins have been turned, until the next jump is scored. */
    public boolean turned;

    /** Indicates that an audio effect accompanies the turn. */
    public boolean audio;

    public void reset() {
        this.turned = false;
        this.state = "neutral";
        this.phase = 0;
        this.time = 0F;
    }

    public void update(final float dT, final Durations durations,
            final Twins twins, final boolean play, final boolean activate) {
        if (play && activate && "neutral".equals(this.state)) {
            this.state = "attack";
            this.phase = 0;
            this.time = 0F;
            // Reruns with the same dT so the new attack state consumes this frame's time.
            this.update(dT, durations, twins, play, activate);
        } else {
            float duration = durations.getAction(ASSET, this.state)
                    .getDuration(this.phase);
            if ("attack".equals(this.state) && this.phase == 1) {
                // keep the turning phase at most .125 long
                duration = Math.min(.125F, duration);
            }
            this.time += dT / duration;
            if (this.time > 1F) {
                // Seconds past the end of the phase, replayed in the next phase by the recursive
                // call so long frames lose no time; e.g. time 1.2 on a .5 s phase carries .1 s.
                float r = (this.time - 1F) * duration;
                if (this.phase + 1 < durations.getAction(ASSET, this.state)
                        .getDurations()) {
                    if ("attack".equals(this.state) && this.phase == 0) {
                        this.audio = true;
                    }
                    if ("attack".equals(this.state) && this.phase == 1) {
                        twins.invert();
                        this.turned = true;
                    }
                    ++this.phase;
                } else {
                    if (play) {
                        if ("attack".equals(this.state)) {
                            this.state = "cooldown";
                        } else {
                            this.state = "neutral";
                        }
                    } else {
                        this.state = (Math.random() < .1F) ? "idle" : "neutral";
                    }
                    this.phase = 0;
                }
                this.time = 0F;
                this.update(r, durations, twins, play, activate);
            }
        }
    }

}
