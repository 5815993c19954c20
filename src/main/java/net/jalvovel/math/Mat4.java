/*
 * Stateless helpers over column-major float[16] matrices. identity and copy fill arrays, multiply
 * and invert combine them, translate, rotate and scale post-multiply an existing matrix, and the
 * projection builders overwrite their target whole. Most take the destination first and return it
 * so calls nest, and those whose docs allow it accept the source as the destination.
 */
package net.jalvovel.math;

/**
 * 4x4 Matrix math.
 * <p>
 * Matrices are float[16] arrays in column-major order: {@code m[4 * column + row]}, so the
 * translation is held in {@code m[12]}, {@code m[13]} and {@code m[14]}. Angles are in radians.
 */
public final class Mat4 {


    // ----[ Construction ]-----------------------------------------------------------------------


    /**
     * Prevent creating this class.
     */
    private Mat4() {
    }


    // ----[ Initialization ]---------------------------------------------------------------------


    /**
     * Allocate a matrix and set it to the identity.
     *
     * @return the new identity matrix.
     */
    public static float[] identity() {
        return identity(new float[16]);
    }


    /**
     * Set the matrix {@code m} to the identity.
     *
     * @param m the matrix.
     * @return the matrix {@code m}.
     */
    public static float[] identity(float[] m) {
        // All twelve off-diagonal entries are cleared, so a reused array holding old values comes
        // out exact.
        m[1] = m[2] = m[3] = m[4] = m[6] = m[7] = m[8] = m[9] = m[11] = m[12] = m[13] = m[14] = 0f;
        m[0] = m[5] = m[10] = m[15] = 1f;
        return m;
    }


    /**
     * Copy a matrix {@code src} to a matrix {@code dst}.
     *
     * @param dst destination.
     * @param src source.
     * @return the matrix {@code dst}.
     */
    public static float[] copy(float[] dst, float[] src) {
        // Exactly 16 floats are copied; any elements past 16 in either array are left alone.
        System.arraycopy(src, 0, dst, 0, 16);
        return dst;
    }


    // ----[ Matrix Operations ]------------------------------------------------------------------


    /**
     * Multiply two matrices: {@code dst = a · b}.
     *
     * @param dst destination, may be {@code a} or {@code b}.
     * @param a left side of the multiplication.
     * @param b right side of the multiplication.
     * @return the matrix {@code dst}.
     */
    public static float[] multiply(float[] dst, float[] a, float[] b) {
        // dst may be a or b, so we need to copy values
        if (dst == a)
            a = a.clone();
        if (dst == b)
            b = b.clone();

        // Element (row r, column c) is row r of a times column c of b.
        for (int c = 0; c < 16; c += 4) {
            // c is the start index of a column, so b[c] to b[c + 3] walk down column c / 4 of b
            // and a[4k + r] walks along row r of a. T(1,0,0) times S(2,2,2) leaves 2 on the
            // diagonal and 1 in dst[12]; the reverse order puts 2 in dst[12].
            for (int r = 0; r < 4; ++r) {
                dst[c + r] = a[r] * b[c] + a[4 + r] * b[c + 1] + a[8 + r] * b[c + 2] + a[12 + r] * b[c + 3];
            }
        }
        return dst;
    }


