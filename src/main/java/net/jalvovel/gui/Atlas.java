package net.jalvovel.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores four bounds values per (texture, region) pair. Values are copied on the way in and out,
 * so callers never hold the stored arrays.
 */
public final class Atlas {
    /**
     * Map key: both texture and region name take part in equality and hashing, so one region name
     * on two textures gives two separate entries.
     */
    private static final class Region {
        final String texture;
        final String name;

        private Region(String texture, String name) {
            this.texture = texture;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            boolean same = false;
            if (o instanceof Region) {
                Region r = (Region) o;
                same = texture.equals(r.texture) && name.equals(r.name);
            }
            return same;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new String[]{texture, name});
        }
    }

    private final HashMap<Region, float[]> atlas = new HashMap<Region, float[]>();

    /**
     * @param texture the texture name.
     * @param region  the region name.
     * @param bounds  output, the region's bounds on the texture.
     * @return if region for texture exists.
     */
    public boolean getBounds(String texture, String region, float[] bounds) {
        // bounds needs at least four slots. It is left unchanged when the pair is not stored.
        boolean found = false;
        float[] stored = atlas.get(new Region(texture, region));
        if (stored != null) {
            bounds[0] = stored[0];
            bounds[1] = stored[1];
            bounds[2] = stored[2];
            bounds[3] = stored[3];
            found = true;
        }
        return found;
    }

    /**
     * Set a region's bounds on a texture.
     *
     * @param texture the texture name.
     * @param region  the region name.
     * @param bounds  the region's bounds on the texture.
     */
    public void setBounds(String texture, String region, float[] bounds) {
        // Copies the first four values so the caller may reuse its array, as loadJson does. An
        // existing entry for the same pair is replaced.
        float[] b = new float[]{bounds[0], bounds[1], bounds[2], bounds[3]};
        atlas.put(new Region(texture, region), b);
    }

    /**
     * Parse atlas definition in json format and create a new atlas.
     *
     * @param json the json definition.
     * @return new Atlas with the information from the definition.
     */
    public static Atlas fromJson(String json) {
        Atlas atlas = new Atlas();
        atlas.loadJson(json);
        return atlas;
    }

    /**
     * Parse atlas definition in json format and add region bounds to the atlas.
     *
     * @param json the json definition.
     */
    public void loadJson(String json) {
        try {
            // A single scratch array serves every region. This works only because setBounds copies
            // it.
            float[] bounds = new float[4];
            JSONObject jAtlas = new JSONObject(json);
            for (Iterator<String> textureIt = jAtlas.keys(); textureIt.hasNext(); ) {
                String texture = textureIt.next();
                JSONObject jTexture = jAtlas.getJSONObject(texture);
                for (Iterator<String> regionIt = jTexture.keys(); regionIt.hasNext(); ) {
                    String region = regionIt.next();
                    JSONArray jBounds = jTexture.getJSONArray(region);
                    // Missing trailing entries default to 0, 0, 1, 1, so [0.25, 0.5] stores {0.25,
                    // 0.5, 1, 1}. Entries past the fourth are ignored.
                    int n = jBounds.length();
                    bounds[0] = n > 0 ? ((float) jBounds.getDouble(0)) : 0.0f;
                    bounds[1] = n > 1 ? ((float) jBounds.getDouble(1)) : 0.0f;
                    bounds[2] = n > 2 ? ((float) jBounds.getDouble(2)) : 1.0f;
                    bounds[3] = n > 3 ? ((float) jBounds.getDouble(3)) : 1.0f;
                    setBounds(texture, region, bounds);
                }
            }
        } catch (JSONException e) {
            // Regions stored before the failing entry stay in the atlas.
            throw new RuntimeException(e);
        }
    }
}
