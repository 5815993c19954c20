/*
 * Tests Mat4's static helpers on float[16] matrices, each writing its result into its first array
 * argument. Products must keep their order even when the output is one of the inputs. Inverse,
 * view, projection, shadow and combined translate-rotate-scale matrices are checked by sending
 * sample points through apply.
 */
package net.jalvovel.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mat4Test {

    private static final float E = 1e-5f;
    private static final float S = (float) Math.sqrt(0.5);

    private static float[] apply(float[] m, float x, float y, float z, float w) {
        float[] v = { x, y, z, w }, r = new float[4];
        for (int i = 0; i < 4; i++)
            r[i] = m[i] * v[0] + m[4 + i] * v[1] + m[8 + i] * v[2] + m[12 + i] * v[3];
        return r;
    }

    private static float[] trs() {
        // Scale by (2, 3, 4), turn 90° about z with the quaternion (0, 0, √½, √½), then move by
        // (1, 2, 3): (1, 0, 0) becomes (2, 0, 0), then (0, 2, 0), then (1, 4, 3).
        return Mat4.translateRotateScale(new float[16], new float[] { 1, 2, 3 }, new float[] { 0, 0, S, S }, new float[] { 2, 3, 4 });
    }

    @Test
    public void productOrderAndAliasing() {
        float[] t = Mat4.translate(Mat4.identity(), 1, 0, 0);
        float[] s = Mat4.scale(new float[16], Mat4.identity(), 2, 2, 2);
        // T·S scales first; S·T translates first, as translate(m, ...) = m·T does.
        assertArrayEquals(new float[] { 3, 0, 0, 1 }, apply(Mat4.multiply(new float[16], t, s), 1, 0, 0, 1), E);
        assertArrayEquals(new float[] { 4, 0, 0, 1 }, apply(Mat4.translate(s.clone(), 1, 0, 0), 1, 0, 0, 1), E);
        float[] a = trs(), b = Mat4.rotate(new float[16], t, 0.7f, 1, 2, 3);
        float[] ab = Mat4.multiply(new float[16], a, b);
        // Writing the product over a or over b must give the same a·b as writing it into a fresh
        // array.
        float[] a2 = a.clone();
        assertArrayEquals(ab, Mat4.multiply(a2, a2, b), E);
        float[] b2 = b.clone();
        assertArrayEquals(ab, Mat4.multiply(b2, a, b2), E);
    }

    @Test
    public void inverse() {
        float[] m = Mat4.rotate(new float[16], trs(), 0.3f, 1, 1, 0);
        float[] inv = new float[16];
        assertTrue(Mat4.invert(inv, m));
        assertArrayEquals(Mat4.identity(), Mat4.multiply(new float[16], m, inv), E);
        assertTrue(Mat4.invert(m, m));
        assertArrayEquals(inv, m, E);
        // A y scale of 0 makes this matrix singular, so invert answers false and leaves inv as it
        // was, still equal to m, the inverse found above.
        float[] singular = Mat4.scale(new float[16], Mat4.identity(), 1, 0, 1);
        assertFalse(Mat4.invert(inv, singular));
        assertArrayEquals(m, inv, E);
    }

    @Test
    public void lookAtAndProjections() {
        float[] view = Mat4.lookAt(new float[16], new float[] { 0, -5, 1 }, new float[] { 0, 0, 1 }, new float[] { 0, 0, 1 });
        // The eye goes to the origin and the centre to 5 ahead along -z; the up vector ends along
        // +y and the x axis stays +x.
        assertArrayEquals(new float[] { 0, 0, 0, 1 }, apply(view, 0, -5, 1, 1), E);
        assertArrayEquals(new float[] { 0, 0, -5, 1 }, apply(view, 0, 0, 1, 1), E);
        assertArrayEquals(new float[] { 0, 1, -5, 1 }, apply(view, 0, 0, 2, 1), E);
        assertArrayEquals(new float[] { 1, 0, -5, 1 }, apply(view, 1, 0, 1, 1), E);
        // Inverted, the view places a sprite at the eye (Clouds).
        Mat4.invert(view, view);
        assertArrayEquals(new float[] { 0, -5, 1, 1 }, apply(view, 0, 0, 0, 1), E);
        float[] p = Mat4.perspective(new float[16], (float) Math.PI / 2, 2, 1, 10);
        // A 90° field of view leaves y as it is and the aspect 2 halves x; w becomes -z, and depth
        // sends the near plane 1 to z/w = -1 and the far plane 10 to 10/10 = 1.
        assertArrayEquals(new float[] { 0.5f, 1, -1, 1 }, apply(p, 1, 1, -1, 1), E);
        assertArrayEquals(new float[] { 5, 10, 10, 10 }, apply(p, 10, 10, -10, 1), E);
        // The box's corners go to the cube's, as glOrtho does; off centre, the offsets count.
        float[] o = Mat4.ortho(new float[16], 1, 3, 2, 6, 1, 5);
        assertArrayEquals(new float[] { -1, -1, -1, 1 }, apply(o, 1, 2, -1, 1), E);
        assertArrayEquals(new float[] { 1, 1, 1, 1 }, apply(o, 3, 6, -5, 1), E);
    }

    @Test
    public void translateRotateScale() {
        float[] m = trs();
        assertArrayEquals(new float[] { 1, 4, 3, 1 }, apply(m, 1, 0, 0, 1), E);
        assertArrayEquals(new float[] { -2, 2, 3, 1 }, apply(m, 0, 1, 0, 1), E);
        assertArrayEquals(new float[] { 1, 2, 7, 1 }, apply(m, 0, 0, 1, 1), E);
        // A three-element rotation is filled out to a unit quaternion, so (0, 0, √½) gives the
        // same 90° turn as before.
        float[] three = Mat4.translateRotateScale(new float[16], new float[] { 1, 2, 3 }, new float[] { 0, 0, S }, new float[] { 2, 3, 4 });
        assertArrayEquals(m, three, E);
        float[] chain = Mat4.translate(Mat4.identity(), 1, 2, 3);
        Mat4.rotate(chain, chain, (float) Math.PI / 2, 0, 0, 1);
        // Chaining translate, rotate and scale in place gives the same matrix, so
        // translateRotateScale is T·R·S and scales a point first.
        assertArrayEquals(m, Mat4.scale(chain, chain, new float[] { 2, 3, 4 }), E);
    }

    @Test
    public void shadowFlattensOntoPlane() {
        float[] m = Mat4.shadow(new float[16], new float[] { 0, 0, 1, -1 }, new float[] { 1, 0, 1, 0 });
        float[] p = apply(m, 1, 2, 3, 1);
        // (1, 2, 3) moves along (1, 0, 1) onto z = 1.
        assertArrayEquals(new float[] { -1, 2, 1 }, new float[] { p[0] / p[3], p[1] / p[3], p[2] / p[3] }, E);
    }
}
