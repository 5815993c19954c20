package net.jalvovel.mosaic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Vertex coordinates data.
 */
public final class Coordinates {

    // ----[ Construction ]-----------------------------------------------------------------------


    public Coordinates(int count, Attribute... attributes) {
        // Zero vertices are allowed. A null attributes array throws NullPointerException when its
        // length is read.
        if (count < 0)
            throw new IllegalArgumentException();

        this.count = count;
        this.attributes = new Attribute[attributes.length];
        for (int i = 0; i < this.attributes.length; i++) {
            if (attributes[i] == null)
                throw new NullPointerException();
            this.attributes[i] = attributes[i];
        }
    }


    // ----[ Vertex Coordinates ]-----------------------------------------------------------------


    private final int count;


    /**
     * Number of vertices with this coordinates.
     */
    public int count() {
        return count;
    }


    private final Attribute[] attributes;


    /**
     * Number of vertex attributes.
     */
    public int attributes() {
        return attributes.length;
    }


    public Attribute attribute(int index) {
        return attributes[index];
    }


    // ----[ Serialization and Deserialization ]--------------------------------------------------


    /**
     * Total number of bytes of all attributes for all vertices.
     */
    public int bytes() {
        int bytes = 0;
        for (Attribute attr : attributes)
            bytes += attr.bytes();
        // Per-vertex size times count, e.g. attributes of 12 and 8 bytes for 100 vertices give
        // 2000.
        return bytes * count;
    }


    /**
     * Split buffer into attributes.
     *
     * @param bytes Byte buffer containing coordinates data.
     * @return A coordinates buffer for each attribute.
     */
    public ByteBuffer[] attributes(ByteBuffer bytes) {
        // Data is not interleaved. All vertices of attribute 0 come first, then all of attribute
        // 1, and so on.
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        int pos = 0;
        ByteBuffer[] buffers = new ByteBuffer[attributes.length];
        for (int i = 0; i < buffers.length; i++) {
            // e.g. 12 bytes per vertex for 100 vertices gives a 1200-byte block, [0, 1200) for the
            // first attribute. A buffer shorter than bytes() makes the limit call throw.
            int size = attributes[i].bytes() * count;
            ((Buffer) buffer).position(pos).limit(pos + size);
            buffers[i] = buffer.slice().order(buffer.order());
            pos += size;
        }
        return buffers;
    }
}
