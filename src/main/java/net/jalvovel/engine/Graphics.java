package net.jalvovel.engine;

import java.nio.ByteBuffer;

import net.jalvovel.mosaic.Mesh;
import net.jalvovel.mosaic.Texture;

/**
 * Back-end that owns the meshes and textures registered under a resource url. Lookups for a url
 * that was never registered return null.
 */
public interface Graphics {
    /**
     * Register the texture.
     *
     * @param resource The texture resource url
     * @param image    The image resource
     * @param bytes    The image content bytes
     * @param settings The texture settings
     */
    void register(String resource, Image image, ByteBuffer bytes, Texture settings);

    /**
     * Registers a mesh into a graphics structure.
     *
     * @param resource The mesh resource url
     * @param mesh     The mesh description
     * @param bytes    The mesh content bytes
     */
    void register(String resource, Mesh mesh, ByteBuffer bytes);


    /**
     * Fetches a registered shape by resource url.
     *
     * @param resource The resource url of the mesh
     * @param instance The shape instance
     * @return The shape or null
     */
    Shape shape(String resource, Shape.Instance instance);

    /**
     * Fetches a registered texture by resource url.
     *
     * @param resource The resource url of the image
     * @return The texture or null
     */
    Surface surface(String resource);

    public static interface Shape {
        public static interface Instance {
            /**
             * Tells the back-end whether the vertex buffer with this index is rewritten by later
             * update calls.
             */
            boolean dynamic(int buffer);
        }

        /**
         * Updates a vertex buffer of the shape.
         */
        void update(int index, ByteBuffer bytes, float progress);

        /**
         * Renders the shape.
         *
         * @param locations The shader program locations
         */
        void render(Locations locations, Material material, float progress);
    }

    public static interface Surface {
        /**
         * Reported per texture by the back-end.
         */
        boolean alpha();

        /**
         * Bind the texture for use on a particular texture unit.
         *
         * @param unit The unit
         */
        void bind(int unit);
    }

    public static interface Material {
        /**
         * Resolves a texture by name while a shape renders.
         */
        Surface texture(String name);
    }

    public static interface Transform {
        /**
         * Receives the 16-float entity-to-world matrix before a shape renders.
         */
        void set(float[] m);
    }

    public static interface Locations {
        /**
         * Returns the shader location of a named vertex attribute.
         */
        int attribute(String name);
    }
}
