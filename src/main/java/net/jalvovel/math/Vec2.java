package net.jalvovel.math;

/**
 * 2D Vector math.
 */
public final class Vec2 {


    // ---[ Constants ]---------------------------------------------------------------------------


    /**
     * Allocate a 2D vector that represents a null vector.
     *
     * @return the new null vector (0, 0).
     */
    public static float[] zero() {
        // Allocates a new array on each call; the overload below only overwrites.
        return zero(new float[2]);
    }


    /**
     * Store a null vector (0, 0) in the existing 2D vector.
     *
     * @param v the vector to clear.
     * @return the cleared vector (0, 0).
     */
    public static float[] zero(float[] v) {
        v[1] = v[0] = 0f;
        return v;
    }


    /**
     * Allocate a 2D vector that represents a unit vector.
     *
     * @return the new unit vector (1, 1).
     */
    public static float[] one() {
        // (1, 1) has length √2, not 1.
        return one(new float[2]);
    }


    /**
     * Store a unit vector (1, 1) in the existing 2D vector.
     *
     * @param v the 2D vector to override.
     * @return the 2D vector (1, 1).
     */
    public static float[] one(float[] v) {
        v[1] = v[0] = 1f;
        return v;
    }


    /**
     * Allocate a 2D vector (x, y).
     *
     * @param x x-component.
     * @param y y-component.
     * @return new 2D vector (x, y).
     */
    public static float[] set(float x, float y) {
        return set(new float[2], x, y);
    }


    /**
     * Store 2D vector {@code (x, y)} into this array.
     *
     * @param v the 2D vector to override.
     * @param x x-component.
     * @param y y-component.
     * @return the 2D vector {@code (x, y)}.
     */
    public static float[] set(float[] v, float x, float y) {
        v[0] = x;
        v[1] = y;
        return v;
    }


    /**
     * Copy a vector {@code src} to a vector {@code dst}.
     *
     * @param dst destination.
     * @param src source.
     * @return the vector {@code dst}.
     */
    public static float[] copy(float[] dst, float[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }


    /**
     * Calculate the dot product of two vectors.
     *
     * @param a first vector.
     * @param b second vector.
     * @return scalar result of the dot product of the vectors {@code a} and {@code b}.
     */
    public static float dot(float[] a, float[] b) {
        // Only indices 0 and 1 are read, so longer arrays are accepted and their extra components
        // ignored.
        return a[0]*b[0] + a[1]*b[1];
    }


    /**
     * Calculate the square of the length of the 2D vector {@code v}.
     *
     * @param v the 2D vector.
     * @return the length of this vector, squared.
     */
    public static float lengthSq(float[] v) {
        return dot(v, v);
    }


    /**
     * Calculate the length of the 2D vector {@code v}.
     *
     * @param v the 2D vector.
     * @return the length of this vector.
     */
    public static float length(float[] v) {
        // e.g. (3, 4) gives 5.
        return (float) Math.sqrt(lengthSq(v));
    }


    /**
     * Normalize a vector inplace.
     *
     * @param v vector to normalize.
     * @return the vector {@code v}.
     */
    public static float[] normalize(float[] v) {
        return normalize(v, v);
    }


    /**
     * Calculate and store the normalized vector {@code src} into {@code dst}.
     *
     * @param dst destination.
     * @param src source.
     * @return result.
     */
    public static float[] normalize(float[] dst, float[] src) {
        // The zero check is on the squared length, before any square root or division.
        float s = lengthSq(src);
        // Only an exact zero is caught. A zero vector stays (0, 0) instead of becoming NaN; tiny
        // nonzero lengths still divide.
        if (s == 0.0) {
            dst = zero(dst);
        }
        else {
            // e.g. (3, 4): s = 25, scale 1/5, result (0.6, 0.8).
            s = 1f / (float) Math.sqrt(s);
            dst[0] = src[0]*s;
            dst[1] = src[1]*s;
        }
        return dst;
    }


    /**
     * Store the polar representation of the cartesian 2D vector into itself.
     *
     * @param v the cartesian 2D vector.
     * @return the polar 2D vector - x is the radial distance, y is the azimuthal angle.
     */
    public static float[] toPolar(float[] v) {
        return toPolar(v, v);
    }


    /**
     * Store the polar representation of the cartesian 2D vector {@code v} in the 2D vector {@code out}.
     *
     * @param out store output here.
     * @param v   source cartesian 2D vector.
     * @return the polar 2D vector {@code out}.
     */
    public static float[] toPolar(float[] out, float[] v) {
        // Both inputs are saved before out is written, because out may be v itself and out[0] is
        // overwritten before atan2 runs.
        float x = v[0];
        float y = v[1];
        out[0] = length(v);
        // atan2 gives an angle in [-π, π], and (0, 0) yields 0. e.g. (0, 2) becomes (2, π/2).
        out[1] = (float) Math.atan2(y, x);
        return out;
    }


    /**
     * Store the cartesian representation of the polar 2D vector into itself.
     *
     * @param v the polar 2D vector - x is the radial distance, y is the azimuthal angle.
     * @return the cartesian 2D vector.
     */
    public static float[] fromPolar(float[] v) {
        return fromPolar(v, v);
    }


    /**
     * Store the cartesian representation of the polar 2D vector {@code v} in the 2D vector {@code out}.
     *
     * @param out store output here.
     * @param v   source polar 2D vector - x is the radial distance, y is the azimuthal angle.
     * @return the cartesian 2D vector {@code out}.
     */
    public static float[] fromPolar(float[] out, float[] v) {
        // Saved first because out may be v.
        float r = v[0];
        float phi = v[1];
        // e.g. (2, π/2) becomes about (0, 2); the cosine of the float angle is not exactly 0.
        out[0] = (float) Math.cos(phi)*r;
        out[1] = (float) Math.sin(phi)*r;
        return out;
    }


    /**
     * Prevent creating this class.
     */
    private Vec2() {
    }
}
