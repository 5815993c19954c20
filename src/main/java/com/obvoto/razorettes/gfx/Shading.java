/*
 * Draws the scene with depth testing, depth writes and back-face culling, feeding positions,
 * normals and texcoords, two light directions and the camera's projection and view to one program.
 * Triangle groups take their textures from the registry by name on unit 0, and each entity's world
 * matrix reaches the transforms uniforms through the transform receiver. render reads lights[0]
 * and lights[1] whenever the matching uniform exists, so the array needs at least two entries.
 * Afterwards depth testing and culling are off again and depth writes stay on.
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLProgramLocations.attributes;
import static net.jalvovel.opengl.android.GLProgramLocations.uniforms;
import static net.jalvovel.opengl.android.GLPrograms.deleteProgramAndShaders;
import static net.jalvovel.opengl.android.GLPrograms.program;
import static net.jalvovel.opengl.android.GLShaders.fragmentShader;
import static net.jalvovel.opengl.android.GLShaders.vertexShader;

import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;

/**
 * Draws the scene opaque, textured through the registry and lit by two directional lights. It
 * writes depth for the passes after it (FX, Planar).
 */
public final class Shading {

    private final Registry registry;
    private final Program program;
    /**
     * Scratch world matrix handed to the scene for its entities.
     */
    private final float[] world = Mat4.identity();

    public Shading(final Registry registry, final String vs, final String fs) {
        this.registry = registry;
        this.program = new Program(vs, fs);
    }

    public void render(final Camera camera, final Light[] lights, final Scene scene) {
        glEnable(GL_DEPTH_TEST);
        // LESS with writes on: the nearest surface wins and its depth stays for the passes after
        // this one.
        glDepthFunc(GL_LESS);
        glDepthMask(true);
        // Front faces wind counter-clockwise, as Map and Planar expect too.
        glEnable(GL_CULL_FACE);
        glCullFace(GL_BACK);
        glUseProgram(this.program.id);
        {
            // Unit 0 is where GLShape binds each group's texture.
            if (this.program.uniforms.sampler >= 0) {
                glUniform1i(this.program.uniforms.sampler, 0);
            }
            // Only the directions matter here. The shadow colour and strength are Planar's.
            if (this.program.uniforms.light0 >= 0) {
                glUniform3fv(this.program.uniforms.light0, 1, lights[0].direction, 0);
            }
            if (this.program.uniforms.light1 >= 0) {
                glUniform3fv(this.program.uniforms.light1, 1, lights[1].direction, 0);
            }
            // Projection and view are set once per render; only the world matrix changes per
            // entity.
            this.program.transforms.projection(camera.projection).view(camera.view);
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    final String s = name.toUpperCase();
                    // Names are compared in upper case, so "position" and "Position" both match;
                    // anything else gets -1 and GLShape leaves it disabled.
                    return "POSITION".equals(s) ? Shading.this.program.attributes.position :
                            "NORMAL".equals(s) ? Shading.this.program.attributes.normal :
                                    "TEXCOORD".equals(s) ? Shading.this.program.attributes.texcoord :
                                            -1;
                }
            };
            final Graphics.Material material = new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    // Triangle groups are named by the absolute id of their texture.
                    return Shading.this.registry.texture(name);
                }
            };
            final Graphics.Transform transform = new Graphics.Transform() {
                @Override
                public void set(final float[] world) {
                    Shading.this.program.transforms.world(world);
                }
            };
            scene.render(locations, material, transform, this.world);
        }
        glUseProgram(0);
        // Puts back what the other passes expect: no depth test (LESS), no culling.
        glDisable(GL_CULL_FACE);
        // The depth mask stays on, which is also the state Sky and FX leave behind.
        glDisable(GL_DEPTH_TEST);
    }

    public void dispose() {
        this.program.dispose();
    }

    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Uniforms uniforms = new Uniforms();
        public final Transforms transforms = new Transforms();

        public final int id;

        public Program(final String vs, final String fs) {
            this.id = program(vertexShader(vs), fragmentShader(fs));
            attributes(this.id, this.attributes);
            uniforms(this.id, this.uniforms);
            uniforms(this.id, this.transforms);
        }

        public void dispose() {
            deleteProgramAndShaders(this.id);
        }

        public static final class Attributes {
            @net.jalvovel.opengl.Program.Attribute(required = true)
            public int position;
            @net.jalvovel.opengl.Program.Attribute(required = false)
            public int normal;
            @net.jalvovel.opengl.Program.Attribute(required = false)
            public int texcoord;
        }

        /**
         * render checks each location for >= 0 and skips the upload when the program lacks that
         * uniform.
         */
        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
            // direction in which each light travels
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int light0;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int light1;
        }
    }
}
