/*
 * Wraps one mesh resource as an entity with no parts. It holds the mesh's vertex data with its
 * vertex modifiers, and a graphics shape fetched from the back-end. The shape learns which buffers
 * are dynamic by asking the Vertices object through an Instance callback. update(float) stores the
 * progress and lets Vertices push buffers into the shape through a Streams callback. render then
 * hands over the stored matrix and draws the shape with that same progress.
 */
package net.jalvovel.engine;

import java.nio.ByteBuffer;

import net.jalvovel.engine.mesh.VertexModifier;
import net.jalvovel.engine.mesh.Vertices;
import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.Mesh;

public final class MeshEntity implements Entity {
    private final String res;
    private final Mesh mesh;
    /**
     * Starts as identity, so a mesh rendered before any setTransform call is drawn with an
     * identity matrix.
     */
    private final float[] transform = Mat4.identity();
    private final Vertices vertices;
    private final Graphics.Shape graphics;
    private float progress;

    /**
     * Registry calls this only after graphics.register has run for the same name, so
     * graphics.shape can find the registered mesh.
     */
    MeshEntity(Graphics graphics, String res, Mesh mesh, ByteBuffer bytes, VertexModifier... modifiers) {
        this.res = res;
        this.mesh = mesh;

        // Vertex data of the mesh together with the vertex modifiers that run on it when updated.
        vertices = new Vertices(mesh.vertices(), mesh.vertices(bytes), modifiers);

        // Create the graphics instance for this mesh, telling it which buffers change on update.
        this.graphics = graphics.shape(res, new Graphics.Shape.Instance() {
            @Override
            public boolean dynamic(int buffer) {
                // The vertices field is assigned before graphics.shape is called, so this callback
                // already works if the back-end queries it during construction.
                return vertices.isDynamic(buffer);
            }
        });
    }

    @Override
    public String getResource() {
        return res;
    }

    @Override
    public void getTransform(float[] m) {
        // Mat4.copy takes the destination first: here the caller's array receives this entity's
        // matrix.
        Mat4.copy(m, transform);
    }

    @Override
    public void setTransform(float[] m) {
        Mat4.copy(transform, m);
    }

    @Override
    public int parts() {
        // A mesh is a leaf entity, so getPartId and getPartEntity reject every index.
        return 0;
    }

    @Override
    public String getPartId(int index) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public Entity getPartEntity(int index) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public float getProgress(String id, int local, float frame) {
        // No animation is registered on a plain mesh, so every query yields 0.
        return 0.0f;
    }

    /**
     * Intentionally empty; ModelEntity drives its meshes through update(float) with the value that
     * progress.of returns for the part id.
     */
    @Override
    public void update(Animated.Progress progress) {
    }

    /**
     * The stored progress is reused by render, so drawing and the streamed buffers use the same
     * value.
     */
    public void update(float progress) {
        this.progress = progress;

        // Update the instance with the progress and stream.
        vertices.update(this.progress, new Vertices.Streams() {
            @Override
            public void update(int buffer, ByteBuffer bytes, float progress) {
                // Each buffer that Vertices reports is forwarded to the graphics shape unchanged,
                // together with its progress.
                graphics.update(buffer, bytes, progress);
            }
        });
    }

    @Override
    public void render(Graphics.Locations locations, Graphics.Material material, Graphics.Transform transform) {
        // The matrix is handed to the receiver before drawing so the shape is rendered with this
        // entity's placement.
        transform.set(this.transform);
        graphics.render(locations, material, progress);
    }
}
