/*
 * Pairs vertex coordinates with triangle indices and defines one packed buffer layout: vertex
 * bytes first, index bytes right after them. bytes gives the total size. vertices(ByteBuffer) and
 * triangles(ByteBuffer) return views over those two regions, measured from the caller's current
 * position.
 */
package net.jalvovel.mosaic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Mesh {
    private final Coordinates vertices;
    private final Indices triangles;

    public Mesh(Coordinates vertices, Indices triangles) {
        if (vertices == null || triangles == null) {
            throw new NullPointerException();
        }
        this.vertices  = vertices;
        this.triangles = triangles;
    }

    public Coordinates vertices() {
        return vertices;
    }

    public Indices triangles() {
        return triangles;
    }

    public int bytes() {
        return vertices.bytes() + triangles.bytes();
    }

    public ByteBuffer vertices(ByteBuffer bytes) {
        // Slicing copies the buffer first, so the caller's position and limit stay unchanged. The
        // byte order is copied back because slice resets it.
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        ((Buffer) buffer).position(0).limit(vertices().bytes());
        return buffer.slice().order(buffer.order());
    }

    public ByteBuffer triangles(ByteBuffer bytes) {
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        ((Buffer) buffer).position(vertices().bytes()).limit(bytes());
        return buffer.slice().order(buffer.order());
    }
}
