package net.jalvovel.res.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        // decodeStream returns null for undecodable data. That null is registered under id, and
        // the loader still finishes with progress 1.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        registry.register(id, bitmap);
    }

}
