package com.obvoto.razorettes.gfx;

/**
 * A directional light. Shading lights the scene along direction; Planar casts its shadow.
 */
public final class Light {

    /**
     * The way the light travels (unit length), e.g. (0, 0, -1) shines straight down.
     */
    public final float[] direction = new float[3];

    /**
     * Shadow colour (rgb) and strength (a). A strength of 0 casts no planar shadow.
     */
    public final float[] shadow = new float[4];
}
