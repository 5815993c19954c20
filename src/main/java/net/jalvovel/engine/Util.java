/*
 * Copies typed vertex-attribute or index data from a ByteBuffer into a new primitive array
 * matching the declared component type. The array is returned as Object, so callers cast it.
 * Attribute reads take either one frame or, when the frame is negative, all frames; index reads
 * take count values from the buffer's current position.
 */
package net.jalvovel.engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.IndexType;

public final class Util {
    public static Object array(Attribute attribute, ByteBuffer bytes) {
        // With count 1 and a negative frame, this reads size() times frames() values.
        return array(attribute, bytes, 1, -1);
    }

    public static Object array(Attribute attribute, ByteBuffer bytes, int count) {
        return array(attribute, bytes, count, -1);
    }

    /**
     * For example, size 3, count 10 and frame 2 give 30 values, starting at element 60. With frame
     * -1 and 4 frames, 120 values are read from element 0.
     */
    public static Object array(Attribute attribute, ByteBuffer bytes, int count, int frame) {
        // A negative frame reads all frames of the attribute.
        if (frame < 0) {
            count *= attribute.frames();
            frame = 0;
        }

        // A frame holds count elements of size() values each.
        switch (attribute.type()) {
            case UNSIGNED_BYTE: {
                byte[] array = new byte[attribute.size() * count];
                ((Buffer) bytes).position(frame * count * attribute.size());
                bytes.get(array);
                ((Buffer) bytes).rewind();
                return array;
            }
            case UNSIGNED_SHORT: {
                short[] array = new short[attribute.size() * count];
                // The view buffer has its own position, counted in shorts, so the source
                // ByteBuffer's position is left untouched.
                ShortBuffer buffer = bytes.asShortBuffer();
                ((Buffer) buffer).position(frame * count * attribute.size());
                buffer.get(array);
                return array;
            }
            case UNSIGNED_INT: {
                int[] array = new int[attribute.size() * count];
                IntBuffer buffer = bytes.asIntBuffer();
                ((Buffer) buffer).position(frame * count * attribute.size());
                buffer.get(array);
                return array;
            }
            case FLOAT: {
                float[] array = new float[attribute.size() * count];
                FloatBuffer buffer = bytes.asFloatBuffer();
                ((Buffer) buffer).position(frame * count * attribute.size());
                buffer.get(array);
                return array;
            }
        }

        // Any component type other than the four handled ones gives null.
        return null;
    }

    public static Object array(IndexType type, ByteBuffer bytes, int count) {
        switch (type) {
            case UNSIGNED_BYTE: {
                byte[] array = new byte[count];
                // Byte indices are read from the buffer's current position, and the buffer is then
                // rewound to 0.
                bytes.get(array);
                ((Buffer) bytes).rewind();
                return array;
            }
            case UNSIGNED_SHORT: {
                short[] array = new short[count];
                // The view starts at the ByteBuffer's current position and uses its byte order.
                ShortBuffer buffer = bytes.asShortBuffer();
                buffer.get(array);
                return array;
            }
            case UNSIGNED_INT: {
                int[] array = new int[count];
                IntBuffer buffer = bytes.asIntBuffer();
                buffer.get(array);
                return array;
            }
        }

        // Any index type other than the three handled ones gives null.
        return null;
    }

    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private Util() {}
}
