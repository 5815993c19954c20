package net.jalvovel.math;

/**
 * Internal argument checking utilities.
 *
 */
final class Check {


    /**
     * Check the validity of viewport parameters.
     *
     * @param x
     *            x-coordinate of the left of the viewport.
     * @param y
     *            y-coordinate of the bottom of the viewport.
     * @param width
     *            width of the viewport (positive).
     * @param height
     *            height of the viewport (positive).
     */
    static void checkViewport(int x, int y, int width, int height) {
        // Width and height must each be at least one; zero or negative sizes throw.
        if (width < 1 || height < 1)
            throw new IllegalArgumentException();
        // The offset must be smaller than the size on each axis, e.g. x = 640 with width 640
        // throws. Negative offsets are not rejected here.
        if (x >= width || y >= height)
            throw new IllegalArgumentException();
    }


    /**
     * Check the validity of a depth range.
     *
     * @param near
     *            near depth clipping plane.
     * @param far
     *            far depth clipping plane.
     */
    static void checkDepthRange(float near, float far) {
        // Both planes must lie in [0, 1], and near may equal far: (0.2, 0.2) passes, (0.5, 0.4)
        // throws.
        final boolean valid = near >= 0f && far <= 1f && near <= far;
        if (!valid)
            throw new IllegalArgumentException();
    }
}
