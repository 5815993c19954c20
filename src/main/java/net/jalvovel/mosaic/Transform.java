/*
 * Holds position, rotation and scale as three-float arrays; the getters return the arrays
 * themselves, so writing into them changes the transform.
 */
package net.jalvovel.mosaic;

public final class Transform {

    private final float[] position = {0, 0, 0};
    private final float[] rotation = {0, 0, 0};
    private final float[] scale = {1, 1, 1};

    public float[] position() {
        return position;
    }

    public float[] rotation() {
        return rotation;
    }

    public float[] scale() {
        return scale;
    }

}
