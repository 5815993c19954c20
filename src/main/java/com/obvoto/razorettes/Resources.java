/*
 * Loads app assets into a map keyed by path id, which get reads back with an unchecked cast. load
 * and loadAsync both wrap a LoaderMulti around SpecificLoaders, which picks a loader per source by
 * extension and expands extensionless names as asset folders, recursively. When a loader delivers
 * an object, SpecificLoaders.register reshapes it (bitmaps into an Image plus its pixel bytes,
 * typed JSON into parsed objects) before it goes into the map. The async variant runs each file
 * loader on one executor shared by all loads.
 */
package com.obvoto.razorettes;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalvovel.engine.Image;
import net.jalvovel.gui.Atlas;
import net.jalvovel.gui.Layout;
import net.jalvovel.mosaic.JSON;
import net.jalvovel.res.Loader;
import net.jalvovel.res.LoaderBinary;
import net.jalvovel.res.LoaderExecution;
import net.jalvovel.res.LoaderMulti;
import net.jalvovel.res.LoaderText;
import net.jalvovel.res.Registry;
import net.jalvovel.res.android.BitmapLoader;

public final class Resources {

  private final HashMap<String, Object> resources = new HashMap<String, Object>();
  private final AssetManager assetManager;
  private final ExecutorService service;


  public Resources(AssetManager assetManager) {
    this.assetManager = assetManager;
    // One thread, so background file loaders run one after another.
    service = Executors.newSingleThreadExecutor();
  }

  public String[] ids() {
    return resources.keySet().toArray(new String[resources.size()]);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(String id) {
    return (T)resources.get(id);
  }

  public Loader load(String... sources) {
    return new LoaderMulti(new SpecificLoaders(false), sources);
  }

  public Loader loadAsync(String... sources) {
    return new LoaderMulti(new SpecificLoaders(true), sources);
  }

  private class SpecificLoaders implements LoaderMulti.Loaders, Registry {

    /**
     * Final sink that writes into the map; the outer register reshapes objects first and then
     * passes them here.
     */
    private final Registry registry = new Registry() {
      public void register(String id, Object object) {
        resources.put(id, object);
      }
    };

    private final boolean async;

    SpecificLoaders(boolean async) {
      this.async = async;
    }

    @Override
    public Loader loader(String source) {
      // A source without a dot is tried as an asset folder; an empty listing falls through, and
      // with lastIndexOf returning -1 the whole name becomes the extension.
      if (source.indexOf('.') < 0) {
        try {
          String[] sources = assetManager.list(source);
          if (sources.length > 0) {
            for (int i = 0; i < sources.length; i++) {
              sources[i] = source + "/" + sources[i];
            }
            // Passing this keeps the same async flag and lets subfolders expand in turn.
            return new LoaderMulti(this, sources);
          }
        } catch (IOException e) {
          return null;
        }
      }

      int index = source.lastIndexOf('.');
      String ext = source.substring(index + 1);
      ext = ext.toLowerCase();
      if ("bytes".equals(ext)) {
        try {
          // The descriptor gives the asset's length up front, which LoaderBinary receives as the
          // size.
          AssetFileDescriptor fd = assetManager.openFd(source);
          return makeAsync(new LoaderBinary(this, source,
                            fd.createInputStream(), (int)fd.getLength()));
        } catch (IOException e) {
          return null;
        }

      } else {
        InputStream in;
        try {
          in = assetManager.open(source);
        } catch (IOException e) {
          return null;
        }

        switch (ext) {

          // Textures.
          case "png":
          case "jpg":
          case "jpeg":
            return makeAsync(new BitmapLoader(this, source, in));

          // Text files.
          case "glsl":
          case "vert":
          case "frag":
          case "json":
            return makeAsync(new LoaderText(this, source, in));
          
          default:
            // No loader takes the stream, so it is closed here.
            try {
              in.close();
            } catch (IOException e) {
              // nothing was read from it
            }
            break;

        }
      }

      return null;
    }

    @Override
    public void register(String id, Object obj) {
      // Ids are given a leading slash, so "glsl/blit.vert" is stored as "/glsl/blit.vert", the
      // form Loading reads.
      if (id.charAt(0) != '/') {
        id = '/' + id;
      }

      // Texture images.
      if (obj instanceof Bitmap) {

        // The file extension is stripped: "/gui/title.png" becomes "/gui/title", stored as
        // "/gui/title.image" and "/gui/title.image.bytes".
        registerImage(id.substring(0, id.lastIndexOf('.')), (Bitmap)obj);

      // Special JSON files.
      } else if (id.endsWith(".json") && obj instanceof String) {

        // Type comes from the part before .json: "/a/b.anim.json" gives "anim" and id "/a/b.anim";
        // "/loading/layout.json" has no dot left, so the last path segment "layout" is used and
        // the id becomes "/loading/layout".
        id = id.substring(0, id.length() - ".json".length());

        int index = id.lastIndexOf('.');
        String ext;
        if (index >= 0) {
          ext = id.substring(index + 1);
        } else {
          index = id.lastIndexOf('/');
          if (index >= 0) {
            ext = id.substring(index + 1);
          } else {
            ext = id;
          }
        }
        ext = ext.toLowerCase();

        switch (ext) {
          case "anim": registry.register(id, JSON.animation((String)obj)); break;
          case "scene": registry.register(id, JSON.scene((String)obj)); break;
          case "model": registry.register(id, JSON.model((String)obj)); break;
          case "mesh": registry.register(id, JSON.mesh((String)obj)); break;
          case "modifier": registry.register(id, JSON.modifier((String)obj)); break;
          case "texture": registry.register(id, JSON.texture((String)obj)); break;
          case "layout": registry.register(id, Layout.fromJson((String) obj)); break;
          case "atlas": registry.register(id, Atlas.fromJson((String) obj)); break;

          // Unknown JSON files are kept as plain text.
          default: registry.register(id, obj); break;
        }

      // Remaining types of resources can already be directly placed.
      } else {
        registry.register(id, obj);
      }
    }

    private void registerImage(String id, Bitmap bitmap) {
      // Row bytes times height, so any row padding in the bitmap is included.
      int size = bitmap.getRowBytes() * bitmap.getHeight();
      ByteBuffer bytes = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
      // Copying into a slice advances only the slice's position, leaving bytes at position 0 for
      // whoever reads it.
      bitmap.copyPixelsToBuffer(bytes.slice());
      // Only ARGB_8888 maps to RGBA; every other bitmap config is labelled ALPHA.
      Image.Format format = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                            ? Image.Format.RGBA
                            : Image.Format.ALPHA;
      String s = id + ".image";
      registry.register(s, new Image(format, bitmap.getWidth(), bitmap.getHeight(),
                                     bitmap.hasAlpha()));
      registry.register(s + ".bytes", bytes);
    }

    private Loader makeAsync(Loader backgroundLoader) {
      // Async mode hands the file loader to the shared executor; otherwise it runs on the caller's
      // thread.
      return async ? new LoaderExecution(service, backgroundLoader) : backgroundLoader;
    }

  }

}
