/*
 * Builds an entity from a scene resource. Each scene object names a model or a mesh, which is
 * resolved through the registry builder and stored with the object's id and a base pose built from
 * its position, rotation and scale. With an animation mapping, an updater samples one
 * ChannelTransform per object at that object's progress and combines it with the base pose.
 * setTransform combines each object's current matrix with the given matrix and passes the result
 * down to the child entity. update(MultiProgress) animates the objects and then updates each child
 * with its own sub-progress.
 */
package net.jalvovel.engine;

import net.jalvovel.engine.animation.AnimationMapping;
import net.jalvovel.engine.animation.AnimationProgress;
import net.jalvovel.engine.animation.ChannelTransform;
import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.Reference;
import net.jalvovel.mosaic.Scene;
import net.jalvovel.mosaic.Transform;

public final class SceneEntity implements Entity {
    /**
     * Interface for multi-progress objects.
     */
    public interface MultiProgress extends Animated.Progress {
        /**
         * Returns the progress source for one scene object, keyed by the object id.
         */
        Animated.Progress sub(String id);
    }

    /**
     * The pose is fixed at construction, while the transform holds the current matrix, which the
     * animation rewrites from that pose.
     */
    private static final class Instance {
        final float[] transform = new float[16];
        final float[] pose = new float[16];
        final String key;
        final Entity value;

        public Instance(String key, Entity value) {
            this.key = key;
            this.value = value;
        }
    }

    private final String res;
    private final Scene scene;
    private final AnimationProgress progress;
    private final float[] transform = Mat4.identity();
    private final Instance[] elements;
    private final Animated updater;

    SceneEntity(Registry.Builder registry, String res, Scene scene, AnimationMapping mapping) {
        this.res = res;
        this.scene = scene;
        this.progress = mapping != null ? mapping.getProgress() : null;
        this.elements = new Instance[scene.objects()];

        // Fetch all scene instances and keep their base pose for animations.
        for (int i = 0; i < elements.length; i++) {
            Scene.Instance instance = scene.object(i);

            // The object's name supplies both the part id and the resource reference, through the
            // Reference helpers.
            String key = Reference.id(instance.name());
            String ref = Reference.reference(instance.name());

            // A model is tried first; otherwise a mesh is tried under Reference.reference applied
            // to ref. If neither exists, construction fails with IllegalStateException.
            Entity value = registry.model(ref);
            if (value == null) value = registry.mesh(Reference.reference(ref));
            if (value == null) throw new IllegalStateException();

            // Create the new instance from the resolved registry resource.
            elements[i] = new Instance(key, value);

            // Extract the base pose of the element; the current transform starts at the pose.
            Transform t = instance.transform();
            // The base pose is built once, from the object's position, rotation and scale.
            Mat4.translateRotateScale(elements[i].pose, t.position(), t.rotation(), t.scale());
            Mat4.copy(elements[i].transform, elements[i].pose);
        }

        // Without a mapping the updater is null, and objects keep their base pose.
        updater = mapping != null ? updater(mapping) : null;
    }

    @Override
    public String getResource() {
        return res;
    }

    @Override
    public void getTransform(float[] m) {
        Mat4.copy(m, transform);
    }

    @Override
    public void setTransform(float[] m) {
        for (Instance element : elements) {
            // The transform field serves as scratch space; each child receives its current object
            // matrix combined with m.
            Mat4.multiply(transform, m, element.transform);
            element.value.setTransform(transform);
        }
        // Because children are placed only here, animated object matrices reach the children only
        // on the next setTransform call.
        Mat4.copy(transform, m);
    }

    @Override
    public int parts() {
        return elements.length;
    }

    @Override
    public String getPartId(int index) {
        return elements[index].key;
    }

    @Override
    public Entity getPartEntity(int index) {
        return elements[index].value;
    }

    @Override
    public float getProgress(String id, int local, float frame) {
        return this.progress != null ? this.progress.getProgress(id, local, frame) : 0;
    }

    @Override
    public void update(Progress progress) {
        // A plain Progress animates only this scene's objects and does not update the children. A
        // MultiProgress whose static type is Progress also lands here, by Java overload
        // resolution.
        if (updater != null) this.updater.update(progress);
    }

    public void update(MultiProgress progress) {
        if (updater != null) this.updater.update(progress);

        for (Instance instance : elements) {
            // Each child is updated with the sub-progress for its own id, after the object
            // matrices have been animated.
            instance.value.update(progress.sub(instance.key));
        }
    }

    @Override
    public void render(Graphics.Locations context, Graphics.Material material, Graphics.Transform transform) {
        for (Instance element : elements) {
            element.value.render(context, material, transform);
        }
    }

    private Animated updater(AnimationMapping mapping) {
        return updater(mapping, false);
    }

    /**
     * The linear flag is passed straight to AnimationMapping.transforms; the one-argument overload
     * always passes false.
     */
    private Animated updater(AnimationMapping mapping, boolean linear) {
        // Presents the scene objects by index and name, so the returned channel array lines up
        // with the elements array.
        return updater(mapping.transforms(new AnimationMapping.Uniforms() {
            @Override
            public int count() {
                return scene.objects();
            }

            @Override
            public String name(int index) {
                return scene.object(index).name();
            }
        }, linear));
    }

    private Animated updater(final ChannelTransform[] channels) {
        return new Animated() {
            @Override
            public void update(Progress progress) {
                for (int i = 0; i < elements.length; i++) {
                    Instance element = elements[i];
                    ChannelTransform animation = channels[i];
                    // The progress is looked up for every object, even one that has no channel.
                    float phase = progress.of(element.key);
                    // A null channel means the object is not animated, so its current matrix keeps
                    // its last value.
                    if (animation != null) {
                        animation.sample(phase, element.transform);
                        // The sampled channel matrix is combined with the base pose, and the
                        // result replaces the object's current matrix.
                        Mat4.multiply(element.transform, element.pose, element.transform);
                    }
                }
            }
        };
    }
}
