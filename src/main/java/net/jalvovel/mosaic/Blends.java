/*
 * Declares an indexed, read-only set of blend states, each an immutable pair of a required name
 * and a starting float value.
 */
package net.jalvovel.mosaic;

/**
 * Named blend states, addressed by index from 0 to states() - 1.
 */
public interface Blends {
    int states();

    State state(int index);

    /**
     * A blend state and its starting value.
     */
    final class State {
        private final String name;
        private final float value;

        public State(String name, float value) {
            // A null name is rejected at once, so name() never returns null; the value may be any
            // float.
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            this.value = value;
        }

        public String name() {
            return name;
        }

        public float value() {
            return value;
        }
    }
}