    /**
     * Calculate the inverse of the matrix {@code src} and store it in {@code dst}.
     *
     * @param dst destination, may be {@code src}.
     * @param src source.
     * @return whether {@code src} could be inverted; when not, {@code dst} is left unchanged.
     */
    public static boolean invert(float[] dst, float[] src) {
        // All elements are read before any write, so dst may be src.
        final float a00 = src[0], a01 = src[1], a02 = src[2], a03 = src[3];
        // The names read a, column, row: a10 is src[4], column 1 and row 0.
        final float a10 = src[4], a11 = src[5], a12 = src[6], a13 = src[7];
        final float a20 = src[8], a21 = src[9], a22 = src[10], a23 = src[11];
        final float a30 = src[12], a31 = src[13], a32 = src[14], a33 = src[15];

        // 2x2 determinants of the first two and of the last two columns.
        final float s0 = a00 * a11 - a10 * a01;
        final float s1 = a00 * a12 - a10 * a02;
        final float s2 = a00 * a13 - a10 * a03;
        final float s3 = a01 * a12 - a11 * a02;
        final float s4 = a01 * a13 - a11 * a03;
        final float s5 = a02 * a13 - a12 * a03;
        final float c5 = a22 * a33 - a32 * a23;
        final float c4 = a21 * a33 - a31 * a23;
        final float c3 = a21 * a32 - a31 * a22;
        final float c2 = a20 * a33 - a30 * a23;
        final float c1 = a20 * a32 - a30 * a22;
        final float c0 = a20 * a31 - a30 * a21;

        // Each 2x2 minor of the first two columns is paired with the complementary one of the last
        // two, a Laplace expansion; a diagonal of 2, 2, 2, 1 gives s0 = 4, c5 = 2 and det = 8.
        final float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
        // Only an exact zero is refused; a nearly singular matrix still inverts, to very large
        // values.
        if (det == 0f)
            return false;
        final float d = 1f / det;

        // Every entry is a cofactor built from the same s and c terms and scaled by 1 / det, so
        // only one division is needed; the 2, 2, 2, 1 diagonal comes out 0.5, 0.5, 0.5, 1.
        dst[0] = (a11 * c5 - a12 * c4 + a13 * c3) * d;
        dst[1] = (-a01 * c5 + a02 * c4 - a03 * c3) * d;
        dst[2] = (a31 * s5 - a32 * s4 + a33 * s3) * d;
        dst[3] = (-a21 * s5 + a22 * s4 - a23 * s3) * d;
        dst[4] = (-a10 * c5 + a12 * c2 - a13 * c1) * d;
        dst[5] = (a00 * c5 - a02 * c2 + a03 * c1) * d;
        dst[6] = (-a30 * s5 + a32 * s2 - a33 * s1) * d;
        dst[7] = (a20 * s5 - a22 * s2 + a23 * s1) * d;
        dst[8] = (a10 * c4 - a11 * c2 + a13 * c0) * d;
        dst[9] = (-a00 * c4 + a01 * c2 - a03 * c0) * d;
        dst[10] = (a30 * s4 - a31 * s2 + a33 * s0) * d;
        dst[11] = (-a20 * s4 + a21 * s2 - a23 * s0) * d;
        dst[12] = (-a10 * c3 + a11 * c1 - a12 * c0) * d;
        dst[13] = (a00 * c3 - a01 * c1 + a02 * c0) * d;
        dst[14] = (-a30 * s3 + a31 * s1 - a32 * s0) * d;
        dst[15] = (a20 * s3 - a21 * s1 + a22 * s0) * d;
        return true;
    }


    /**
     * Transpose the matrix {@code m} inplace.
     *
     * @param m the matrix.
     * @return the matrix {@code m}.
     */
    public static float[] transpose(float[] m) {
        // Only pairs with the row below the column are swapped, so each off-diagonal pair moves
        // once and the diagonal stays; swapping all sixteen would undo every swap.
        for (int c = 1; c < 4; ++c) {
            for (int r = 0; r < c; ++r) {
                final float t = m[4 * c + r];
                m[4 * c + r] = m[4 * r + c];
                m[4 * r + c] = t;
            }
        }
        return m;
    }


    // ----[ Transformations ]--------------------------------------------------------------------


    /**
     * Translate the matrix inplace: {@code m = m · T(x, y, z)}.
     *
     * @param m the matrix.
     * @param x x-translation.
     * @param y y-translation.
     * @param z z-translation.
     * @return the matrix {@code m}.
     */
    public static float[] translate(float[] m, float x, float y, float z) {
        return translate(m, m, x, y, z);
    }


    /**
     * Translate the matrix {@code src} and store the result in {@code dst}:
     * {@code dst = src · T(x, y, z)}.
     *
     * @param dst destination, may be {@code src}.
     * @param src source.
     * @param x x-translation.
     * @param y y-translation.
     * @param z z-translation.
     * @return the matrix {@code dst}.
     */
    public static float[] translate(float[] dst, float[] src, float x, float y, float z) {
        // Only the last column changes, and each of its elements reads only its own row.
        if (dst != src)
            System.arraycopy(src, 0, dst, 0, 12);
        // The arraycopy covers only the first three columns, since this loop writes all of the
        // fourth. With src scaled by 2 on x and no translation, a step of (1, 0, 0) puts 2 in
        // dst[12]: the step is taken in src's scaled frame.
        for (int r = 0; r < 4; ++r) {
            dst[12 + r] = src[r] * x + src[4 + r] * y + src[8 + r] * z + src[12 + r];
        }
        return dst;
    }


