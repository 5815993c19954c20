/*
 * Renders a sky layer of cloud sprites. Each instance is a textured square placed around the
 * origin, turned toward it and blended with premultiplied alpha while depth writes are off and
 * destination alpha is kept. Instances are generated once from a fixed seed and sorted farthest
 * first, so nearer clouds blend over farther ones. The fractional part of render's progress drives
 * a back-and-forth drift and a slow orbit per cloud. The camera matrices are uploaded once per
 * pass and a world matrix per draw.
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLProgramLocations.attributes;
import static net.jalvovel.opengl.android.GLProgramLocations.uniforms;
import static net.jalvovel.opengl.android.GLPrograms.deleteProgramAndShaders;
import static net.jalvovel.opengl.android.GLPrograms.program;
import static net.jalvovel.opengl.android.GLShaders.fragmentShader;
import static net.jalvovel.opengl.android.GLShaders.vertexShader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import net.jalvovel.engine.Entity;
import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;
import net.jalvovel.math.Vec3;

public final class Clouds {

    /**
     * +Z serves as the up vector when orienting each cloud.
     */
    private static final float[] UP = Vec3.set(0f, 0f, 1f);
    private static final float[] CENTER = Vec3.zero();

    private final Registry registry;
    private final Program program;
    private final Entity square;

    /**
     * Holds 50 clouds that are fixed after construction and kept farthest first.
     */
    private final Instance[] instances;

    /**
     * These scratch values are reused for every cloud, so render allocates no matrices per
     * instance.
     */
    private final float[] world = Mat4.identity();
    private final float[] target = Vec3.zero();
    private final float[] scale = Vec3.one();

    public static Instance[] clouds(final int count) {
        // A fixed seed yields the same sky on every construction.
        return clouds(count, 928374652);
    }

    /**
     * Ranges are a distance of 20..70, one angle of 0.4π..0.5π, another of -π..π, drift of ±0.05π,
     * speed of ±0.25, scale of 1..3, flip of ±1 and a texture index of 0..2. A count of 0 returns
     * an empty array.
     */
    public static Instance[] clouds(final int count, final long seed) {
        final Random r = new Random(seed);
        final Instance[] instances = new Instance[count];
        for (int i = 0; i < count; ++i) {
            final Instance instance = instances[i] = new Instance();
            instance.coordinate[0] = 20f + r.nextFloat() * 50f;
            instance.coordinate[1] = (0.4f + (r.nextFloat() * 0.1f)) * (float) Math.PI;
            instance.coordinate[2] = (-1f + (r.nextFloat() * 2f)) * (float) Math.PI;
            instance.movement[0] = (-1f + (r.nextFloat() * 2f)) * 0.05f * (float) Math.PI;
            instance.movement[1] = (-1f + (r.nextFloat() * 2f)) * 0.05f * (float) Math.PI;
            instance.speed = (-1f + (r.nextFloat() * 2f)) * 0.25f;
            instance.scale = 1f + r.nextFloat() * 2f;
            instance.flip = r.nextFloat() < 0.5f ? 1f : -1f;
            instance.index = r.nextInt(3);
        }
        // farthest clouds first
        Arrays.sort(instances, new Comparator<Instance>(){
            @Override
            public int compare(final Instance a, final Instance b) {
                // Negating the comparison sorts by the first coordinate, descending. For example,
                // 30, 65 and 42 become 65, 42, 30.
                return -Float.compare(a.coordinate[0], b.coordinate[0]);
            }
        });
        return instances;
    }

    public Clouds(final Registry registry, final String vs, final String fs) {
        this.registry = registry;
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
        this.instances = clouds(50);
    }

    public void render(final Camera camera, final float progress) {
        // Only the fractional part is used, so progress 2.25 gives a clock of 0.25.
        final float clock = progress % 1f;
        glDepthMask(false);
        glEnable(GL_BLEND);
        // Colors use premultiplied alpha. The alpha factors ZERO and ONE leave destination alpha
        // unchanged.
        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        glUseProgram(this.program.id);
        {
            // Projection and view are the same for all clouds, so they are set once per pass.
            this.program.transforms.projection(camera.projection).view(camera.view);
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Upper-casing lets attribute names match regardless of case.
                    final String s = name.toUpperCase();
                    return "POSITION".equals(s) ?
                            Clouds.this.program.attributes.position :
                            "TEXCOORD".equals(s) ?
                                    Clouds.this.program.attributes.texcoord :
                                    -1;
                }
            };
            final Graphics.Transform transform = new Graphics.Transform() {
                @Override
                public void set(final float[] world) {
                    Clouds.this.program.transforms.world(world);
                }
            };
            for (final Instance cloud : this.instances) {
                final Graphics.Material material = new Graphics.Material() {
                    @Override
                    public Graphics.Surface texture(final String name) {
                        // The index selects one of three textures, /game/sky/clouds/0 to 2, and
                        // the requested name is ignored.
                        return Clouds.this.registry.texture("/game/sky/clouds/" + cloud.index);
                    }
                };
                Vec3.copy(this.target, cloud.coordinate);
                // |2·clock − 1| falls from 1 to 0 at clock 0.5 and then climbs back toward 1, so
                // each cloud swings out by its movement offsets and returns. At clock 0.25, the
                // factor is 0.5.
                this.target[1] += Math.abs(2f * clock - 1f) * cloud.movement[0];
                this.target[2] += Math.abs(2f * clock - 1f) * cloud.movement[1];
                // This parses as ((speed × clock) / distance) mod 2π, so farther clouds turn more
                // slowly. Speed 0.25, clock 0.5 and distance 40 give 0.003125.
                this.target[2] += cloud.speed * clock / this.target[0] % (float) (2.0 * Math.PI);
                // Converts target in place into the position used by lookAt below.
                Vec3.fromSpherical(this.target);
                // Resetting to identity first keeps the previous cloud's matrix out of lookAt.
                Mat4.identity(this.world);
                // lookAt builds a view matrix from target toward the centre. Inverting it turns
                // that into a world matrix that puts the square at target, facing the origin.
                Mat4.lookAt(this.world, this.target, CENTER, UP);
                Mat4.invert(this.world, this.world);
                // Width is twice the height, and a flip of -1 mirrors the square horizontally.
                // Scale 1.5 with flip -1 gives (-3, 1.5, 1.5).
                this.scale[0] = 2f * cloud.scale * cloud.flip;
                this.scale[1] = cloud.scale;
                this.scale[2] = cloud.scale;
                Mat4.scale(this.world, this.world, this.scale);
                this.square.setTransform(this.world);
                this.square.render(locations, material, transform);
            }
        }
        // Restores overwrite blending and depth writes after the pass.
        glBlendFunc(GL_ONE, GL_ZERO);
        glDisable(GL_BLEND);
        glCullFace(GL_BACK);
        glDisable(GL_CULL_FACE);
        glDepthMask(true);
    }

    public void dispose() {
        this.program.dispose();
    }

    private static final class Instance {
        final float[] coordinate = new float[3];
        /**
         * Only the first two components feed the drift in render.
         */
        final float[] movement = new float[3];
        float scale = 1f;
        float flip = 1f;
        float speed = 0f;
        int index = 0;
    }

    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Uniforms uniforms = new Uniforms();
        public final Transforms transforms = new Transforms();

        public final int id;

        /**
         * Compiling shaders needs a current GL context.
         */
        public Program(final String vs, final String fs) {
            this.id = program(vertexShader(vs), fragmentShader(fs));
            attributes(this.id, this.attributes);
            uniforms(this.id, this.uniforms);
            uniforms(this.id, this.transforms);
            // The sampler always reads unit 0, so it is set once here. Binding program 0
            // afterwards leaves no program current.
            if (this.uniforms.sampler >= 0) {
                glUseProgram(this.id);
                glUniform1i(this.uniforms.sampler, 0);
                glUseProgram(0);
            }
        }

        public void dispose() {
            deleteProgramAndShaders(this.id);
        }

        public static final class Attributes {
            @net.jalvovel.opengl.Program.Attribute(required = true)
            public int position;
            @net.jalvovel.opengl.Program.Attribute(required = false)
            public int texcoord;
        }

        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int color;
        }
    }
}
