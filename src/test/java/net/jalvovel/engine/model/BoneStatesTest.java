/*
 * Checks that BoneStates recomputes a child's matrices from its parent's current local transform,
 * even after the parent's global matrix has already been read. translation takes elements 12 to
 * 14, where the test expects the offset to sit.
 */
package net.jalvovel.engine.model;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.JSON;

import org.junit.Test;

public class BoneStatesTest {

    private static float[] translation(float[] m) {
        return Arrays.copyOfRange(m, 12, 15);
    }

    @Test
    public void aChildFollowsItsParentAfterTheParentWasRead() {
        BoneStates bones = new BoneStates(JSON.model("{'skeleton': [{'name': 'hip'},"
                + " {'name': 'knee', 'parent': 1, 'transform': {'translate': [0, 1, 0]}}]}"));
        float[] m = new float[16];
        bones.setLocal(0, Mat4.translate(Mat4.identity(), 2, 0, 0));
        bones.getGlobal(0, m);
        // The hip's 2 in x reaches the knee's deform matrix.
        bones.getDeform(1, m);
        assertArrayEquals(new float[] { 2, 0, 0 }, translation(m), 1e-6F);
        // Moving the hip again after the reads must still reach the knee, whose own 1 in y adds to
        // the hip's 3 in x.
        bones.setLocal(0, Mat4.translate(Mat4.identity(), 3, 0, 0));
        bones.getGlobal(0, m);
        bones.getGlobal(1, m);
        assertArrayEquals(new float[] { 3, 1, 0 }, translation(m), 1e-6F);
    }
}
