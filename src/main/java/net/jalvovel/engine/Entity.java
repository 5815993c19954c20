package net.jalvovel.engine;

/**
 * Parts are indexed from 0 to parts() - 1. An entity without parts reports zero and throws for any
 * index. Matrices are passed as 16-float arrays.
 */
public interface Entity extends Animated {
    /**
     * Gets the resource name of this entity.
     *
     * @return The resource name
     */
    String getResource();

    /**
     * Gets the entity to world transformation matrix.
     *
     * @param m Array to write the result to (must be 16 floats)
     */
    void getTransform(float[] m);

    /**
     * Sets the entity to world transformation matrix directly.
     *
     * @param m Array containing the new transformation (must be 16 floats)
     */
    void setTransform(float[] m);

    /**
     * Gets the number elements within this entity.
     *
     * @return The number elements
     */
    int parts();

    /**
     * Get the string id of the geometry part.
     *
     * @param index The index
     * @return The string id
     */
    String getPartId(int index);

    /**
     * Get the actual geometric part by index.
     *
     * @param index The index
     * @return The entity
     */
    Entity getPartEntity(int index);

    /**
     * Checks the progress of an animation, that is registered to this entity.
     *
     * @param id    The state id of the animation
     * @param local The phase
     * @param frame The progress
     * @return The requested animation progress
     */
    float getProgress(String id, int local, float frame);

    /**
     * Renders the entity.
     *
     * @param locations The shader program locations
     * @param material  The material
     * @param transform The transform receiver
     */
    void render(Graphics.Locations locations, Graphics.Material material, Graphics.Transform transform);
}
