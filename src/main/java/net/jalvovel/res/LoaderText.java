/*
 * Reads a whole input stream as UTF-8 text and registers the resulting String under a fixed id,
 * closing the stream whether the read succeeds or fails. The constructor only stores its
 * arguments, so nothing is read until run is called.
 */
package net.jalvovel.res;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * When the update method of this loader is run it will read the stream as UTF-8 text.
 * When completed it will register a String with the specified id.
 */
public final class LoaderText extends LoaderFull {

    private final Registry registry;
    private final String id;
    private final InputStream in;

    public LoaderText(Registry registry, String id, InputStream in) {
        this.registry = registry;
        this.id = id;
        this.in = in;
    }

    @Override
    protected void run() throws Exception {
        try {
            // Bytes are collected first, so a character split across two reads decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 256));
            byte[] buffer = new byte[4096];
            for (int r; (r = in.read(buffer)) != -1; ) {
                // Only the r bytes filled by this read are appended, so a short final read adds no
                // stale bytes.
                out.write(buffer, 0, r);
            }
            // If reading or register throws, nothing is registered, and the exception reaches the
            // caller after the stream is closed.
            registry.register(id, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // This loader owns the stream and closes it on every path.
            in.close();
        }
    }

}
