/*
 * Describes one vertex data attribute: a component type, 1 to 4 components per element and a
 * number of frames, with typed read and write access over a byte buffer. The size methods report
 * frames × size × type width for the whole attribute and size × type width for one frame. The
 * accessor from access() treats element i as the components from i × size to i × size + size − 1,
 * in units of the type, and converts between the stored type and float or int arrays. Unsigned
 * types are masked, so stored values wrap modulo their width.
 */
package net.jalvovel.mosaic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Vertex data attribute.
 */
public final class Attribute {

    // ----[ Construction ]-----------------------------------------------------------------------


    public Attribute(String name, AttributeType type, byte size) {
        // Single-frame attribute.
        this(name, type, size, 1);
    }


    public Attribute(String name, AttributeType type, byte size, int frames) {
        if (name == null || type == null)
            throw new NullPointerException();
        // A size outside 1..4 or a frame count below 1 is rejected before any field is set.
        if (size < 1 || size > 4 || frames < 1)
            throw new IllegalArgumentException();

        this.name = name;
        this.type = type;
        this.size = size;
        this.frames = frames;
    }


    // ---[ Attribute Data ]----------------------------------------------------------------------


    private final String name;


    public String name() {
        return name;
    }


    private final AttributeType type;


    /**
     * Data type.
     */
    public AttributeType type() {
        return type;
    }


    private final byte size;


    /**
     * Number of data componets of this attribute ({@code 1 <= size <= 4}).
     */
    public byte size() {
        return size;
    }


    private final int frames;


    /**
     * Number of frames.
     */
    public int frames() {
        return frames;
    }


    /**
     * Example: FLOAT with size 3 and 2 frames gives 2 × 3 × 4 = 24 bytes.
     */
    public int bytes() {
        return frames * size * type.bytes();
    }


    /**
     * Same as bytes() for one frame, e.g. FLOAT with size 3 gives 12.
     */
    public int frameBytes() {
        return size * type.bytes();
    }


    // ---[ Data Access ]-------------------------------------------------------------------------


    public Access access(ByteBuffer buffer) {
        // The FLOAT, UNSIGNED_SHORT and UNSIGNED_INT views start at the buffer's current position
        // and use its byte order at this moment, so the order must be set before calling.
        switch (type) {
            case FLOAT: {
                final FloatBuffer coordinates = buffer.asFloatBuffer();
                return new Access() {

                    public int size() {
                        return size;
                    }


                    // Each bulk call first sets the view's position, so whatever position an
                    // earlier call left does not matter.
                    public void get(int i, float[] coord) {
                        ((Buffer) coordinates).position(size * i);
                        coordinates.get(coord, 0, size);
                    }


                    public void set(int i, float[] coord) {
                        ((Buffer) coordinates).position(size * i);
                        coordinates.put(coord, 0, size);
                    }


                    // The cast through long truncates toward zero, e.g. 2.7f becomes 2 and -1.5f
                    // becomes -1.
                    public void get(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = (int) (long) coordinates.get(k + j);
                    }


                    public void set(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, coord[j]);
                    }
                };
            }


            case UNSIGNED_BYTE: {
                final ByteBuffer coordinates = buffer.slice().order(buffer.order());
                return new Access() {

                    public int size() {
                        return size;
                    }


                    // Masking reads the byte as unsigned, so a stored 0xFF gives 255 rather than
                    // -1.
                    public void get(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = coordinates.get(k + j) & 0xff;
                    }


                    // The float is truncated and only the low 8 bits are kept, e.g. 300.9f becomes
                    // 300 and is stored as 44.
                    public void set(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, (byte) ((long) coord[j] & 0xffL));
                    }


                    public void get(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = coordinates.get(k + j) & 0xff;
                    }


                    public void set(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, (byte) (coord[j] & 0xff));
                    }
                };
            }


            case UNSIGNED_SHORT: {
                final ShortBuffer coordinates = buffer.asShortBuffer();
                return new Access() {

                    public int size() {
                        return size;
                    }


                    // Masking reads the short as unsigned, e.g. a stored 0xFFFF gives 65535.
                    public void get(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = coordinates.get(k + j) & 0xffff;
                    }


                    // Only the low 16 bits are kept, e.g. 70000f is stored as 4464.
                    public void set(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, (short) ((long) coord[j] & 0xffffL));
                    }


                    public void get(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = coordinates.get(k + j) & 0xffff;
                    }


                    public void set(int i, int[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, (short) (coord[j] & 0xffff));
                    }
                };
            }


            case UNSIGNED_INT: {
                final IntBuffer coordinates = buffer.asIntBuffer();
                return new Access() {

                    public int size() {
                        return size;
                    }


                    // The long mask reads the int as unsigned in 0..2^32−1 before widening to
                    // float, so a stored -1 reads as about 4.29e9.
                    public void get(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coord[j] = coordinates.get(k + j) & 0xffffffffL;
                    }


                    public void set(int i, float[] coord) {
                        int k = i * size;
                        for (int j = 0; j < size; j++)
                            coordinates.put(k + j, (int) ((long) coord[j] & 0xffffffffL));
                    }


                    // A plain bulk copy with no masking, so stored values at or above 2^31 come
                    // back as negative ints.
                    public void get(int i, int[] coord) {
                        ((Buffer) coordinates).position(size * i);
                        coordinates.get(coord, 0, size);
                    }


                    public void set(int i, int[] coord) {
                        ((Buffer) coordinates).position(size * i);
                        coordinates.put(coord, 0, size);
                    }
                };
            }


            // All four constants have cases above, so this branch is reached only by a constant
            // without one.
            default:
                throw new UnsupportedOperationException();
        }
    }


    /**
     * Every get and set copies exactly size() components of element i, so the array passed in must
     * hold at least that many.
     */
    public static interface Access {

        int size();
        void get(int i, float[] coord);
        void set(int i, float[] coord);
        void get(int i, int[] coord);
        void set(int i, int[] coord);
    }
}
