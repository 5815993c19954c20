package net.jalvovel.math;

/**
 * 3D Vector math.
 */
public final class Vec3 {


    // ----[ Construction ]-----------------------------------------------------------------------


    /**
     * Prevent creating this class.
     */
    private Vec3() {
    }


    // ----[ Constants ]--------------------------------------------------------------------------


    /**
     * Allocate a 3D vector and set {@code v[0] = v[1] = v[2]} equal to {@code 0}.
     *
     * @return the 3D vector {@code v} with {@code v[0] = v[1] = v[2] = 0}.
     */
    public static float[] zero() {
        return zero(new float[3]);
    }


    /**
     * Set a 3D vector {@code v[0] = v[1] = v[2]} equal to {@code 0}.
     *
     * @param v
     *            3D vector.
     * @return the 3D vector {@code v} with {@code v[0] = v[1] = v[2] = 0}.
     */
    public static float[] zero(float[] v) {
        v[2] = v[1] = v[0] = 0f;
        return v;
    }


    /**
     * Allocate a 3D vector and set {@code v[0] = v[1] = v[2]} equal to {@code 1}.
     *
     * @return the new 3D vector {@code v} with {@code v[0] = v[1] = v[2] = 1}.
     */
    public static float[] one() {
        return one(new float[3]);
    }


    /**
     * Set a 3D vector {@code v[0] = v[1] = v[2]} equal to {@code 1}.
     *
     * @param v the 3D vector.
     * @return the 3D vector {@code v} with {@code v[0] = v[1] = v[2] = 1}.
     */
    public static float[] one(float[] v) {
        v[2] = v[1] = v[0] = 1f;
        return v;
    }


    // ----[ Initialization ]---------------------------------------------------------------------


    /**
     * Allocate and initialize a 3D vector.
     *
     * @param x x-component.
     * @param y y-component.
     * @param z z-component.
     * @return new 3D vector {@code (x, y, z)}.
     */
    public static float[] set(float x, float y, float z) {
        return set(new float[3], x, y, z);
    }


    /**
     * Initialize a 3D vector.
     *
     * @param v the vector to initialize.
     * @param x x-component.
     * @param y y-component.
     * @param z z-component.
     * @return the 3D vector {@code (x, y, z)}.
     */
    public static float[] set(float[] v, float x, float y, float z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }


    // ----[ Vector Operations ]------------------------------------------------------------------


    /**
     * Calculate the dot product of two vectors.
     *
     * @param a a vector.
     * @param b a vector.
     * @return scalar result of the dot product of the vectors {@code a} and {@code b}.
     */
    public static float dot(float[] a, float[] b) {
        // Only indices 0–2 are read, so a 4-component array passes and its last value is ignored.
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }


    /**
     * Calculate the square of the length of the 3D vector {@code v}.
     *
     * @param v the 3D vector.
     * @return the length of this vector, squared.
     */
    public static float lengthSq(float[] v) {
        return dot(v, v);
    }


    /**
     * Calculate the length of the 3D vector {@code v}.
     *
     * @param v the 3D vector.
     * @return the length of this vector.
     */
    public static float length(float[] v) {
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
        // Same rule as Vec2: exact zero length yields (0, 0, 0) instead of NaN.
        float s = lengthSq(src);
        if (s == 0.0) {
            dst = zero(dst);
        }
        else {
            // e.g. (2, 0, 0): s = 4, scale 0.5, result (1, 0, 0).
            s = 1f / (float) Math.sqrt(s);
            dst[0] = src[0] * s;
            dst[1] = src[1] * s;
            dst[2] = src[2] * s;
        }
        return dst;
    }


    /**
     * Linear Interpolation - interpolates between two vectors.
     *
     * @param dst destination vector.
     * @param a first vector.
     * @param b second vector.
     * @param t interpolation parameter, the interpolation is between a when t=0 and b when t=1.
     * @return linearly interpolated value between a and b.
     */
    public static float[] lerp(float[] dst, float[] a, float[] b, float t) {
        // t is not clamped, so values outside [0, 1] extrapolate. At t = 0.25 the result is 0.75·a
        // + 0.25·b. Each index reads only itself, so dst may alias a or b.
        final float s = 1f - t;
        dst[0] = a[0] * s + b[0] * t;
        dst[1] = a[1] * s + b[1] * t;
        dst[2] = a[2] * s + b[2] * t;
        return dst;
    }


    /**
     * Cross Product of two vectors in 3 dimensions.
     *
     * @param m result of the multiplication.
     * @param a left side of the multiplication.
     * @param b right side of the multiplication.
     * @return the result of the multiplication {@code a x b}.
     */
    public static float[] cross(float[] m, float[] a, float[] b) {
        // m may be a or b, so we need to copy values
        if (m == a)
            a = a.clone();
        // If m, a and b are all one array, both inputs are cloned from the same values, giving a
        // zero vector.
        if (m == b)
            b = b.clone();

        // Cloned inputs keep m[0] from feeding into m[1] and m[2]. e.g. (1, 0, 0) × (0, 1, 0) =
        // (0, 0, 1); swapping the operands negates the result.
        m[0] = a[1] * b[2] - a[2] * b[1];
        m[1] = a[2] * b[0] - a[0] * b[2];
        m[2] = a[0] * b[1] - a[1] * b[0];
        return m;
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
        return dst;
    }