    /**
     * Rotate the matrix {@code src} about an axis and store the result in {@code dst}:
     * {@code dst = src · R(angle, axis)}.
     *
     * @param dst destination, may be {@code src}.
     * @param src source.
     * @param angle angle in radians, counter-clockwise looking down the axis.
     * @param x x-component of the axis.
     * @param y y-component of the axis.
     * @param z z-component of the axis.
     * @return the matrix {@code dst}.
     */
    public static float[] rotate(float[] dst, float[] src, float angle, float x, float y, float z) {
        // The axis need not be unit length. A zero-length axis gives 0 / 0, so the first three
        // columns of the result become NaN.
        final float l = (float) Math.sqrt(x * x + y * y + z * z);
        x /= l;
        y /= l;
        z /= l;
        final float c = (float) Math.cos(angle);
        final float s = (float) Math.sin(angle);
        final float t = 1f - c;
        // Listed column by column, so the first four values are the image of the x-axis; with axis
        // (0, 0, 1) and angle π/2 they are (0, 1, 0, 0), x turning to y.
        final float[] r = {
                t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0f,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0f,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0f,
                0f, 0f, 0f, 1f };
        // src · r applies the rotation before src, in the object's own frame.
        return multiply(dst, src, r);
    }


    /**
     * Scale the matrix {@code src} and store the result in {@code dst}: {@code dst = src · S(s)}.
     *
     * @param dst destination, may be {@code src}.
     * @param src source.
     * @param s the 3D scale vector.
     * @return the matrix {@code dst}.
     */
    public static float[] scale(float[] dst, float[] src, float[] s) {
        return scale(dst, src, s[0], s[1], s[2]);
    }


    /**
     * Scale the matrix {@code src} and store the result in {@code dst}:
     * {@code dst = src · S(x, y, z)}.
     *
     * @param dst destination, may be {@code src}.
     * @param src source.
     * @param x x-scale.
     * @param y y-scale.
     * @param z z-scale.
     * @return the matrix {@code dst}.
     */
    public static float[] scale(float[] dst, float[] src, float x, float y, float z) {
        // Each of the first three columns is scaled; every element reads only itself.
        for (int r = 0; r < 4; ++r) {
            // The translation column is copied unchanged, so a scale never moves the origin.
            dst[r] = src[r] * x;
            dst[4 + r] = src[4 + r] * y;
            dst[8 + r] = src[8 + r] * z;
            dst[12 + r] = src[12 + r];
        }
        return dst;
    }


    /**
     * Set the matrix {@code m} to {@code T(position) · R(rotation) · S(scale)}.
     *
     * @param m the matrix.
     * @param position the 3D translation.
     * @param rotation the unit quaternion in {@link Quat}'s layout; a 3-element array holds the
     *            vector part only and its scalar is {@link Quat#normalizedW(float[])}.
     * @param scale the 3D scale.
     * @return the matrix {@code m}.
     */
    public static float[] translateRotateScale(float[] m, float[] position, float[] rotation, float[] scale) {
        final float x = rotation[0], y = rotation[1], z = rotation[2];
        // The array length decides the layout: with more than three elements, w is read from index
        // 3.
        final float w = rotation.length > 3 ? rotation[3] : Quat.normalizedW(rotation);
        final float sx = scale[0], sy = scale[1], sz = scale[2];

        // Columns of the rotation matrix, each multiplied by its scale.
        m[0] = (1f - 2f * (y * y + z * z)) * sx;
        m[1] = 2f * (x * y + z * w) * sx;
        m[2] = 2f * (x * z - y * w) * sx;
        m[3] = 0f;
        m[4] = 2f * (x * y - z * w) * sy;
        m[5] = (1f - 2f * (x * x + z * z)) * sy;
        m[6] = 2f * (y * z + x * w) * sy;
        m[7] = 0f;
        m[8] = 2f * (x * z + y * w) * sz;
        m[9] = 2f * (y * z - x * w) * sz;
        m[10] = (1f - 2f * (x * x + y * y)) * sz;
        m[11] = 0f;
        m[12] = position[0];
        m[13] = position[1];
        m[14] = position[2];
        m[15] = 1f;
        return m;
    }


    // ----[ Projections ]------------------------------------------------------------------------


