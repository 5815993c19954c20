package net.jalvovel.math;

/**
 * Quaternion math.
 * <p>
 * Quaternions are float[4] arrays.
 * <p>
 * In standard quaternion notation (scalar + vector) the format of the array is the following:
 * <ul>
 * <li>q[0] is the X component of the vector.</li>
 * <li>q[1] is the Y component of the vector.</li>
 * <li>q[2] is the Z component of the vector.</li>
 * <li>q[3] is the scalar.</li>
 * </ul>
 */
public final class Quat {

    // ----[ Construction ]-----------------------------------------------------------------------


    private Quat() {
    }


    // ----[ Initialization ]---------------------------------------------------------------------


    /**
     * Initialize quaternion to the identity quaternion.
     *
     * @param q the quaternion.
     * @return the quaternion {@code q}.
     */
    public static float[] identity(float[] q) {
        // The scalar is stored last, so the identity is (0, 0, 0, 1), not (1, 0, 0, 0).
        q[0] = q[1] = q[2] = 0f;
        q[3] = 1f;
        return q;
    }


    /**
     * Normalize quaternion {@code q}.
     *
     * @param q quaternion.
     * @return quaternion {@code q}.
     */
    public static float[] normalize(float[] q) {
        // Same float[4] layout as Vec4. A zero quaternion becomes all zeros rather than NaN.
        return Vec4.normalize(q);
    }


    /**
     * Calculate and store the normalized version of the quaternion {@code src} into {@code dst}.
     *
     * @param dst destination.
     * @param src source.
     * @return quaternion {@code dst}.
     */
    public static float[] normalize(float[] dst, float[] src) {
        return Vec4.normalize(dst, src);
    }


    /**
     * Calculate the normalized W coordinate of the quaternion {@code q}.
     *
     * @param q the quaternion.
     * @return the scalar of the normalized quaternion {@code q}.
     */
    public static float normalizedW(float[] q) {
        // Rebuilds the scalar of a unit quaternion from its vector part as sqrt(1 - x² - y² - z²),
        // e.g. (0.6, 0, 0) gives 0.8. Math.abs keeps sqrt from returning NaN when rounding pushes
        // the vector length just past 1. The result is never negative, so the positive-scalar form
        // is always chosen.
        return (float) Math.sqrt(Math.abs(1.0 - q[0] * q[0] - q[1] * q[1] - q[2] * q[2]));
    }


    /**
     * Calculate the W coordinate of the quaternion {@code q}.
     *
     * @param q the quaternion.
     * @return the quaternion {@code q}.
     */
    public static float[] calculateW(float[] q) {
        return calculateW(q, q);
    }


    /**
     * Calculate the W coordinate of the quaternion {@code src} and store the result as {@code dst}.
     *
     * @param dst destination.
     * @param src source.
     * @return the quaternion {@code dst}.
     */
    public static float[] calculateW(float[] dst, float[] src) {
        // Copies the vector part first. When dst is src these writes change nothing, so
        // normalizedW still reads the original components.
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = normalizedW(src);
        return dst;
    }


    /**
     * Spherical Linear Interpolation between two quaternions.
     *
     * @param dst destination quaternion.
     * @param a   first quaternion.
     * @param b   second quaternion.
     * @param t   interpolation parameter, the interpolation is between {@code a} when {@code t=0} and {@code b} when
     *            {@code t=1}.
     * @return spherically interpolated value between {@code a} and {@code b}.
     */
    public static float[] slerp(float[] dst, float[] a, float[] b, float t) {
        // Clamped only from above so acos stays defined when rounding gives a dot slightly over 1.
        float c = Vec4.dot(a, b);
        c = Math.min(c, 1f);                 // clip the dot product (the lower bound is ignored on ACOS)
        // The sign must be captured before c is negated below; it decides the sign of F1.
        final boolean flipped = c < 0f;

        // enforce short rotation, make sure the dot product is positive:
        if (c >= 0f) { // angle between the quaternions is always less or equal to 90°
            // Near-equal quaternions make sin(theta) almost zero, so the weights would divide by a
            // tiny value. Vec4.lerp is used instead, and its result is not renormalized.
            if (c > 0.999999f) { // angle is small, fallback to linear interpolation
                return Vec4.lerp(dst, a, b, t);
            }
        }
        else { // angle between the quaternion is greater than 90°
            c = -c; // negate any one quaternion vector, forces the dot product to be positive
            if (c > 0.999999f) { // angle is small, fallback to linear interpolation toward -b
                final float s = 1f - t;
                dst[0] = a[0] * s - b[0] * t;
                dst[1] = a[1] * s - b[1] * t;
                dst[2] = a[2] * s - b[2] * t;
                dst[3] = a[3] * s - b[3] * t;
                return dst;
            }
        }

        // Here c lies in [0, 0.999999], so theta is in (0, π/2] and stheta is strictly positive.
        float theta = (float) Math.acos(c);  // angle between the quaternions
        float stheta = (float) Math.sin(theta);
        // Weights for a and b. With t = 0, F0 = 1 and F1 = 0, giving a exactly. With theta = π/2
        // and t = 0.5, both are sin(π/4) ≈ 0.7071.
        float F0 = (float) Math.sin((1f - t) * theta) / stheta;
        // When the dot was negative, F1 is negated below. This interpolates toward -b, which is
        // the same rotation as b, along the shorter arc.
        float F1 = (float) Math.sin(t * theta) / stheta;

        // compensate for sign reversal:
        if (flipped)
            F1 = -F1;

        // interpolate source vectors:
        dst[0] = F0 * a[0] + F1 * b[0];
        // Each component reads only its own index of a and b, so dst may be the same array as
        // either input.
        dst[1] = F0 * a[1] + F1 * b[1];
        dst[2] = F0 * a[2] + F1 * b[2];
        dst[3] = F0 * a[3] + F1 * b[3];
        return dst;
    }


}
