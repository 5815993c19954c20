/*
 * Maps the three unsigned index widths to their size in bytes and to an accessor that reads and
 * writes int indices stored in a ByteBuffer. forSize picks the narrowest width for a given count.
 * Each constant's access method wraps the buffer as a byte, short or int view whose element 0 is
 * at the buffer's current position. The byte and short views mask values so that they read back as
 * non-negative ints.
 */
package net.jalvovel.mosaic;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public enum IndexType {
    UNSIGNED_BYTE {
        @Override
        public byte bytes() {
            return 1;
        }

        @Override
        public Access access(ByteBuffer buffer) {
            // slice() starts the view at the buffer's current position and resets its order to
            // big-endian, so the source order is copied back.
            final ByteBuffer indices
                = buffer.slice().order(buffer.order());
            return new Access() {
                @Override
                public int get(int i) {
                    // Masking turns the signed byte into 0..255; a stored 200 comes back as 200
                    // rather than -56.
                    return indices.get(i) & 0xFF;
                }

                @Override
                public void set(int i, int v) {
                    indices.put(i, (byte) (v & 0xFF));
                }
            };
        }
    },
    UNSIGNED_SHORT {
        @Override
        public byte bytes() {
            return 2;
        }

        @Override
        public Access access(ByteBuffer buffer) {
            // asShortBuffer starts at the buffer's current position and reads in the buffer's byte
            // order.
            final ShortBuffer indices = buffer.asShortBuffer();
            return new Access() {
                @Override
                public int get(int i) {
                    // Masking yields 0..65535, so 65535 does not read back as -1.
                    return indices.get(i) & 0xFFFF;
                }

                @Override
                public void set(int i, int v) {
                    indices.put(i, (short) (0xFFFF & v));
                }
            };
        }
    },
    UNSIGNED_INT {
        @Override
        public byte bytes() {
            return 4;
        }

        @Override
        public Access access(ByteBuffer buffer) {
            final IntBuffer indices = buffer.asIntBuffer();
            return new Access() {
                @Override
                public int get(int i) {
                    // No mask is applied, so values of 2^31 and above read back as negative ints.
                    return indices.get(i);
                }

                @Override
                public void set(int i, int v) {
                    indices.put(i, v);
                }
            };
        }
    };

    /**
     * count is the number of distinct values, so the largest index is count - 1: 255 gives
     * UNSIGNED_BYTE, 256 gives UNSIGNED_SHORT, and 65536 gives UNSIGNED_INT.
     */
    public static IndexType forSize(int count) {
        return count < 0x100
            ? UNSIGNED_BYTE : count < 0x10000
            ? UNSIGNED_SHORT : UNSIGNED_INT;
    }

    /**
     * i is an element index into the typed view, not a byte offset.
     */
    public interface Access {
        int get(int i);

        void set(int i, int v);
    }

    public abstract byte bytes();

    public abstract Access access(ByteBuffer buffer);
}
