/*
 * Draws planar projected shadows: each object of a Scene is flattened along the light direction
 * onto a fixed plane and drawn in the light's shadow colour. render builds one shadow-projection
 * matrix per call and composes it with the camera view and projection. Through the Transform
 * callback, it then adds each object's world matrix before uploading. Destination alpha serves as
 * a one-shot mask: it is cleared to the shadow strength before drawing and back to 1 afterwards,
 * so overlapping shadow fragments darken a pixel only once. Textures come from the Registry by
 * name.
 */
package com.obvoto.razorettes.gfx.shadows;

import android.opengl.GLES20;

import com.obvoto.razorettes.gfx.Camera;
import com.obvoto.razorettes.gfx.Light;
import com.obvoto.razorettes.gfx.Scene;

import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;
import net.jalvovel.math.Vec3;
import net.jalvovel.math.Vec4;
import net.jalvovel.opengl.Program.Attribute;
import net.jalvovel.opengl.Program.Uniform;
import net.jalvovel.opengl.android.GLProgramLocations;
import net.jalvovel.opengl.android.GLPrograms;
import net.jalvovel.opengl.android.GLShaders;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_DST_ALPHA;
import static android.opengl.GLES20.GL_LEQUAL;
import static android.opengl.GLES20.GL_LESS;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_ALPHA;
import static android.opengl.GLES20.GL_ZERO;

public final class Planar {
    /**
     * Receiving plane handed to Mat4.shadow: a normal along +z with a tiny offset term.
     */
    private static final float[] PLANE = new float[]{0.0f, 0.0f, 1.0f, -0.0001f};

    private final Registry registry;
    private final Program program;
    private final float[] world;
    /**
     * Scratch matrix refilled for every object in the Transform callback, so no array is allocated
     * per draw.
     */
    private final float[] worldShadow;
    /**
     * Combined projection, view and shadow-projection matrix, rebuilt at the start of each render.
     */
    private final float[] shadow;
    private final float[] direction;

    public Planar(final Registry registry, final String vs, final String fs) {
        this.world = Mat4.identity();
        this.worldShadow = Mat4.identity();
        this.shadow = Mat4.identity();
        this.direction = Vec4.zero();
        this.registry = registry;
        this.program = new Program(vs, fs);
    }

    public void render(final Camera camera, final Light light, final Scene scene) {
        // early exit if no shadow
        if (light.shadow[3] <= 0) return;

        // compute shadow matrix
        Vec3.negate(this.direction, light.direction);
        // The light direction is negated to point toward the light, then geometry is projected
        // along it onto PLANE.
        Mat4.shadow(this.shadow, PLANE, this.direction);
        // Each multiply writes back into shadow, composing it first with the camera view and then
        // with the projection, so each object needs just one more multiply in set.
        Mat4.multiply(this.shadow, camera.view, this.shadow);
        Mat4.multiply(this.shadow, camera.projection, this.shadow);

        // clear aplha
        GLES20.glColorMask(false, false, false, true);
        // render has already returned if strength is zero or below. With only alpha writable, this
        // clear sets destination alpha to the shadow strength everywhere and leaves colour intact;
        // the mask is reopened right after.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, light.shadow[3]);
        GLES20.glClear(GL_COLOR_BUFFER_BIT);
        GLES20.glColorMask(true, true, true, true);

        // states
        GLES20.glDepthMask(false);
        GLES20.glEnable(GL_DEPTH_TEST);
        GLES20.glDepthFunc(GL_LEQUAL);
        GLES20.glEnable(GL_BLEND);
        // Source RGB is weighted by destination alpha and the background by its complement, and
        // both alpha factors are zero. With strength 0.5, the first fragment gives 0.5·shadow +
        // 0.5·background and sets alpha to 0, so a second overlapping fragment gets weight 0 and
        // leaves the pixel unchanged.
        GLES20.glBlendFuncSeparate(GL_DST_ALPHA,GL_ONE_MINUS_DST_ALPHA, GL_ZERO,GL_ZERO);
        GLES20.glEnable(GL_CULL_FACE);

        // program
        GLES20.glUseProgram(program.id);

        // uniforms
        if (program.uniforms.sampler >= 0) GLES20.glUniform1i(program.uniforms.sampler, 0);
        // The sampler reads texture unit 0. Only the RGB of the shadow colour is sent, since the
        // strength is carried by destination alpha.
        if (program.uniforms.color >= 0) {
            GLES20.glUniform3f(program.uniforms.color, light.shadow[0], light.shadow[1], light.shadow[2]);
        }

        // surface
        final Graphics.Locations locations = new Graphics.Locations() {
            @Override
            public int attribute(final String semantic) {
                final String sm = semantic.toUpperCase();
                // Position and texture coordinates are bound; any other semantic maps to -1.
                return "POSITION".equals(sm) ? program.attributes.position :
                        "TEXCOORD".equals(sm) ? program.attributes.texcoord :
                                -1;
            }
        };

        // material
        final Graphics.Material material = new Graphics.Material() {
            @Override
            public Graphics.Surface texture(final String s) {
                // Each texture request is looked up by name in the Registry.
                return registry.texture(s);
            }
        };

        // transform
        final Graphics.Transform transform = new Graphics.Transform() {
            @Override
            public void set(final float[] tx) {
                if (program.uniforms.transform >= 0) {
                    // worldShadow = shadow × this object's world matrix; skipped entirely when the
                    // program has no transform uniform.
                    Mat4.multiply(worldShadow, shadow, tx);
                    GLES20.glUniformMatrix4fv(program.uniforms.transform, 1, false, worldShadow, 0);
                }
            }
        };

        // render
        scene.render(locations, material, transform ,world);

        // unprogram
        GLES20.glUseProgram(0);

        // unstates
        GLES20.glDisable(GL_DEPTH_TEST);
        GLES20.glDepthFunc(GL_LESS);
        GLES20.glDisable(GL_BLEND);
        GLES20.glBlendFunc(GL_ONE,GL_ZERO);
        GLES20.glDisable(GL_CULL_FACE);

        // clear aplha
        GLES20.glColorMask(false, false, false, true);
        // Destination alpha is reset to 1 with colour masked off, so the mask from this pass does
        // not persist; depth writes are re-enabled only after this clear.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GL_COLOR_BUFFER_BIT);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
    }

    public void dispose() {
        this.program.dispose();
    }

    /**
     * Linked program id plus the locations read from it; position is marked required, texcoord and
     * all uniforms optional.
     */
    private final static class Program {
        public final Attributes attributes;
        public final Uniforms uniforms;
        public final int id;

        public Program(final String vs, final String fs) {
            this.attributes = new Attributes();
            this.uniforms = new Uniforms();
            this.id = GLPrograms.program(
                    GLShaders.vertexShader(vs),
                    GLShaders.fragmentShader(fs));
            GLProgramLocations.attributes(this.id, this.attributes);
            GLProgramLocations.uniforms(this.id, this.uniforms);
        }

        public void dispose() {
            // Deletes the program together with its attached shaders; needs the GL context that
            // created them.
            GLPrograms.deleteProgramAndShaders(id);
        }

        public final static class Attributes {
            @Attribute(required = true)
            public int position;

            @Attribute(required = false)
            public int texcoord;
        }

        public final static class Uniforms {
            @Uniform(required = false)
            public int transform;

            @Uniform(required = false)
            public int sampler;

            @Uniform(required = false)
            public int color;
        }
    }
}
