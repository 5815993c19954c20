/*
 * Loads engine entities from named resources and caches each one by its full path, so repeated
 * requests return the same object. Scenes, models, meshes, morphs, skins and animations are each
 * read from the Resources source using the name plus a type suffix. Any missing piece makes the
 * request return null, and nothing is cached. The inner Builder is given to scene and model
 * constructors so that child names resolve relative to the owning resource's directory. Loading a
 * mesh also registers the textures of its triangle groups and its bytes with the Graphics
 * back-end, which itself serves as the texture cache.
 */
package net.jalvovel.engine;

import java.nio.ByteBuffer;
import java.util.HashMap;

import net.jalvovel.engine.animation.AnimationMapping;
import net.jalvovel.engine.mesh.Morph;
import net.jalvovel.engine.mesh.Skin;
import net.jalvovel.engine.mesh.VertexModifier;
import net.jalvovel.mosaic.Animation;
import net.jalvovel.mosaic.IndexGroup;
import net.jalvovel.mosaic.Mesh;
import net.jalvovel.mosaic.Model;
import net.jalvovel.mosaic.Modifier;
import net.jalvovel.mosaic.Scene;
import net.jalvovel.mosaic.Texture;

public class Registry {
    public static interface Resources {
        <T> T get(String name);
    }

    /**
     * Because the class is not static, each Builder reaches this registry's caches through
     * Registry.this.
     */
    public class Builder {
        private final String base;

        Builder(String base) {
            // Keeps the directory including its trailing slash; for example, "/a/b/hero" gives
            // "/a/b/", and a name with no slash gives "/".
            int i = base.lastIndexOf('/');
            this.base = i >= 0 ? base.substring(0, i + 1) : "/";
        }

        private String path(String name) {
            // A relative name such as "arm" becomes "/a/b/arm", and a name that already starts
            // with '/' is used as is; an empty name throws from charAt.
            return name.charAt(0) != '/' ? base + name : name;
        }

        public SceneEntity scene(String name) {
            return Registry.this.scene(path(name));
        }

        public ModelEntity model(String name) {
            return Registry.this.model(path(name));
        }

        public MeshEntity mesh(String name, VertexModifier... modifiers) {
            return Registry.this.mesh(path(name), modifiers);
        }

        /**
         * Gives constructors access to the private morph lookup, with the name resolved by path.
         */
        public Morph morph(String name) {
            return Registry.this.morph(path(name));
        }

        public Skin skin(String name) {
            return Registry.this.skin(path(name));
        }
    }

    /**
     * Every cache is keyed by the full resource path, without its suffix.
     */
    private final HashMap<String, AnimationMapping> animations = new HashMap<>();
    private final HashMap<String, MeshEntity> meshes = new HashMap<>();
    private final HashMap<String, ModelEntity> models = new HashMap<>();
    private final HashMap<String, SceneEntity> scenes = new HashMap<>();
    private final HashMap<String, Skin> skins = new HashMap<>();
    private final HashMap<String, Morph> morphs = new HashMap<>();
    private final Graphics graphics;
    private final Resources resources;

    public Registry(Graphics graphics, Resources resources) {
        this.graphics = graphics;
        this.resources = resources;
    }

    /**
     * For example, "/levels/one" is read from "/levels/one.scene", and its animation is read from
     * "/levels/one.anim".
     */
    public SceneEntity scene(String name) {
        SceneEntity entity = scenes.get(name);

        if (entity == null) {
            Scene scene = resources.get(name + ".scene");
            if (scene == null) return null;

            // The builder is created with the scene's own name so that its objects resolve beside
            // it; the animation mapping may be null.
            entity = new SceneEntity(new Builder(name), name, scene, animation(name));
            // The entity is cached only after construction finishes, so a missing resource or a
            // failed child lookup leaves nothing behind.
            scenes.put(name, entity);
        }

        return entity;
    }

    public ModelEntity model(String name) {
        ModelEntity entity = models.get(name);

        if (entity == null) {
            Model model = resources.get(name + ".model");
            if (model == null) return null;

            entity = new ModelEntity(new Builder(name), name, model, animation(name));
            models.put(name, entity);
        }

        return entity;
    }

