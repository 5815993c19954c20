/*
 * Lets an object advance its animation using a progress value looked up per element name.
 */
package net.jalvovel.engine;

public interface Animated {
    public static interface Progress {
        float of(String element);
    }

    void update(Progress progress);
}
