/*
 * Owns every game component and steps them once per frame in a fixed order: camera first, then
 * yard, watcher, psychic, twins and drunk. In the menu phase the same components animate without
 * play, and help and collisions are ignored. In the game phase a twin collision or the drunk
 * falling over ends the run by calling reset, which archives the score and returns to the menu.
 * restart then switches back to play.
 */
package com.obvoto.razorettes.state;

import com.obvoto.razorettes.Durations;

import net.jalvovel.math.Vec2;

public final class State {

    public static enum Phase {
        MENU, GAME
    }

    public final Gui gui = new Gui();
    public final Help help = new Help();
    public final Result result = new Result();
    public final Score score = new Score();
    public final Camera camera = new Camera();
    public final Yard yard = new Yard();

    /**
     * Indicates the phase of the game, either <i>menu</i> or <i>game</i>
     * during gameplay.
     */
    public Phase phase = Phase.MENU;

    public boolean gameover;
    public final Drunk drunk = new Drunk();
    public final Twins twins = new Twins();
    public final Psychic psychic = new Psychic();
    public final Watcher watcher = new Watcher();

    public final float[] pointer = new float[2];

    /**
     * Order matters: gui and result read score before score.reset clears it. The help argument
     * enables hints for the next run.
     */
    public void reset(final boolean help) {
        this.gui.reset(this.score.jumps);
        this.result.reset(this.score.jumps, this.score.turns);
        this.help.reset(help);
        this.score.reset();
        this.camera.reset();
        this.yard.reset();
        this.drunk.reset();
        this.twins.reset();
        this.psychic.reset();
        this.watcher.reset();
        Vec2.zero(this.pointer);
        this.phase = Phase.MENU;
        this.gameover = true;
    }

    public void restart(final int topScore) {
        this.phase = Phase.GAME;
        this.gameover = false;
        this.gui.topScore = Math.max(this.gui.topScore, topScore);
    }

    public boolean update(final float dT, final Durations durations,
            final boolean space) {
        boolean reset;
        boolean play = Phase.GAME.equals(this.phase);
        this.camera.update(dT, this.drunk, play);
        if (!play) {
            this.gui.update(dT);
            this.yard.update(dT, durations);
            this.watcher.update(dT, durations);
            // Psychic is stepped before twins so the twins see this frame's attack phase when
            // scaling their speed.
            this.psychic.update(dT, durations, this.twins, play, this.camera.psychic
                    && this.twins.psychic && this.score.since > Psychic.WAIT);
            this.twins.update(dT,
                    durations, this.score, this.drunk, this.psychic, play);
            this.drunk.update(dT, durations, play, space);

            reset = false;
        } else {
            this.help.update(dT, this.drunk, this.score);
            this.yard.update(dT, durations);
            this.watcher.update(dT, durations);
            this.psychic.update(dT, durations, this.twins, play, this.camera.psychic
                    && this.twins.psychic && this.score.since > Psychic.WAIT);
            boolean collide = this.twins.update(dT,
                    durations, this.score, this.drunk, this.psychic, play);
            this.drunk.update(dT, durations, play, space);
            boolean fallover = this.drunk.hasFallenOver();
            if (collide || fallover) {
                int jumps = this.score.jumps;
                // Hints are enabled for the next run only when this one ended by falling over with
                // fewer than two jumps, e.g. a fall at one jump.
                this.reset(fallover && jumps < 2);
                reset = true;
            } else {
                reset = false;
            }
        }
        // True only on the frame a run ended and the state was reset.
        return reset;
    }

}
