/*
 * Simulates and animates the two jump-rope twins as angles in [-π, π] that swing in opposite
 * directions at fixed speeds. update runs the physics only during phase 1 of "swing" in play. It
 * blends in random start offsets, scales speed by the psychic's attack progress, reports a
 * collision when a twin crosses zero while drunk.jump is not positive, and otherwise scores jumps.
 * animate then either derives animation times from the angles or advances timed phases from
 * Durations until the swing begins.
 */
package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

public final class Twins {

    public static final String ASSET = "/game/kids/twins/twins";
    public static final String ASSET_ONE = "/game/kids/twins/twin.1";
    public static final String ASSET_TWO = "/game/kids/twins/twin.2";

    private static final float TWO_PI = 2F * (float) Math.PI;

    /**
     * Wraps r into [-π, π] by whole turns, e.g. 4 becomes 4 − 2π ≈ −2.28.
     */
    public static float clamp(float r) {
        while (r > Math.PI) {
            r -= TWO_PI;
        }
        while (r < -Math.PI) {
            r += TWO_PI;
        }
        return r;
    }

    private static final float THRESHOLD = .005F * (float) Math.PI;
    private static final float ZERO_CROSSING = .9245283F;

    private static final float START_ANGLE = clamp(5.808983F);
    /**
     * Radians per second: twin one turns negative at about 1.11 and twin two positive at about
     * 1.33, so the two meet and part.
     */
    private static final float VELOCITY_ONE = -1F / .9F;

    private static final float VELOCITY_TWO = 1F / .75F;

    public String state = "neutral";
    public int phase;
    public float time;
    public float time1;
    public float time2;

    /** Progress of the blend from the start angles to the targets. */
    private float warmup;

    public float angle1;
    public float angle2;

    /** Random angles the twins start swinging from after a reset. */
    private float target1;
    private float target2;

    /**
     * Indicates the psychic could be called by the player.
     */
    public boolean psychic;

    public Twins() {
        this.reset();
    }

    /** Direction of the swing, flipped by the psychic. */
    private float invert = 1F;

    public void invert() {
        this.invert *= -1F;
    }

    public void reset() {
        this.invert = 1F;

        this.warmup = 0;
        // Each target sits up to .15π short of the start angle, with twin two mirrored, so runs
        // open slightly differently.
        this.target1 = START_ANGLE
                - (float) (Math.random() * Math.PI) * 0.15F;
        this.target2 = -(START_ANGLE
                - (float) (Math.random() * Math.PI) * 0.15F);
        this.angle1 = START_ANGLE;
        this.angle2 = -START_ANGLE;

        this.state = "neutral";
        this.phase = 0;
        this.time = 0F;
        this.time2 = 0F;
        this.time1 = 0F;
    }

    public boolean update(final float dT, final Durations durations,
            final Score score, final Drunk drunk, final Psychic psychic,
            final boolean controls) {
        boolean collision = false;
        // Cleared every frame and set only by simulate, so it holds just for frames where both
        // twins approach zero.
        this.psychic = false;
        if (controls && "swing".equals(this.state) && this.phase == 1) {
            collision = this.simulate(dT, score, drunk, psychic);
        }

        this.animate(dT, durations, controls);

        return collision;
    }

    private boolean simulate(final float dT, final Score score,
            final Drunk drunk, final Psychic psychic) {
        if (this.warmup < 1F) {
            // enable some warmup just to avoid overly
            // predictable values
            float duration = Math.max(.1F,
                    Math.min(Math.abs((this.target1 - START_ANGLE)
                            / VELOCITY_ONE),
                            Math.abs((this.target2 + START_ANGLE)
                                    / VELOCITY_TWO)));
            this.warmup = Math.min(this.warmup + dT / duration, 1F);
            this.angle1 = clamp(
                    this.warmup * this.target1 + (1F - this.warmup) * START_ANGLE);
            this.angle2 = clamp(
                    this.warmup * this.target2 - (1F - this.warmup) * START_ANGLE);
        }
        // Speed factor: 1 except during a psychic attack, where it falls from 1 to 0 over phase 0,
        // stays 0 in phase 1 and rises back over phase 2.
        float l = 1F;
        if ("attack".equals(psychic.state)) {
            if (psychic.phase == 0) {
                // linearly decrease speed while winding up
                l = 1F - psychic.time;
            } else if (psychic.phase == 2) {
                // linearly increase speed while lowering back
                l = psychic.time;
            } else {
                l = 0F;
            }
        }
        float angle1 = Twins.clamp(this.angle1
                + dT * l * this.invert * VELOCITY_ONE);
        float angle2 = Twins.clamp(
                this.angle2 + dT * l * this.invert * VELOCITY_TWO);
        // On collision the angles are left unadvanced, so the frame ends at the pose before the
        // crossing.
        if (drunk.jump <= 0
                && (Twins.testCollision(this.angle1, angle1)
                        || Twins.testCollision(this.angle2, angle2))) {
            // collision
            return true;
        } else {
            Twins.passingScore(this.angle1, angle1, score, psychic);
            Twins.passingScore(this.angle2, angle2, score, psychic);
            // True when both twins move toward zero yet are still at least .3π away, the window in
            // which the psychic can be called.
            this.psychic = Math.abs(angle1) - Math.abs(this.angle1) < 0
                    && Math.abs(angle1) >= .3 * Math.PI
                    && Math.abs(angle2) - Math.abs(this.angle2) < 0
                    && Math.abs(angle2) >= .3 * Math.PI;
            this.angle1 = angle1;
            this.angle2 = angle2;
        }
        return false;
    }

