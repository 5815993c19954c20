package net.jalvovel.res;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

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
                // Reads until size bytes are in or the stream ends, and registers what was read.
                ReadableByteChannel channel = Channels.newChannel(in);
                while (bytes.hasRemaining() && channel.read(bytes) != -1) {
                }
                ((Buffer) bytes).flip();
                registry.register(id, bytes);
                return;
            }

            // Unknown size: reads to the end of the stream, whatever available() says meanwhile.
            byte[] buffer = new byte[Math.max(in.available(), 4096)];
            ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
            for (int r; (r = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, r);
            }
            buffer = out.toByteArray();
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
