/*
 * Draws the registry's square primitive straight in clip space with depth writes off, handing the
 * shader the inverse of the camera's projection times view. render recomputes that matrix from the
 * camera on every call, feeds only the position attribute and binds no texture. Depth writes are
 * switched back on afterwards, and depth testing is left as the previous pass set it.
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLProgramLocations.attributes;
import static net.jalvovel.opengl.android.GLProgramLocations.uniforms;
import static net.jalvovel.opengl.android.GLPrograms.deleteProgramAndShaders;
import static net.jalvovel.opengl.android.GLPrograms.program;
import static net.jalvovel.opengl.android.GLShaders.fragmentShader;
import static net.jalvovel.opengl.android.GLShaders.vertexShader;

import net.jalvovel.engine.Entity;
import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;

/**
 * Fills the screen with the sky, a colour gradient over the height of the view direction that the
 * shader works out per pixel. It draws first and writes no depth, so everything covers it.
 */
public final class Sky {

    private final Program program;
    /**
     * Loaded once from the registry at construction and drawn directly rather than through a
     * Scene.
     */
    private final Entity square;

    // inverse of projection·view: clip space back to world space
    private final float[] unproject = Mat4.identity();

    public Sky(final Registry registry, final String vs, final String fs) {
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
    }

    public void render(final Camera camera) {
        // Recomputed on every call, so camera moves since the last frame are picked up; the
        // inversion runs in place.
        Mat4.multiply(this.unproject, camera.projection, camera.view);
        Mat4.invert(this.unproject, this.unproject);
        // Only writes are turned off; the depth test state is whatever the previous pass left.
        glDepthMask(false);
        glUseProgram(this.program.id);
        {
            if (this.program.uniforms.unproject >= 0) {
                // false: the float array is uploaded as it is, with no transposition.
                glUniformMatrix4fv(this.program.uniforms.unproject, 1, false, this.unproject, 0);
            }
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // The square's -1..1 positions are used as clip coordinates as they are.
                    return "POSITION".equals(name.toUpperCase()) ? Sky.this.program.attributes.position : -1;
                }
            };
            final Graphics.Material material = new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    // The sky needs no texture.
                    return null;
                }
            };
            this.square.render(locations, material, new Graphics.Transform() {
                @Override
                public void set(final float[] world) {
                    // The square's own matrix is not used.
                }
            });
        }
        glUseProgram(0);
        // Restores depth writes for the passes after this one.
        glDepthMask(true);
    }

    public void dispose() {
        this.program.dispose();
    }

    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Uniforms uniforms = new Uniforms();

        public final int id;

        public Program(final String vs, final String fs) {
            this.id = program(vertexShader(vs), fragmentShader(fs));
            attributes(this.id, this.attributes);
            uniforms(this.id, this.uniforms);
        }

        public void dispose() {
            deleteProgramAndShaders(this.id);
        }

        public static final class Attributes {
            @net.jalvovel.opengl.Program.Attribute(required = true)
            public int position;
        }

        /**
         * Optional; render skips the upload when the location is negative.
         */
        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int unproject;
        }
    }
}
