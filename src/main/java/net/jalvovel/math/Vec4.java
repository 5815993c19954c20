package net.jalvovel.math;

/**
 * 4D Vector math.
 */
public final class Vec4 {


    // ----[ Construction ]-----------------------------------------------------------------------


    /**
     * Prevent creating this class.
     */
    private Vec4() {
    }


    // ----[ Constants ]--------------------------------------------------------------------------


    /**
     * Allocate a 4D vector that represents a null vector.
     *
     * @return the new null vector {@code (0, 0, 0, 0)}.
     */
    public static float[] zero() {
        // Java zero-fills new arrays, so no explicit clearing is needed.
        return new float[4];
    }


    /**
     * Set a 4D vector {@code v[0] = v[1] = v[2] = v[3]} equal to {@code 0}.
     *
     * @param v the 4D vector.
     * @return the 4D vector {@code v} with {@code v[0] = v[1] = v[2] = v[3] = 0}.
     */
    public static float[] zero(float[] v) {
        v[3] = v[2] = v[1] = v[0] = 0f;
        return v;
    }


    /**
     * Allocate a unit 4D vector {@code (1, 1, 1, 1)}.
     *
     * @return the 4D vector {@code (1, 1, 1, 1)}.
     */
    public static float[] one() {
        // (1, 1, 1, 1) has length 2, not 1.
        return new float[]{1f, 1f, 1f, 1f};
    }


    /**
     * Set a 4D vector {@code v[0] = v[1] = v[2] = v[3]} equal to {@code 1}.
     *
     * @param v the 4D vector.
     * @return the 4D vector {@code v} with {@code v[0] = v[1] = v[2] = v[3] = 1}.
     */
    public static float[] one(float[] v) {
        v[3] = v[2] = v[1] = v[0] = 1f;
        return v;
    }


    // ----[ Basic Vector Operations ]------------------------------------------------------------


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
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }


    /**
     * Allocate and initialize a 4D vector.
     *
     * @param x x-component.
     * @param y y-component.
     * @param z z-component.
     * @param w w-component.
     * @return new 4D vector {@code (x, y, z, w)}.
     */
    public static float[] set(float x, float y, float z, float w) {
        return set(new float[4], x, y, z, w);
    }


    /**
     * Initialize a 4D vector.
     *
     * @param v the vector to initialize.
     * @param x x-component.
     * @param y y-component.
     * @param z z-component.
     * @param w w-component.
     * @return the 4D vector {@code (x, y, z, w)}.
     */
    public static float[] set(float[] v, float x, float y, float z, float w) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = w;
        return v;
    }


    /**
     * Calculate the dot product of two vectors.
     *
     * @param a First vector, this array is not modified.
     * @param b Second vector, this array is not modified.
     * @return scalar result of the dot product of vectors {@code a} and {@code b}.
     */
    public static float dot(float[] a, float[] b) {
        // All four components count, which is also how Quat.slerp measures the angle between
        // quaternions.
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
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
        // The squared length is computed inline, not through dot. e.g. (1, 1, 1, 1) gives 4 and so
        // a scale of 0.5.
        float s = src[0] * src[0] + src[1] * src[1] + src[2] * src[2] + src[3] * src[3];
        // Exact zero only. A zero vector stays all zeros instead of becoming NaN.
        if (s == 0.0) {
            dst = zero(dst);
        }
        else {
            s = 1f / (float) Math.sqrt(s);
            dst[0] = src[0] * s;
            dst[1] = src[1] * s;
            dst[2] = src[2] * s;
            dst[3] = src[3] * s;
        }
        return dst;
    }


    /**
     * Linear Interpolation - interpolates between two vectors.
     *
     * @param dst destination vector.
     * @param a first vector.
     * @param b second vector.
     * @param t interpolation parameter, the interpolation is between {@code a} when t=0 and {@code b} when t=1.
     * @return linearly interpolated value between {@code a} and {@code b}.
     */
    public static float[] lerp(float[] dst, float[] a, float[] b, float t) {
        // The blend is not renormalized. Halfway between (1, 0, 0, 0) and (0, 1, 0, 0) is (0.5,
        // 0.5, 0, 0), length about 0.707. Quat.slerp returns this result unchanged for near-equal
        // inputs.
        final float s = 1f - t;
        dst[0] = a[0] * s + b[0] * t;
        dst[1] = a[1] * s + b[1] * t;
        dst[2] = a[2] * s + b[2] * t;
        dst[3] = a[3] * s + b[3] * t;
        return dst;
    }
}