    /**
     * On a cache hit, the existing entity is returned and the modifiers passed in are ignored, so
     * only the first caller's modifiers take effect.
     */
    public MeshEntity mesh(String name, VertexModifier... modifiers) {
        MeshEntity entity = meshes.get(name);

        if (entity == null) {
            Mesh mesh = resources.get(name + ".mesh");
            if (mesh == null) return null;

            // Locates the textures for the triangle groups and register them to the graphics back-end.
            for (int i = 0, n = mesh.triangles().groups(); i < n; i++) {
                // Each group name is used directly as a texture resource name, without path
                // resolution. The returned surface is discarded; only the registration side effect
                // matters here.
                IndexGroup group = mesh.triangles().group(i);
                texture(group.name());
            }

            ByteBuffer bytes = resources.get(name + ".mesh.bytes");
            // Textures registered above stay registered even when the mesh bytes are missing and
            // the call returns null.
            if (bytes == null) return null;

            // Registration must come before the MeshEntity is built, because its constructor
            // fetches the shape for this name from the graphics back-end.
            graphics.register(name, mesh, bytes);
            entity = new MeshEntity(graphics, name, mesh, bytes, modifiers);

            meshes.put(name, entity);
        }

        return entity;
    }

    /**
     * The mesh resource is read only to get the vertex count the morph needs.
     */
    private Morph morph(String name) {
        Morph entity = morphs.get(name);

        if (entity == null) {
            Mesh mesh = resources.get(name + ".mesh");
            if (mesh == null) return null;

            Modifier modifier = resources.get(name + ".morph.modifier");
            if (modifier == null) return null;

            ByteBuffer bytes = resources.get(name + ".morph.modifier.bytes");
            if (bytes == null) return null;

            // The morph receives the last path segment as its name; for example, "/a/b/arm" gives
            // "arm".
            entity = new Morph(name.substring(name.lastIndexOf("/") + 1), mesh.vertices().count(), modifier, bytes);
            morphs.put(name, entity);
        }

        return entity;
    }

    /**
     * Works like morph but uses the ".skin" suffixes and passes no name.
     */
    private Skin skin(String name) {
        Skin entity = skins.get(name);

        if (entity == null) {
            Mesh mesh = resources.get(name + ".mesh");
            if (mesh == null) return null;

            Modifier modifier = resources.get(name + ".skin.modifier");
            if (modifier == null) return null;

            ByteBuffer bytes = resources.get(name + ".skin.modifier.bytes");
            if (bytes == null) return null;

            entity = new Skin(mesh.vertices().count(), modifier, bytes);
            skins.put(name, entity);
        }

        return entity;
    }

    /**
     * A scene or model and its animation share the same base name, so both resolve to one cached
     * mapping.
     */
    private AnimationMapping animation(String name) {
        AnimationMapping mapping = animations.get(name);

        if (mapping == null) {
            Animation animation = resources.get(name + ".anim");
            if (animation == null) return null;

            ByteBuffer bytes = resources.get(name + ".anim.bytes");
            if (bytes == null) return null;

            mapping = new AnimationMapping(animation, bytes);
            animations.put(name, mapping);
        }

        return mapping;
    }

    /**
     * No map caches textures here: the back-end is asked first, and after registration it is asked
     * again so the surface it created is returned.
     */
    public Graphics.Surface texture(String name) {
        Graphics.Surface surface = graphics.surface(name);

        if (surface == null) {
            Image image = resources.get(name + ".image");
            if (image == null) return null;

            ByteBuffer bytes = resources.get(name + ".image.bytes");
            if (bytes == null) return null;

            // The settings are null when no texture file is found beside the image or in any
            // parent directory.
            Texture settings = findTextureSettings(resources, name);
            graphics.register(name, image, bytes, settings);

            surface = graphics.surface(name);
        }

        return surface;
    }

    // Looks up texture settings next to the resource, then in each parent directory.
    private static Texture findTextureSettings(Resources resources, String path) {
        // A directory path ending in '/' is looked up as "<dir>texture", and a file path as
        // "<path>.texture".
        String name = path + ((path.length() > 0 && path.charAt(path.length() - 1) == '/') ? "texture" : ".texture");

        Texture texture = resources.get(name);

        if (texture == null) {
            // Starting from length - 2 skips a directory's own trailing slash. For example,
            // "/a/b/img" tries "/a/b/img.texture", "/a/b/texture", "/a/texture" and "/texture". At
            // "/" the search start is -1, no slash is found, and the result is null.
            int i = path.lastIndexOf("/", path.length() - 2);
            if (i < 0) {
                texture = null;
            } else {
                texture = findTextureSettings(resources, path.substring(0, i + 1));
            }
        }

        return texture;
    }
}
