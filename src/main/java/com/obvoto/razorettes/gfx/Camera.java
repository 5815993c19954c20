/*
 * Holds a projection and a view matrix, both starting as identity.
 */
package com.obvoto.razorettes.gfx;

import net.jalvovel.math.Mat4;

public final class Camera {

    public final float[] projection = Mat4.identity();
    public final float[] view = Mat4.identity();
}
