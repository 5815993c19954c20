/*
 * Uploads images and meshes into GL textures and buffers keyed by resource name, then hands out
 * surfaces and drawable shapes that read from those maps. register stores either a texture or a
 * mesh's vertex and index buffers; shape wraps a stored mesh in a GLShape that may own extra
 * one-frame buffers for dynamic attributes. GLShape.render points each attribute the pass's
 * program uses at the chosen frame's bytes and draws each triangle group with its own texture.
 * Every buffer made through buffer() is tracked in one list, so dispose deletes textures and
 * buffers together and empties all three collections.
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.*;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Image;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.AttributeType;
import net.jalvovel.mosaic.Coordinates;
import net.jalvovel.mosaic.IndexGroup;
import net.jalvovel.mosaic.IndexType;
import net.jalvovel.mosaic.Indices;
import net.jalvovel.mosaic.Mesh;
import net.jalvovel.mosaic.Texture;

/**
 * The engine's graphics back-end on OpenGL ES 2.0; every call must come from the GL thread.
 * Textures are stored bottom row first, so v = 0 is the image's bottom edge, as it is in a
 * framebuffer's texture (Blit draws both the same way up). Mesh texcoords count v from the bottom.
 */
public final class Context implements Graphics {

    /**
     * Textures by resource name; surface reads this map and dispose deletes every texture in it.
     */
    private final HashMap<String, GLSurface> surfaces = new HashMap<>();
    /**
     * Registered meshes by resource name; shape returns null for a name that is not in here.
     */
    private final HashMap<String, Geometry> meshes = new HashMap<>();
    // Every GL buffer made here, static or dynamic, so dispose can delete them all.
    private final ArrayList<Integer> buffers = new ArrayList<>();
    /**
     * One-element scratch array for the glGen and glDelete calls, which take arrays; it is shared,
     * so its value is only meaningful right after such a call.
     */
    private final int[] id = new int[1];

