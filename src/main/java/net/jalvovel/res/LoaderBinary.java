package net.jalvovel.res;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * When the update method of this loader is run it will load binary data into memory.
 * When completed it will register a ByteBuffer with the specified id.
 */
public final class LoaderBinary extends LoaderFull {

    private final Registry registry;
    private final String id;
    private final InputStream in;
    private final int size;

    /**
     * A size of -1 means unknown and skips both fixed-size paths below.
     */
    public LoaderBinary(Registry registry, String id, InputStream in) {
        this(registry, id, in, -1);
    }

    public LoaderBinary(Registry registry, String id, InputStream in, int size) {
        this.registry = registry;
        this.id = id;
        this.in = in;
        this.size = size;
    }

    @Override
    protected void run() throws Exception {
        try {
            // Known-size file: one channel read into a direct buffer of exactly size bytes, in
            // native byte order.
            if (in instanceof FileInputStream && size >= 0) {
                FileInputStream fis = (FileInputStream) in;
                FileChannel fc = fis.getChannel();
                ByteBuffer bytes = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                fc.read(bytes);
                ((Buffer) bytes).rewind();
                registry.register(id, bytes);
                return;
            }

            if (size >= 0) {
                ByteBuffer bytes = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                // This path is used only when a single read fills all size bytes. Otherwise
                // control falls through to the generic copy.
                if (Channels.newChannel(in).read(bytes) == size) {
                    ((Buffer) bytes).rewind();
                    registry.register(id, bytes);
                    return;
                }
            }

            // The first buffer is sized to available(). If one read fills it and available() then
            // reports 0, it is used without copying. For example, 100 available and 100 read
            // registers that 100-byte array.
            byte[] buffer = new byte[in.available()];
            ByteArrayOutputStream out = null;
            for (int r; (r = in.read(buffer)) != -1; ) {
                if (out == null) {
                    if (in.available() == 0) break;
                    // More data is pending, so accumulation starts in a stream pre-sized to the
                    // bytes seen so far.
                    out = new ByteArrayOutputStream(buffer.length + in.available());
                }
                out.write(buffer, 0, r);
            }
            if (out != null) buffer = out.toByteArray();
            ByteBuffer bytes = ByteBuffer.allocateDirect(buffer.length).order(ByteOrder.nativeOrder());
            bytes.put(buffer);
            ((Buffer) bytes).rewind();
            registry.register(id, bytes);
        } finally {
            // This loader owns the stream and closes it on every path, including early returns and
            // exceptions.
            in.close();
        }
    }

}
