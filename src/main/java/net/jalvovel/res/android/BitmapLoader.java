package net.jalvovel.res.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.jalvovel.res.LoaderFull;
import net.jalvovel.res.Registry;

/**
 * Loads a Bitmap object into memory.
 */
public final class BitmapLoader extends LoaderFull {

    private final Registry registry;
    private final String id;
    private final InputStream in;
    private final BitmapFactory.Options options;

    /**
     * Null options makes BitmapFactory decode with its defaults.
     */
    public BitmapLoader(Registry registry, String id, InputStream in) {
        this(registry, id, in, null);
    }

    public BitmapLoader(Registry registry, String id, InputStream in, BitmapFactory.Options options) {
        this.registry = registry;
        this.id = id;
        this.in = in;
        this.options = options;
    }

    @Override
    protected void run() throws Exception {
        // decodeStream returns null for undecodable data, which fails the load. This loader owns
        // the stream and closes it on every path.
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) throw new IOException("Could NOT decode '" + id + "'");
            registry.register(id, bitmap);
        } finally {
            in.close();
        }
    }

}