    /**
     * Picks filter and wrap modes from the settings, reduces them for sizes that are not powers of
     * two, uploads the image bottom row first, and records the texture with the image's alpha flag
     * under resource.
     */
    @Override
    public void register(final String resource, final Image image, final ByteBuffer bytes, final Texture settings) {
        // A texture without a settings file gets the defaults: clamp, bilinear, no mipmaps.
        final Texture s = settings != null ? settings : new Texture();
        final int width = image.width();
        final int height = image.height();
        // Any format other than RGBA is uploaded as one alpha byte per pixel.
        final int format = image.format() == Image.Format.RGBA ? GL_RGBA : GL_ALPHA;
        // ES 2.0 samples a texture that is not a power of two only with clamping and without
        // mipmaps; anything else leaves it incomplete (black).
        final boolean pot = (width & (width - 1)) == 0 && (height & (height - 1)) == 0;
        // Example: a 256x128 image keeps requested mipmaps, while a 300x128 one never gets them,
        // because 300 & 299 is 296; a zero size also passes the test, since 0 & -1 is 0.
        final boolean mipmaps = s.mipmaps() && pot;
        final int min;
        // POINT maps to nearest filtering, BILINEAR to linear within one mip level, and any other
        // filter to linear between levels; without mipmaps both linear choices become plain
        // GL_LINEAR.
        switch (s.filter()) {
            case POINT: min = mipmaps ? GL_NEAREST_MIPMAP_NEAREST : GL_NEAREST; break;
            case BILINEAR: min = mipmaps ? GL_LINEAR_MIPMAP_NEAREST : GL_LINEAR; break;
            default: min = mipmaps ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR; break;
        }
        // Magnification has no mip levels, so only point versus linear matters here.
        final int mag = s.filter() == Texture.Filter.POINT ? GL_NEAREST : GL_LINEAR;
        // REPEAT is honoured only for power-of-two sizes; every other case clamps both axes.
        final int wrap = s.wrap() == Texture.Wrap.REPEAT && pot ? GL_REPEAT : GL_CLAMP_TO_EDGE;

        // The generated name lands in the shared scratch array and is copied out at once, before
        // any other call reuses it.
        glGenTextures(1, this.id, 0);
        final int texture = this.id[0];
        // This binds on the active unit; the texture is bound again where it is used.
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, min);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, mag);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap);
        // The rows are repacked without padding, so one-byte alpha rows of any width need
        // alignment 1. 4 is the GL default, put back after the upload.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        // bottomUp gets the tight row length, e.g. 40 bytes for a 10-pixel RGBA row and 10 for an
        // alpha row, and returns a fresh buffer, so the caller's bytes keep their position.
        glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, format, GL_UNSIGNED_BYTE,
                bottomUp(bytes, width * (format == GL_RGBA ? 4 : 1), height));
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        // Mipmaps are built from level 0 after the upload, and only when the size check above
        // allowed them.
        if (mipmaps) {
            glGenerateMipmap(GL_TEXTURE_2D);
        }
        // Unbinding keeps the new texture from staying attached to whichever unit was active.
        glBindTexture(GL_TEXTURE_2D, 0);
        this.surfaces.put(resource, new GLSurface(texture, image.alpha()));
    }

    /**
     * Copies the mesh's vertex and triangle bytes into two new static GL buffers and keeps the
     * vertex slice as well, because GLShape seeds dynamic attribute buffers from it.
     */
    @Override
    public void register(final String resource, final Mesh mesh, final ByteBuffer bytes) {
        final ByteBuffer vertices = mesh.vertices(bytes);
        final ByteBuffer triangles = mesh.triangles(bytes);
        final int vbo = buffer();
        final int ibo = buffer();
        // Each buffer is bound, filled with all its remaining bytes and unbound again, so no
        // binding is left behind for a pass.
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, vertices.remaining(), vertices, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, triangles.remaining(), triangles, GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        this.meshes.put(resource, new Geometry(mesh, vertices, vbo, ibo));
    }

    /**
     * Returns null when no mesh was registered under resource; otherwise a new GLShape on every
     * call, so each instance gets its own dynamic buffers.
     */
    @Override
    public Shape shape(final String resource, final Shape.Instance instance) {
        final Geometry geometry = this.meshes.get(resource);
        return geometry != null ? new GLShape(geometry, instance) : null;
    }

    @Override
    public Surface surface(final String resource) {
        return this.surfaces.get(resource);
    }

    /**
     * Deletes every texture and every tracked buffer, including dynamic ones made by shapes, then
     * forgets them; shapes and surfaces handed out earlier then refer to deleted GL names.
     */
    public void dispose() {
        for (final GLSurface surface : this.surfaces.values()) {
            this.id[0] = surface.id;
            glDeleteTextures(1, this.id, 0);
        }
        for (final int buffer : this.buffers) {
            this.id[0] = buffer;
            glDeleteBuffers(1, this.id, 0);
        }
        this.surfaces.clear();
        this.meshes.clear();
        this.buffers.clear();
    }

    /**
     * Generates one GL buffer name and records it, so every buffer from register or GLShape is
     * deleted by dispose.
     */
    private int buffer() {
        glGenBuffers(1, this.id, 0);
        this.buffers.add(this.id[0]);
        return this.id[0];
    }

    /**
     * Copies the rows of a top-down image (an Android bitmap) in reverse order and drops any row
     * padding: the stride is the byte count over the height.
     */
    private static ByteBuffer bottomUp(final ByteBuffer bytes, final int row, final int height) {
        final int start = bytes.position();
        // Example: 3 rows of 10 RGBA pixels padded to 48 bytes give 144 remaining bytes, so stride
        // is 48 and row is 40, and the 8 padding bytes of each row are skipped.
        final int stride = bytes.remaining() / height;
        // A duplicate moves its own position and limit, leaving the caller's buffer as it was.
        final ByteBuffer src = bytes.duplicate();
        // Direct and in native order because GL reads this memory itself.
        final ByteBuffer dst = ByteBuffer.allocateDirect(row * height).order(ByteOrder.nativeOrder());
        // Walks the source rows from last to first, so the source's last row becomes the first row
        // written.
        for (int y = height - 1; y >= 0; --y) {
            ((Buffer) src).limit(start + y * stride + row).position(start + y * stride);
            dst.put(src);
        }
        ((Buffer) dst).position(0);
        return dst;
    }

    /**
     * Maps an attribute's component type to the GL enum; any type not listed becomes GL_FLOAT.
     */
    private static int type(final AttributeType type) {
        switch (type) {
            case UNSIGNED_BYTE: return GL_UNSIGNED_BYTE;
            case UNSIGNED_SHORT: return GL_UNSIGNED_SHORT;
            case UNSIGNED_INT: return GL_UNSIGNED_INT;
            default: return GL_FLOAT;
        }
    }

    /**
     * Maps an index type to the enum glDrawElements takes; anything other than byte and short is
     * treated as 32-bit.
     */
    private static int type(final IndexType type) {
        switch (type) {
            case UNSIGNED_BYTE: return GL_UNSIGNED_BYTE;
            case UNSIGNED_SHORT: return GL_UNSIGNED_SHORT;
            default: return GL_UNSIGNED_INT;
        }
    }

    /**
     * A registered texture's GL name and whether its image has alpha; the flag only reports the
     * image and sets no GL state.
     */
    private static final class GLSurface implements Surface {
        final int id;
        final boolean alpha;

        GLSurface(final int id, final boolean alpha) {
            this.id = id;
            this.alpha = alpha;
        }

        @Override
        public boolean alpha() {
            return this.alpha;
        }

        @Override
        public void bind(final int unit) {
            // The unit stays active afterwards.
            glActiveTexture(GL_TEXTURE0 + unit);
            glBindTexture(GL_TEXTURE_2D, this.id);
        }
    }

    /**
     * A registered mesh: its vertex data (each attribute's frames back to back) in one buffer and
     * its indices (the triangle groups back to back) in another.
     */
    private static final class Geometry {
        final Mesh mesh;
        /**
         * The vertex slice of the loaded bytes, kept so GLShape can fill each dynamic attribute's
         * buffer with its first frame.
         */
        final ByteBuffer vertices;
        final int vbo;
        final int ibo;

        Geometry(final Mesh mesh, final ByteBuffer vertices, final int vbo, final int ibo) {
            this.mesh = mesh;
            this.vertices = vertices;
            this.vbo = vbo;
            this.ibo = ibo;
        }
    }

    /**
     * A drawable instance of one Geometry: static attributes read straight from the shared vertex
     * buffer, dynamic ones from their own one-frame buffer that update rewrites.
     */
    private final class GLShape implements Shape {
        private final Geometry geometry;
        // The own buffer of each dynamic attribute (one frame), 0 for a static one.
        private final int[] dynamic;
        // Locations enabled by the current render, -1 where none.
        private final int[] enabled;

        GLShape(final Geometry geometry, final Shape.Instance instance) {
            this.geometry = geometry;
            final Coordinates coordinates = geometry.mesh.vertices();
            // Both arrays are sized by the attribute count and indexed by an attribute's position
            // in the mesh.
            this.dynamic = new int[coordinates.attributes()];
            this.enabled = new int[coordinates.attributes()];
            // Slices of the vertex data, one per attribute, each holding all of that attribute's
            // frames.
            final ByteBuffer[] attributes = coordinates.attributes(geometry.vertices);
            for (int i = 0; i < this.dynamic.length; ++i) {
                if (instance.dynamic(i)) {
                    // One frame is the per-vertex frame size times the vertex count, e.g. 12 bytes
                    // times 100 vertices gives 1200.
                    final int size = coordinates.attribute(i).frameBytes() * coordinates.count();
                    // Holds the first frame as loaded until the first update.
                    ((Buffer) attributes[i]).limit(size);
                    // Made through buffer(), so dispose deletes it with the others.
                    this.dynamic[i] = buffer();
                    glBindBuffer(GL_ARRAY_BUFFER, this.dynamic[i]);
                    glBufferData(GL_ARRAY_BUFFER, size, attributes[i], GL_DYNAMIC_DRAW);
                }
            }
            // Unbound once after the loop, since each dynamic attribute bound its own buffer in
            // turn.
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }

        /**
         * Overwrites a dynamic attribute's buffer from offset 0 with the given frame; index must
         * name an attribute the instance marked dynamic, since for any other the entry is 0 and no
         * buffer of this shape is bound.
         */
        @Override
        public void update(final int index, final ByteBuffer bytes, final float progress) {
            // bytes holds the one frame that the progress picked, already modified.
            glBindBuffer(GL_ARRAY_BUFFER, this.dynamic[index]);
            // bytes must fit in the one frame the buffer was created with.
            glBufferSubData(GL_ARRAY_BUFFER, 0, bytes.remaining(), bytes);
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }

        /**
         * Points each attribute the program uses at its frame, draws every triangle group after
         * binding its texture to unit 0, then disables exactly the attributes it enabled.
         */
        @Override
        public void render(final Locations locations, final Material material, final float progress) {
            final Coordinates coordinates = this.geometry.mesh.vertices();
            final int count = coordinates.count();
            // The frame is picked as engine.mesh.Vertices picks it: the nearest one to the clamped
            // progress, e.g. 5 frames at 0.6 give frame 2.
            final float p = Math.max(0f, Math.min(progress, 1f));
            // offset tracks where each attribute's frames start in the static vertex buffer; it
            // advances for every attribute, used or not, because the attributes lie back to back.
            int offset = 0;
            for (int i = 0; i < this.enabled.length; ++i) {
                final Attribute attribute = coordinates.attribute(i);
                final int location = locations.attribute(attribute.name());
                this.enabled[i] = location;
                if (location >= 0) {
                    // A one-frame attribute always gets frame 0, and p of 1 always gives the last
                    // frame.
                    final int frame = Math.round((attribute.frames() - 1) * p);
                    // The pointer takes the buffer bound at this call.
                    glBindBuffer(GL_ARRAY_BUFFER, this.dynamic[i] != 0 ? this.dynamic[i] : this.geometry.vbo);
                    // Stride 0 means tightly packed, and integer types are normalized to 0..1
                    // while floats pass through. A dynamic buffer starts at 0 since it holds one
                    // frame; the static buffer is addressed at the attribute's start plus frame ×
                    // count × frameBytes, e.g. frame 2 of 100 vertices at 12 bytes is offset +
                    // 2400.
                    glVertexAttribPointer(location, attribute.size(), type(attribute.type()),
                            attribute.type().isInteger(), 0,
                            this.dynamic[i] != 0 ? 0 : offset + frame * count * attribute.frameBytes());
                    glEnableVertexAttribArray(location);
                }
                // Skips this attribute's whole block, bytes() per vertex times the vertex count.
                offset += attribute.bytes() * count;
            }
            glBindBuffer(GL_ARRAY_BUFFER, 0);

            // The element buffer stays bound for all groups, and start is a byte offset into it.
            final Indices triangles = this.geometry.mesh.triangles();
            final int type = type(triangles.type());
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, this.geometry.ibo);
            int start = 0;
            for (int i = 0, n = triangles.groups(); i < n; ++i) {
                final IndexGroup group = triangles.group(i);
                // A null surface binds nothing, so what the pass bound on unit 0 stays.
                final Surface surface = material.texture(group.name());
                if (surface != null) {
                    surface.bind(0);
                }
                // A group with no indices skips the draw; its texture may still have been bound
                // above.
                if (group.count() > 0) {
                    glDrawElements(GL_TRIANGLES, group.count(), type, start);
                }
                // Advances by the group's index count times the index size, e.g. 30 short indices
                // move start by 60 bytes.
                start += group.count() * triangles.type().bytes();
            }
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

            // Disables only what this render enabled, so attribute arrays do not stay enabled for
            // the next shape or pass.
            for (final int location : this.enabled) {
                if (location >= 0) {
                    glDisableVertexAttribArray(location);
                }
            }
        }
    }
}
