/*
 * Builds the library's value objects from org.json objects. Keys read with get* are required and
 * throw JSONException when absent, while opt* reads fall back to the defaults written in the code.
 * Composite parsers (mesh, modifier, animation, model, scene) call the element parsers once for
 * each array entry, in order. Each String overload parses the text first and rethrows any
 * JSONException wrapped in a RuntimeException. Enum fields are read by constant name through
 * valueOf, which throws IllegalArgumentException for an unknown name.
 */
package net.jalvovel.mosaic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSON {
    /**
     * type defaults to FLOAT, size to 4 and frames to 1; size is cast to byte, so 300 would wrap
     * to 44.
     */
    public static Attribute attribute(JSONObject json) throws JSONException {
        String name = json.getString("name");
        AttributeType type = AttributeType.valueOf(
                json.optString("type", "FLOAT"));
        byte size = (byte) json.optInt("size", 4);
        int frames = json.optInt("frames", 1);
        return new Attribute(name, type, size, frames);
    }

    public static Coordinates coordinates(JSONObject json) throws JSONException {
        int count = json.getInt("count");

        // The "attributes" key is read with getJSONArray, so it must be present; the entries are
        // parsed in order.
        JSONArray a = json.getJSONArray("attributes");
        Attribute[] attributes;
        if (a != null) {
            attributes = new Attribute[a.length()];
            for (int i = 0; i < attributes.length; ++i) {
                attributes[i] = attribute(a.getJSONObject(i));
            }
        } else {
            attributes = new Attribute[0];
        }

        return new Coordinates(count, attributes);
    }

    public static IndexGroup indexGroup(JSONObject json) throws JSONException {
        return indexGroup(json, 1);
    }

    private static IndexGroup indexGroup(JSONObject json,
                                         int size) throws JSONException {
        String name = json.getString("name");
        // count is scaled by size: with size 3, a group declaring 4 triangles yields 12 indices,
        // and a missing count gives 0.
        int count = json.optInt("count", 0) * size;
        return new IndexGroup(name, count);
    }

    public static Indices indices(JSONObject json) throws JSONException {
        return indices(json, 1);
    }

    private static Indices indices(JSONObject json,
                                   int size) throws JSONException {
        // The index width defaults to UNSIGNED_SHORT when "type" is absent.
        IndexType type = IndexType.valueOf(
                json.optString("type", "UNSIGNED_SHORT"));

        JSONArray a = json.getJSONArray("groups");
        IndexGroup[] groups;
        if (a != null) {
            groups = new IndexGroup[a.length()];
            for (int i = 0; i < groups.length; ++i) {
                groups[i] = indexGroup(a.getJSONObject(i), size);
            }
        } else {
            groups = new IndexGroup[0];
        }

        return new Indices(type, groups);
    }

    public static Mesh mesh(JSONObject json) throws JSONException {
        Coordinates vertices = coordinates(json.getJSONObject("vertices"));
        // Passing 3 makes triangle counts in the JSON become index counts, three per triangle.
        Indices triangles = indices(json.getJSONObject("triangles"), 3);
        return new Mesh(vertices, triangles);
    }

    public static Mesh mesh(String json) {
        try {
            return mesh(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Modifier modifier(JSONObject json) throws JSONException {
        Coordinates data = coordinates(json.getJSONObject("data"));
        // Target groups use size 1, so their counts are taken exactly as written.
        Indices targets = indices(json.getJSONObject("targets"));
        return new Modifier(data, targets);
    }

    public static Modifier modifier(String json) {
        try {
            return modifier(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Animation.Track animationTrack(JSONObject json) throws JSONException {
        String name = json.getString("name");

        JSONArray a = json.getJSONArray("range");
        float[] range = new float[a.length()];
        // "range" is required, may have any length, and each entry is narrowed from double to
        // float.
        for (int i = 0; i < range.length; ++i) range[i] = (float) a.getDouble(i);

        return new Animation.Track(name, range);
    }

    public static Animation.Channel animationChannel(JSONObject json) throws JSONException {
        String name = json.getString("name");
        // from defaults to 0 and to defaults to 1.
        float from = (float) json.optDouble("from", 0.0F);
        float to = (float) json.optDouble("to", 1.0F);

        JSONArray a = json.getJSONArray("attributes");
        Attribute attributes[];
        if (a != null) {
            attributes = new Attribute[a.length()];
            for (int i = 0; i < attributes.length; ++i) {
                attributes[i] = attribute(a.getJSONObject(i));
            }
        } else {
            attributes = new Attribute[0];
        }

        return new Animation.Channel(name, from, to, attributes);
    }

    public static Animation animation(JSONObject json) throws JSONException {
        // duration defaults to 1; optJSONArray returns null for a missing key, so absent tracks or
        // channels become empty arrays.
        float duration = (float) json.optDouble("duration", 1.0F);

        JSONArray t = json.optJSONArray("tracks");
        Animation.Track[] tracks;
        if (t != null) {
            tracks = new Animation.Track[t.length()];
            for (int i = 0; i < tracks.length; ++i) {
                tracks[i] = animationTrack(t.getJSONObject(i));
            }
        } else {
            tracks = new Animation.Track[0];
        }

        JSONArray c = json.optJSONArray("channels");
        Animation.Channel channels[];
        if (c != null) {
            channels = new Animation.Channel[c.length()];
            for (int i = 0; i < channels.length; ++i) {
                channels[i] = animationChannel(c.getJSONObject(i));
            }
        } else {
            channels = new Animation.Channel[0];
        }

        return new Animation(duration, tracks, channels);
    }

    public static Animation animation(String json) {
        try {
            return animation(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null json returns a new Transform as constructed. Array entries are written into the
     * arrays returned by position(), rotation() and scale(). At most the first three entries are
     * used, and a shorter array leaves the remaining components untouched.
     */
    public static Transform transform(JSONObject json) throws JSONException {
        Transform trans = new Transform();
        if (json != null) {
            float[] position = trans.position();
            JSONArray a = json.optJSONArray("translate");
            if (a != null) {
                int n = Math.min(a.length(), 3);
                for (int i = 0; i < n; ++i) position[i] = (float) a.getDouble(i);
            }

            float[] rotation = trans.rotation();
            a = json.optJSONArray("rotate");
            if (a != null) {
                int n = Math.min(a.length(), 3);
                for (int i = 0; i < n; ++i) rotation[i] = (float) a.getDouble(i);
            } else {
                // A plain number sets only rotation[2]; for example "rotate": 90 writes 90 there,
                // and a missing key writes 0.
                rotation[2] = (float) json.optDouble("rotate", 0.0);
            }

            float[] scale = trans.scale();
            a = json.optJSONArray("scale");
            if (a != null) {
                int n = Math.min(a.length(), 3);
                for (int i = 0; i < n; ++i) scale[i] = (float) a.getDouble(i);
            } else {
                // A plain number scales uniformly: "scale": 2 sets all three components to 2, and
                // a missing key sets them to 1.
                float f = (float) json.optDouble("scale", 1.0);
                scale[2] = f;
                scale[1] = f;
                scale[0] = f;
            }
        }
        return trans;
    }

    public static Skeleton.Bone modelBone(JSONObject json) throws JSONException {
        String name = json.getString("name");
        Transform transform = transform(json.optJSONObject("transform"));
        // parent defaults to 0; a negative value is rejected by the Bone constructor with
        // IllegalArgumentException.
        int parent = json.optInt("parent", 0);
        return new Skeleton.Bone(name, transform, parent);
    }

    public static Blends.State modelState(JSONObject json) throws JSONException {
        String name = json.getString("name");
        float value = (float) json.optDouble("value", 0.0);
        return new Blends.State(name, value);
    }

    public static Model.Part modelPart(JSONObject json) throws JSONException {
        String name = json.getString("name");
        // bone defaults to 0; a negative value is rejected by the Part constructor.
        int bone = json.optInt("bone", 0);
        return new Model.Part(name, bone);
    }

    public static Model model(JSONObject json) throws JSONException {
        // "skeleton", "state" and "shape" are all optional, and each missing one becomes an empty
        // array.
        JSONArray a = json.optJSONArray("skeleton");
        Skeleton.Bone[] skeleton;
        if (a != null) {
            skeleton = new Skeleton.Bone[a.length()];
            for (int i = 0; i < skeleton.length; ++i) {
                skeleton[i] = modelBone(a.getJSONObject(i));
            }
        } else {
            skeleton = new Skeleton.Bone[0];
        }

        a = json.optJSONArray("state");
        Blends.State[] state;
        if (a != null) {
            state = new Blends.State[a.length()];
            for (int i = 0; i < state.length; ++i) {
                state[i] = modelState(a.getJSONObject(i));
            }
        } else {
            state = new Blends.State[0];
        }

        a = json.optJSONArray("shape");
        Model.Part[] shape;
        if (a != null) {
            shape = new Model.Part[a.length()];
            for (int i = 0; i < shape.length; ++i) {
                shape[i] = modelPart(a.getJSONObject(i));
            }
        } else {
            shape = new Model.Part[0];
        }

        return new Model(skeleton, state, shape);
    }

    public static Model model(String json) {
        try {
            return model(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Scene.Instance sceneInstance(JSONObject json) throws JSONException {
        String name = json.getString("name");
        // optJSONObject yields null for a missing transform, and transform() then returns a
        // default Transform.
        Transform transform = transform(json.optJSONObject("transform"));
        return new Scene.Instance(name, transform);
    }

    public static Scene scene(JSONObject json) throws JSONException {
        JSONArray a = json.optJSONArray("objects");
        Scene.Instance[] objects;
        if (a != null) {
            objects = new Scene.Instance[a.length()];
            for (int i = 0; i < objects.length; ++i) {
                objects[i] = sceneInstance(a.getJSONObject(i));
            }
        } else {
            objects = new Scene.Instance[0];
        }
        return new Scene(objects);
    }

    public static Scene scene(String json) {
        try {
            return scene(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Texture texture(JSONObject json) throws JSONException {
        // Each setting starts from a new Texture. Every key falls back to the current value's
        // toString passed back through valueOf, or to the current value itself, so only the keys
        // present in the JSON change anything.
        Texture texture = new Texture();
        texture.format(Texture.Format.valueOf(
                json.optString("format", texture.format().toString())));
        texture.wrap(Texture.Wrap.valueOf(
                json.optString("wrap", texture.wrap().toString())));
        texture.filter(Texture.Filter.valueOf(
                json.optString("filter", texture.filter().toString())));
        texture.mipmaps(json.optBoolean("mipmaps", texture.mipmaps()));
        texture.ansitropic((float) json.optDouble("ansitropic",
                texture.ansitropic()));
        texture.flip(json.optBoolean("flip", texture.flip()));
        return texture;
    }

    public static Texture texture(String json) {
        try {
            return texture(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The private constructor leaves only the static parsers in use.
     */
    private JSON() {
    }
}
