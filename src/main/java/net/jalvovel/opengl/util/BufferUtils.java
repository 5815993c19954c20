/*
 * Creates int buffers backed by direct memory in native byte order, the layout that GL calls
 * taking a java.nio buffer read.
 */
package net.jalvovel.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Utility class with helper methods for creating buffers that OpenGL can read.
 */
public final class BufferUtils {

    /**
     * Allocates a direct int buffer in native byte order.
     *
     * @param n number of ints
     * @return the new buffer
     */
    public static IntBuffer createIntBuffer(int n) {
        // Each int takes four bytes, so n = 16 allocates 64 bytes and yields a view of capacity 16
        // positioned at zero.
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    private BufferUtils() {
    }

}
