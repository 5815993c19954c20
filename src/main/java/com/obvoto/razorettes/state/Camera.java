/*
 * Positions a look-at camera around a target and builds its view and projection matrices. Between
 * calls position holds a Cartesian point; update converts it to spherical form, advances index 2
 * while playing, dips and clamps index 1 based on index 2, sets the psychic window flag, then
 * converts back. transforms should follow update in a frame because it copies position and target
 * as they stand, widening the shot for narrow viewports.
 */
package com.obvoto.razorettes.state;

import net.jalvovel.math.Mat4;
import net.jalvovel.math.Vec3;

public final class Camera {

    private static final float ROTATION = .1F;
    private static final float JUMP = .25F;

    private final float[] position = { -2.5F, -6.F, 4.F };
    private final float[] target = { .0F, .0F, 1.5F };
    public boolean psychic = false;

    private final float[] eye = new float[3];
    private final float[] center = new float[3];
    private final float[] up = { .0F, .0F, 1.F };

    /**
     * Index 1 of the spherical form of the starting position, the base that update dips from;
     * reset leaves it unchanged.
     */
    private float centerHeight;
    private float targetHeight;

    public Camera() {
        Vec3.toSpherical(this.position);
        this.centerHeight = this.position[1];
        Vec3.fromSpherical(this.position);
        this.targetHeight = this.target[2];
    }

    public void reset() {
        Vec3.set(this.position, -2.5F, -6.F, 4.F);
        Vec3.set(this.target, .0F, .0F, 1.5F);
    }

    /**
     * For aspect ratios of 1 or wider the clamped term is 1, so uncrop is 0 and the eye is
     * unscaled. For a 0.5 aspect the term is 4, uncrop is 1.01 × 3 = 3.03, the eye is pushed out
     * by min(4, 2) = 2 and lowered by 1.515, and the center rises by 3.03.
     */
    public void transforms(final float[] projection, final float[] view,
            final int width, final int height) {
        float aspect = (float) width / (float) height;
        float fov = .33333333333333333F * (float) Math.PI;
        float uncrop = (1F + .01F)
                * (Math.min(Math.max(1F / (aspect * aspect), 1F), 5F) - 1F);
        Vec3.copy(this.eye, this.position);
        Vec3.scale(this.eye, Math.min(Math.max(1F / (aspect * aspect), 1F), 2F));
        this.eye[2] -= .5F * uncrop;
        Vec3.copy(this.center, this.target);
        this.center[2] += uncrop;
        Mat4.lookAt(view, this.eye, this.center, this.up);
        Mat4.perspective(projection, fov, aspect, 1F, 85F);
    }

    public void update(final float dT, final Drunk drunk, final boolean play) {
        Vec3.toSpherical(this.position);
        if (play) {
            this.position[2] += ROTATION * dT;
        }
        float x = Math.abs(this.position[2]);
        float cos = (float) Math.cos(x);
        // The Gaussian of cos peaks where cos is 0, so index 1 drops by up to .1 near index 2 =
        // ±π/2 and barely moves elsewhere; the clamp then keeps it within [.1π, .4π].
        this.position[1] = this.centerHeight - (.1F * (float) Math
                .exp(-(cos * cos / (2F * .5F * .5F))));
        this.position[1] = Math.min(Math.max(.1F * (float) Math.PI,
                this.position[1]), .4F * (float) Math.PI);
        x = this.position[2] + .5F * (float) Math.PI;
        // True when index 2 lies in [-.75π, -.6π].
        this.psychic = -.25F * (float) Math.PI <= x
                && x <= -.1F * (float) Math.PI;
        Vec3.fromSpherical(this.position);
        this.target[2] = this.targetHeight + JUMP * drunk.jump;
    }

}