    /**
     * Negate the 3D vector inplace:
     * <p>
     * {@code v = -v}
     *
     * @param v the 3D vector.
     * @return the vector {@code v}.
     */
    public static float[] negate(float[] v) {
        return negate(v, v);
    }


    /**
     * Negate 3D vector {@code src} and store the result to 3D vector {@code dst}:
     * <p>
     * {@code dst = -src}
     *
     * @param dst destination.
     * @param src source.
     * @return the vector {@code dst}.
     */
    public static float[] negate(float[] dst, float[] src) {
        // Each index depends only on itself, so dst may be src.
        dst[0] = -src[0];
        dst[1] = -src[1];
        dst[2] = -src[2];
        return dst;
    }


    /**
     * Scale the 3D vector inplace:
     * <p>
     * {@code v = v * s}
     *
     * @param v the vector.
     * @param s the scale value.
     * @return the vector {@code v}.
     */
    public static float[] scale(float[] v, double s) {
        // s is a double. Each product is computed in double and narrowed back to float by the
        // compound assignment.
        v[0] *= s;
        v[1] *= s;
        v[2] *= s;
        return v;
    }


    /**
     * Scale the 3D vector {@code src} and store the result in the 3D vector {@code dst}:
     * <p>
     * {@code dst = src * s}
     *
     * @param dst destination.
     * @param src source.
     * @param s the scale value.
     * @return the vector {@code dst}.
     */
    public static float[] scale(float[] dst, float[] src, float s) {
        // Float-only variant; dst may be src since each index reads only itself.
        dst[0] = src[0] * s;
        dst[1] = src[1] * s;
        dst[2] = src[2] * s;
        return dst;
    }


    /**
     * Store the spherical representation of the cartesian 3D vector into this array.
     *
     * @param v the cartesian 3D vector - x is OX, y is OY, z is OZ.
     * @return the spherical representation of the 3D vector {@code v} - x is the radial distance, y is the
     *         inclination angle or 'zenith', z is the azimuth angle.
     */
    public static float[] toSpherical(float[] v) {
        return toSpherical(v, v);
    }


    /**
     * Store the spherical representation of the cartesian 3D vector {@code v} in the 3D vector {@code out}.
     *
     * @param out the spherical 3D vector.
     * @param v   the cartesian 3D vector - x is OX, y is OY, z is OZ.
     * @return the spherical representation of the 3D vector {@code v} - x is the radial distance, y is the
     *         inclination angle or 'zenith', z is the azimuth angle.
     */
    public static float[] toSpherical(float[] out, float[] v) {
        float x = v[0];
        float y = v[1];
        float z = v[2];
        // The length is read from v before any write, so out may be v.
        out[0] = Vec3.length(v);
        // Guards the origin: z / 0 would make acos return NaN. (0, 0, 0) maps to (0, 0, 0).
        out[1] = out[0] > 0.0f ? (float) Math.acos(z / out[0]) : 0.0f;
        // Azimuth is in [-π, π]. e.g. (1, 0, 0) gives (1, π/2, 0), and (0, 0, 2) gives (2, 0, 0).
        out[2] = (float) Math.atan2(y, x);
        return out;
    }


    /**
     * Store the cartesian representation of the spherical 3D vector into this array.
     *
     * @param v the spherical representation of the 3D vector {@code v} - x is the radial distance, y is the
     *          inclination angle or 'zenith', z is the azimuth angle.
     * @return the cartesian 3D vector {@code v} - x is OX, y is OY, z is OZ.
     */
    public static float[] fromSpherical(float[] v) {
        return fromSpherical(v, v);
    }


    /**
     * Store the cartesian representation of the spherical 3D vector {@code v} in the 3D vector {@code out}.
     *
     * @param v   the spherical representation of the 3D vector - x is the radial distance, y is the inclination
     *            angle or 'zenith', z is the azimuth angle.
     * @param out the cartesian 3D vector - x is OX, y is OY, z is OZ.
     * @return the cartesian 3D vector {@code out}.
     */
    public static float[] fromSpherical(float[] out, float[] v) {
        // All three inputs are saved before writing, because out may be v.
        float r = v[0];
        float theta = v[1];
        float phi = v[2];
        float sinTheta = (float) Math.sin(theta);

        // e.g. (1, π/2, 0) gives about (1, 0, 0) after float rounding of cos(π/2).
        out[0] = r * sinTheta * (float) Math.cos(phi);
        out[1] = r * sinTheta * (float) Math.sin(phi);
        out[2] = (float) Math.cos(theta) * r;
        return out;
    }
}
