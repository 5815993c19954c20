/*
 * Draws a Scene's geometry over what is already in the framebuffer, tinted with the light's shadow
 * colour, using its own shader program. render sets depth, blend, cull and polygon-offset state
 * and binds the program. It then hands the scene three callbacks: an attribute lookup, a texture
 * source that supplies none, and a per-object world-matrix setter. Afterwards it restores the
 * state it changed. Projection and view are uploaded once per call before the scene draws, while
 * the world matrix changes per object through the Transform callback.
 */
package com.obvoto.razorettes.gfx.shadows;

import android.opengl.GLES20;

import com.obvoto.razorettes.gfx.Camera;
import com.obvoto.razorettes.gfx.Light;
import com.obvoto.razorettes.gfx.Scene;
import com.obvoto.razorettes.gfx.Transforms;

import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;
import net.jalvovel.opengl.Program.Attribute;
import net.jalvovel.opengl.Program.Uniform;
import net.jalvovel.opengl.android.GLProgramLocations;
import net.jalvovel.opengl.android.GLPrograms;
import net.jalvovel.opengl.android.GLShaders;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_LEQUAL;
import static android.opengl.GLES20.GL_LESS;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_POLYGON_OFFSET_FILL;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_ZERO;

public final class Map {
    private final Registry registry;
    /**
     * Identity matrix passed to Scene.render as the starting world transform.
     */
    private final float[] world;
    private final Program program;

    public Map(final Registry registry, final String vs, final String fs) {
        this.world = Mat4.identity();
        this.registry = registry;
        // The shaders are compiled and linked here, so construction, like dispose, needs a current
        // GL context on the calling thread.
        this.program = new Program(vs, fs);
    }

    public void render(final Camera camera, final Light light, final Scene scene) {
        // states
        GLES20.glDepthMask(false);
        // Depth writes are off and the test is LEQUAL, so shadow fragments can land on surfaces
        // already in the depth buffer without changing it.
        GLES20.glEnable(GL_DEPTH_TEST);
        GLES20.glDepthFunc(GL_LEQUAL);
        GLES20.glEnable(GL_BLEND);
        // RGB blends by source alpha, while the alpha factors ZERO and ONE leave destination alpha
        // as it was; e.g. source alpha 0.4 gives 0.4·shadow + 0.6·background and keeps the stored
        // alpha.
        GLES20.glBlendFuncSeparate(GL_SRC_ALPHA,GL_ONE_MINUS_SRC_ALPHA, GL_ZERO,GL_ONE);
        GLES20.glEnable(GL_CULL_FACE);

        // polygon offset
        GLES20.glEnable(GL_POLYGON_OFFSET_FILL);
        // Negative factor and units pull shadow fragment depth toward the viewer, so they pass
        // LEQUAL against the coplanar surfaces they cover instead of fighting them.
        GLES20.glPolygonOffset(-1.0f, -1.0f);

        // program
        GLES20.glUseProgram(program.id);

        // uniforms
        if (program.uniforms.color >= 0) {
            // The colour uniform is optional, so the upload is skipped for a negative location,
            // which is what GL reports for a uniform the program lacks; all four light.shadow
            // components are sent, alpha included.
            GLES20.glUniform4f(program.uniforms.color, light.shadow[0], light.shadow[1], light.shadow[2], light.shadow[3]);
        }

        // surface
        final Graphics.Locations locations = new Graphics.Locations() {
            @Override
            public int attribute(final String semantic) {
                final String sm = semantic.toUpperCase();
                // Upper-casing makes the match case-insensitive; only the position stream is
                // bound, and every other semantic, texture coordinates included, maps to -1.
                return "POSITION".equals(sm) ? program.attributes.position : -1;
            }
        };

        // material
        final Graphics.Material material = new Graphics.Material() {
            @Override
            public Graphics.Surface texture(final String s) {
                // No textures are supplied; every lookup returns null.
                return null;
            }
        };

        // transforms
        final Graphics.Transform transform = new Graphics.Transform() {
            @Override
            public void set(final float[] tx) {
                // Called by the scene with each object's world matrix, which goes to the world
                // uniform found in the Transforms locations.
                program.transforms.world(tx);
            }
        };

        // transform
        program.transforms.projection(camera.projection).view(camera.view);

        // render
        scene.render(locations, material, transform ,world);

        // unprogram
        GLES20.glUseProgram(0);

        // unstates
        GLES20.glDisable(GL_CULL_FACE);
        // Puts blending back to ONE/ZERO, the depth test to LESS and depth writes on, undoing the
        // setup above.
        GLES20.glBlendFunc(GL_ONE,GL_ZERO);
        GLES20.glDisable(GL_BLEND);
        GLES20.glDepthFunc(GL_LESS);
        GLES20.glDisable(GL_DEPTH_TEST);
        GLES20.glDepthMask(true);

        // unpolygon offset
        GLES20.glPolygonOffset(0.0f, 0.0f);
        // The offset is zeroed before disabling, so a later enable elsewhere does not inherit
        // -1/-1.
        GLES20.glDisable(GL_POLYGON_OFFSET_FILL);
    }

    public void dispose() {
        this.program.dispose();
    }

    /**
     * Linked program id plus the locations read from it; position is marked required and every
     * uniform optional.
     */
    private final static class Program {
        public final Attributes attributes;
        public final Uniforms uniforms;
        public final Transforms transforms;
        public final int id;

        public Program(final String vs, final String fs) {
            this.attributes = new Attributes();
            this.uniforms = new Uniforms();
            this.transforms = new Transforms();
            this.id = GLPrograms.program(
                    GLShaders.vertexShader(vs),
                    GLShaders.fragmentShader(fs));
            GLProgramLocations.attributes(this.id, this.attributes);
            GLProgramLocations.uniforms(this.id, this.uniforms);
            // Transforms takes its uniform locations from the same program, and render uses them
            // for projection, view and world.
            GLProgramLocations.uniforms(this.id, this.transforms);
        }

        public void dispose() {
            // Deletes the program together with its attached shaders; needs the GL context that
            // created them.
            GLPrograms.deleteProgramAndShaders(id);
        }

        public final static class Attributes {
            @Attribute(required = true)
            public int position;
        }

        public final static class Uniforms {
            @Uniform(required = false)
            public int soft;

            @Uniform(required = false)
            public int light;

            @Uniform(required = false)
            public int color;

            @Uniform(required = false)
            public int shadowmap;

            @Uniform(required = false)
            public int texel;
        }
    }
}
