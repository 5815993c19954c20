/*
 * Draws the scene with additive blending over what is already on screen, testing against the
 * existing depth with LEQUAL but writing none, and with culling left off. Triangle groups take
 * their textures from the registry by name on unit 0, which the sampler uniform points at. render
 * sets every state it changes and puts each back to the defaults the other passes assume.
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
 * Draws the emissive effect meshes (the psychic's and the drunk's) added onto the frame. They are
 * hidden behind the scene's depth but write none, and every face shows.
 */
public final class FX {

    /**
     * Source of textures by name for the material below.
     */
    private final Registry registry;
    private final Program program;
    private final float[] world = Mat4.identity();

    public FX(final Registry registry, final String vs, final String fs) {
        this.registry = registry;
        this.program = new Program(vs, fs);
    }

    public void render(final Camera camera, final Scene scene) {
        glEnable(GL_DEPTH_TEST);
        // LEQUAL lets fragments at exactly the stored depth pass, so effects lying on drawn
        // surfaces still show.
        glDepthFunc(GL_LEQUAL);
        // With depth writes off, overlapping effect faces do not hide each other; each one adds
        // its light.
        glDepthMask(false);
        glEnable(GL_BLEND);
        // Additive: the (premultiplied) colour is added as light. The destination alpha is kept.
        glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE);
        glUseProgram(this.program.id);
        {
            // The sampler reads unit 0, where GLShape binds each group's texture.
            if (this.program.uniforms.sampler >= 0) {
                glUniform1i(this.program.uniforms.sampler, 0);
            }
            this.program.transforms.projection(camera.projection).view(camera.view);
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Names are compared in upper case; only position and texcoord are fed, and
                    // every other attribute stays unbound.
                    final String s = name.toUpperCase();
                    return "POSITION".equals(s) ? FX.this.program.attributes.position :
                            "TEXCOORD".equals(s) ? FX.this.program.attributes.texcoord :
                                    -1;
                }
            };
            final Graphics.Material material = new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    // If the registry returns null, GLShape binds nothing and the last texture on
                    // unit 0 stays.
                    return FX.this.registry.texture(name);
                }
            };
            final Graphics.Transform transform = new Graphics.Transform() {
                @Override
                public void set(final float[] world) {
                    FX.this.program.transforms.world(world);
                }
            };
            scene.render(locations, material, transform, this.world);
        }
        glUseProgram(0);
        // Puts back blending off (ONE, ZERO), depth test off (LESS) and depth writes on.
        glBlendFunc(GL_ONE, GL_ZERO);
        glDisable(GL_BLEND);
        glDepthFunc(GL_LESS);
        glDisable(GL_DEPTH_TEST);
        glDepthMask(true);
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
            public int texcoord;
        }

        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
        }
    }
}