    /**
     * Set the matrix {@code m} to an orthographic projection, as glOrtho does.
     *
     * @param m the matrix.
     * @param left left clipping plane.
     * @param right right clipping plane.
     * @param bottom bottom clipping plane.
     * @param top top clipping plane.
     * @param near near clipping plane distance.
     * @param far far clipping plane distance.
     * @return the matrix {@code m}.
     */
    public static float[] ortho(float[] m, float left, float right, float bottom, float top, float near, float far) {
        identity(m);
        m[0] = 2f / (right - left);
        m[5] = 2f / (top - bottom);
        // With left -1, right 1, bottom -1, top 1, near 0 and far 10, m[10] is -0.2 and m[14] is
        // -1, so z = 0 maps to -1 and z = -10 maps to 1.
        m[10] = -2f / (far - near);
        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(far + near) / (far - near);
        return m;
    }


    /**
     * Set the matrix {@code m} to a perspective projection, as gluPerspective does.
     *
     * @param m the matrix.
     * @param fovy field of view in the y direction, in radians.
     * @param aspect width divided by height.
     * @param near near clipping plane distance (positive).
     * @param far far clipping plane distance (positive).
     * @return the matrix {@code m}.
     */
    public static float[] perspective(float[] m, float fovy, float aspect, float near, float far) {
        // z = -near maps to -1 and z = -far to +1 after the division by w = -z.
        final float f = 1f / (float) Math.tan(fovy * 0.5f);
        identity(m);
        // With fovy π/2, f is 1, and aspect 2 gives m[0] 0.5. With near 1 and far 3, m[10] is -2
        // and m[14] is -3: z = -1 gives (2 - 3) / 1 = -1 and z = -3 gives (6 - 3) / 3 = 1.
        m[0] = f / aspect;
        m[5] = f;
        m[10] = (far + near) / (near - far);
        // m[11] = -1 sets clip w to -z, and m[15] = 0 keeps the identity's 1 out of it.
        m[11] = -1f;
        m[14] = 2f * far * near / (near - far);
        m[15] = 0f;
        return m;
    }


    /**
     * Set the matrix {@code m} to a view matrix, as gluLookAt does: {@code eye} goes to the origin
     * and {@code center} onto the negative z-axis, with {@code up} pointing along positive y.
     *
     * @param m the matrix.
     * @param eye the 3D eye position.
     * @param center the 3D point looked at.
     * @param up the 3D up direction.
     * @return the matrix {@code m}.
     */
    public static float[] lookAt(float[] m, float[] eye, float[] center, float[] up) {
        final float[] f = Vec3.normalize(Vec3.set(center[0] - eye[0], center[1] - eye[1], center[2] - eye[2]));
        // up only has to lie off the line of sight, since s is rebuilt from it; u = s × f is unit
        // length without normalizing because s and f are unit and at right angles.
        final float[] s = Vec3.normalize(Vec3.cross(new float[3], f, up));
        final float[] u = Vec3.cross(new float[3], s, f);
        // The rows are s, u and -f.
        m[0] = s[0];
        m[1] = u[0];
        m[2] = -f[0];
        m[3] = 0f;
        m[4] = s[1];
        m[5] = u[1];
        m[6] = -f[1];
        m[7] = 0f;
        m[8] = s[2];
        m[9] = u[2];
        m[10] = -f[2];
        m[11] = 0f;
        // The translation is the eye rotated into the new axes and negated, so eye maps to the
        // origin; the third term has no minus because that row is -f.
        m[12] = -Vec3.dot(s, eye);
        m[13] = -Vec3.dot(u, eye);
        m[14] = Vec3.dot(f, eye);
        m[15] = 1f;
        return m;
    }


    /**
     * Set the matrix {@code m} to a projection onto a plane along a light:
     * {@code m = (plane · light) I - light planeᵀ}.
     *
     * @param m the matrix.
     * @param plane the plane (nx, ny, nz, d): the points p with {@code n · p + d = 0}.
     * @param light the light, a direction (x, y, z, 0) or a point (x, y, z, 1).
     * @return the matrix {@code m}.
     */
    public static float[] shadow(float[] m, float[] plane, float[] light) {
        // A projected point p' = (plane · light) p - light (plane · p) lies on the plane.
        final float dot = Vec4.dot(plane, light);
        // For the plane y = 0 as (0, 1, 0, 0) and the light direction (0, 1, 0, 0), dot is 1 and
        // row 1 becomes all zero, so (x, y, z, 1) maps to (x, 0, z, 1).
        for (int c = 0; c < 4; ++c) {
            for (int r = 0; r < 4; ++r) {
                m[4 * c + r] = (r == c ? dot : 0f) - light[r] * plane[c];
            }
        }
        return m;
    }
}
