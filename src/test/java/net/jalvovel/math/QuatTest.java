/*
 * Checks that slerp halfway between a quaternion and almost its negation, which is the same
 * rotation, stays on that rotation.
 */
package net.jalvovel.math;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuatTest {

    @Test
    public void slerpBetweenNearlyOppositeSignsStaysOnTheRotation() {
        // b is almost -a, the same rotation
        float[] q = Quat.slerp(new float[4], new float[] { 0, 0, 0, 1 }, new float[] { 0, 0, 1e-4f, -1 }, .5f);
        assertArrayEquals(new float[] { 0, 0, 0, 1 }, q, 1e-3F);
    }
}
