/*
 * Builds an entity from a model resource, with one MeshEntity for each model part. Each part can
 * be deformed by a morph, which reads the blend states, and by a skin, which reads the bone
 * states. With an animation mapping, update first advances the blend states and then the skeleton.
 * Next it runs each part's modifier updaters and refreshes that part's mesh with the part's own
 * progress. setTransform places a part that is bound to a bone using the bone's global matrix
 * together with the entity matrix; other parts use the entity matrix alone.
 */
package net.jalvovel.engine;

import net.jalvovel.engine.animation.AnimationMapping;
import net.jalvovel.engine.animation.AnimationProgress;
import net.jalvovel.engine.mesh.Morph;
import net.jalvovel.engine.mesh.Skin;
import net.jalvovel.engine.mesh.VertexModifier;
import net.jalvovel.engine.model.BlendStates;
import net.jalvovel.engine.model.BoneStates;
import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.Model;

public final class ModelEntity implements Entity {
    private final String res;
    private final AnimationProgress progress;
    private final Shape[] shapes;
    /**
     * Either slot stays null when the model has no animation mapping, and update skips null slots.
     */
    private final Animated[] updaters = new Animated[2]; // Order: states, skeleton
    private final float[] transform = Mat4.identity();
    private final BlendStates states;
    private final BoneStates skeleton;

    ModelEntity(Registry.Builder registry, String res, Model model, AnimationMapping animation) {
        this.res = res;
        // Null when there is no mapping; getProgress then answers 0 for every query.
        this.progress = animation != null ? animation.getProgress() : null;

        // Create morph states that manages the blended state of a model.
        this.states = new BlendStates(model);
        if (animation != null) updaters[0] = states.updater(animation);

        // Create the main model skeleton pose.
        this.skeleton = new BoneStates(model);
        if (animation != null) updaters[1] = skeleton.updater(animation);

        // Collect the scene elements that form this model.
        shapes = new Shape[model.parts()];

        // Every part creates its modifier and updater arrays in parallel, with the morph always
        // ahead of the skin, so the two arrays keep matching positions.
        for (int i = 0; i < shapes.length; i++) {
            // Finds the model part
            Model.Part part = model.part(i);

            // Finds the vertex modifiers of the part and creates their updaters.
            Morph morph = registry.morph(part.name());
            // Both lookups go through the builder, so part names resolve against the model's
            // directory; either one is null when its resources are missing.
            Skin skin = registry.skin(part.name());

            VertexModifier[] modifiers;
            VertexModifier.Updater[] updaters;

            if (morph != null && skin != null) {
                modifiers = new VertexModifier[]{morph, skin};
                // The morph updater reads the blend states and the skin updater reads the
                // skeleton, so each modifier follows the state object that drives it.
                updaters = new VertexModifier.Updater[]{morph.updater(states), skin.updater(skeleton)};
            } else if (morph != null) {
                modifiers = new VertexModifier[]{morph};
                updaters = new VertexModifier.Updater[]{morph.updater(states)};
            } else if (skin != null) {
                modifiers = new VertexModifier[]{skin};
                updaters = new VertexModifier.Updater[]{skin.updater(skeleton)};
            } else {
                // Empty arrays let the update loop run with no null checks for parts that are not
                // deformed.
                modifiers = new VertexModifier[0];
                updaters = new VertexModifier.Updater[0];
            }

            // Fetch the underlying mesh with the assigned vertex modifiers
            MeshEntity mesh = registry.mesh(part.name(), modifiers);

            // The bone index is stored as given: 0 means the part is not bound to a bone, and n
            // refers to skeleton bone n - 1.
            shapes[i] = new Shape(part.name(), mesh, part.bone(), updaters);
        }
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
        for (Shape shape : shapes) {
            // Set the shapes local transform
            if (shape.bone > 0) {
                // The bone's global matrix is read at this call, so a later update does not move
                // the part until setTransform runs again. For example, bone 3 reads skeleton index
                // 2.
                skeleton.getGlobal(shape.bone - 1, transform);
                // The transform field serves as scratch space here; it holds the bone matrix
                // combined with m before being copied into the part mesh.
                Mat4.multiply(transform, m, transform);
                shape.mesh.setTransform(transform);
            } else {
                shape.mesh.setTransform(m);
            }
        }
        // The entity matrix is stored only after the loop, because the field was overwritten as
        // scratch while the parts were placed.
        Mat4.copy(transform, m);
    }

    @Override
    public int parts() {
        return shapes.length;
    }

    @Override
    public String getPartId(int index) {
        // The index must lie in [0, parts()); the array access throws otherwise.
        return shapes[index].id;
    }

    @Override
    public Entity getPartEntity(int index) {
        return shapes[index].mesh;
    }

    @Override
    public float getProgress(String id, int local, float frame) {
        return this.progress != null ? this.progress.getProgress(id, local, frame) : 0;
    }

    @Override
    public void update(Progress progress) {
        // The array order makes the blend states advance before the skeleton.
        for (Animated updater : updaters) {
            if (updater != null) updater.update(progress);
        }

        for (Shape shape : shapes) {
            // The modifier updaters run after the model-level state updaters, so morphs and skins
            // read this frame's blend and bone states.
            for (VertexModifier.Updater updater : shape.updaters) {
                updater.update();
            }
            // Each mesh receives the progress for its own part id, and that value is also used
            // when the mesh is rendered.
            shape.mesh.update(progress.of(shape.id));
        }
    }

    @Override
    public void render(Graphics.Locations locations, Graphics.Material material, Graphics.Transform transform) {
        for (Shape shape : shapes) {
            shape.mesh.render(locations, material, transform);
        }
    }

    /**
     * Exposes the live bone states, which the skin updaters and the bone-based placement in
     * setTransform both read.
     */
    public BoneStates skeleton() {
        return skeleton;
    }

    public BlendStates states() {
        return states;
    }

    private static final class Shape {
        final String id;
        final MeshEntity mesh;
        final int bone;
        final VertexModifier.Updater[] updaters;

        Shape(String id, MeshEntity mesh, int bone, VertexModifier.Updater[] updaters) {
            this.id = id;
            this.mesh = mesh;
            this.bone = bone;
            this.updaters = updaters;
        }
    }
}
