/*
 * Holds the locations of a program's projection, view and world matrix uniforms and uploads one
 * 4x4 float matrix to each; the setters return this, so they chain as
 * transforms.projection(p).view(v).world(w).
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.glUniformMatrix4fv;

import net.jalvovel.opengl.Program.Uniform;

/**
 * Uniform locations of the three matrices of a program, filled by GLProgramLocations.uniforms. A
 * location below zero means the shader lacks that uniform, and its setter does nothing. The
 * program must be in use when a setter is called.
 */
public final class Transforms {

    @Uniform(required = false)
    public int projection;

    @Uniform(required = false)
    public int view;

    @Uniform(required = false)
    public int world;

    /**
     * m is read from index 0 as one column-major matrix and is not transposed, so it needs at
     * least 16 floats.
     */
    public Transforms projection(final float[] m) {
        if (this.projection >= 0) glUniformMatrix4fv(this.projection, 1, false, m, 0);
        return this;
    }

    public Transforms view(final float[] m) {
        if (this.view >= 0) glUniformMatrix4fv(this.view, 1, false, m, 0);
        return this;
    }

    public Transforms world(final float[] m) {
        if (this.world >= 0) glUniformMatrix4fv(this.world, 1, false, m, 0);
        return this;
    }
}
