/*
 * Tracks score display values and a four-phase timed sequence: reset restarts it at ONE, and
 * update walks through ONE to FOUR, stopping at FOUR with progress 1. Entering FOUR raises
 * topScore to the current score when that is higher.
 */
package com.obvoto.razorettes.state;

public final class Gui {

    public static enum Phase {

        ONE(1F), TWO(.5F), THREE(1F), FOUR(.2F);

        public static final int COUNT = Phase.values().length;

        private final float duration;

        private Phase(final float duration) {
            this.duration = duration;
        }

    }

    public int currentScore;
    public int topScore;

    public Phase phase = Phase.FOUR;
    public float progress = 1F;

    public final float[][] blood = new float[48][];

    public void reset(final int currentScore) {
        this.currentScore = currentScore;
        for (int i = 0; i < this.blood.length; ++i) {
            this.blood[i] = null;
        }
        this.phase = Phase.ONE;
        this.progress = 0;
    }

    public void update(final float dT) {
        if (this.phase.ordinal() + 1 == Phase.COUNT && this.progress >= 1) {
            return;
        }
        // Progress is a fraction of the phase's duration in seconds, and overflow is carried: from
        // ONE at .9 with dT .2, progress 1.1 leaves .1 s, which becomes .2 of TWO's .5 s.
        this.progress += dT / this.phase.duration;
        while (this.progress > 1F) {
            if (this.phase.ordinal() + 1 == Phase.COUNT) {
                this.progress = 1F;
                return;
            }
            this.progress -= 1F;
            float r = this.progress * this.phase.duration;
            this.phase = Phase.values()[this.phase.ordinal() + 1];
            this.progress = r / this.phase.duration;
            if (this.phase.ordinal() > Phase.THREE.ordinal()) {
                this.topScore = Math.max(this.currentScore, this.topScore);
            }
        }
    }

}