    /**
     * A collision needs both angles within [-π/2, π/2] and a sign change between them; -0.01 to
     * 0.02 collides, while 3.1 to -3.1 wraps at ±π and does not.
     */
    static boolean testCollision(final float angle1, final float angle2) {
        return !(Math.abs(angle1) > .5 * Math.PI
                || Math.abs(angle2) > .5 * Math.PI)
                && ((angle1 <= 0 && 0 <= angle2)
                        || (angle2 <= 0 && 0 <= angle1));
    }

    static void passingScore(final float angle1a, final float angle2a,
            final Score score, final Psychic psychic) {
        // A jump counts when a twin moves outward past +THRESHOLD or −THRESHOLD; steps differing
        // by more than π are wrap-arounds at ±π and are ignored. Each twin is checked, so one
        // frame can score twice. A pending psychic turn moves the credit to turns and restarts
        // since.
        if (Math.abs(angle1a - angle2a) > Math.PI
                || !((angle1a <= THRESHOLD && angle2a > THRESHOLD)
                        || (angle1a >= -THRESHOLD && angle2a < -THRESHOLD))) {
            return;
        }
        ++score.jumps;
        ++score.since;
        score.effect |= isPrime(score.jumps);
        if (psychic.turned) {
            ++score.turns;
            score.since = 0;
            psychic.turned = false;
        }
    }

    private void animate(final float dT, final Durations durations,
            final boolean controls) {
        if ("swing".equals(this.state)) {
            // Angles are mapped into [0, 2π] and then into a fraction of a turn; twin one's time
            // is mirrored because it swings the other way. At angle 0 both times equal
            // ZERO_CROSSING.
            float animationTime1 = clamp2(this.angle1) / TWO_PI;
            float animationTime2 = clamp2(this.angle2) / TWO_PI;
            this.time1 = (1F - animationTime1 + ZERO_CROSSING) % 1F;
            this.time2 = (ZERO_CROSSING + animationTime2) % 1F;
            if (this.phase == 1) {
                // the swing is driven by the simulation
                return;
            }
        }
        float duration = durations.getAction(ASSET_ONE, this.state)
                .getDuration(this.phase);
        this.time += dT / duration;
        if (this.time > 1F) {
            // Leftover seconds carry into the next phase via the recursive call.
            float r = (this.time - 1F) * duration;
            if (this.phase + 1 < durations.getAction(ASSET_ONE, this.state)
                    .getDurations()) {
                ++this.phase;
            } else {
                // Outside play, finished actions loop back to neutral. In play they start swing,
                // and once swing reaches phase 1 the early return above stops timed advancing.
                this.state = controls ? "swing" : "neutral";
                this.phase = 0;
            }
            this.time = 0F;
            this.animate(r, durations, controls);
        }
    }

    private static float clamp2(float r) {
        while (r > TWO_PI) {
            r -= TWO_PI;
        }
        while (r < 0F) {
            r += TWO_PI;
        }
        return r;
    }

    /**
     * Trial division; returns true for 1 and for primes, and false for 0, negatives and
     * composites, e.g. 9 fails at 3.
     */
    private static boolean isPrime(final int number) {
        boolean valid = true;

        for (int i = 2; i < number; ++i) {
            if (number % i == 0) {
                valid = false;
                break;
            }
        }

        valid &= number >= 1;

        return valid;
    }

}
