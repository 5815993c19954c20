/*
 * Draws screen-space widgets as textured squares with premultiplied-alpha blending and no depth
 * writes, then restores the blend and depth state. The caller's Widgets drives the loop: render
 * hands it one Widget callback, and each call composes the projection with that widget's view,
 * packs its clip rectangle into the shared c array and draws the registry's square mesh with the
 * shader program. The static helpers build screen bounds and a matrix that maps the range -1..1
 * onto them, which a caller can use as a widget view.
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

public final class Blit {

    private final Registry registry;
    private final Program program;
    private final Entity square;

    /**
     * Holds projection times view and is rewritten for each widget. The callback returns this same
     * array, so a caller that keeps it past the next widget must copy it.
     */
    private final float[] PV = new float[16];
    // clip rectangle packed as (width, height, x, y)
    private final float[] c = new float[4];

    /**
     * The shader program is compiled and linked here, so a GL context must be current when
     * constructing.
     */
    public Blit(final Registry registry, final String vs, final String fs) {
        this.registry = registry;
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
    }

    /**
     * GL_ONE as the source factor expects colors already multiplied by alpha. Depth writes are off
     * so overlapping widgets do not hide each other.
     */
    public void render(final Widgets widgets, final float[] projection) {
        glDepthMask(false);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glUseProgram(this.program.id);
        {
            // A location of -1 means the linked program lacks that optional uniform, so every
            // upload is guarded.
            if (this.program.uniforms.sampler >= 0) {
                glUniform1i(this.program.uniforms.sampler, 0);
            }
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Only the exact, case-sensitive name "POSITION" maps to an attribute. Every
                    // other name gets -1.
                    return "POSITION".equals(name) ? Blit.this.program.attributes.position : -1;
                }
            };
            widgets.render(new Widget() {
                @Override
                public float[] render(final String texture, final float[] view, final float[] clip) {
                    final Graphics.Material material = new Graphics.Material() {
                        @Override
                        public Graphics.Surface texture(final String name) {
                            // Ignores the requested name. A null widget texture gives a null
                            // surface instead of a registry lookup.
                            return texture != null ? Blit.this.registry.texture(texture) : null;
                        }
                    };
                    Mat4.multiply(PV, projection, view);
                    if (clip != null) {
                        // The incoming clip is (x0, x1, y0, y1). For example, (0.2, 0.8, 0.1, 0.5)
                        // becomes c = (0.6, 0.4, 0.2, 0.1).
                        c[0] = clip[1] - clip[0];
                        c[1] = clip[3] - clip[2];
                        c[2] = clip[0];
                        c[3] = clip[2];
                    }
                    else {
                        // With no clip, the rectangle is the unit one at the origin, (1, 1, 0, 0).
                        c[0] = c[1] = 1f;
                        c[2] = c[3] = 0f;
                    }
                    square.setTransform(PV);
                    square.render(locations, material, new Graphics.Transform() {
                        @Override
                        public void set(final float[] transform) {
                            // c is uploaded inside the transform callback, so it must already hold
                            // this widget's rectangle before square.render runs.
                            if (Blit.this.program.uniforms.clip >= 0) {
                                glUniform4fv(Blit.this.program.uniforms.clip, 1, c, 0);
                            }
                            if (Blit.this.program.uniforms.transform >= 0) {
                                glUniformMatrix4fv(Blit.this.program.uniforms.transform, 1, false, transform, 0);
                            }
                        }
                    });
                    return PV;
                }
            });
        }
        // Puts back overwrite blending and depth writes for the passes that follow.
        glBlendFunc(GL_ONE, GL_ZERO);
        glDisable(GL_BLEND);
        glDepthMask(true);
    }

    public void dispose() {
        this.program.dispose();
    }

    /**
     * Fills bounds as (left, right, bottom, top), with the shorter side spanning -1..1. 1920×1080
     * gives (-1.78, 1.78, -1, 1), and 1080×1920 gives (-1, 1, -1.78, 1.78). A zero dimension
     * divides by zero.
     */
    public static float[] orthographic(final float[] bounds, final int width, final int height) {
        if (width >= height) {
            final float ratio = (float)width / (float)height;
            bounds[0] = -ratio;
            bounds[1] = ratio;
            bounds[2] = -1;
            bounds[3] = 1;
        }
        else {
            final float ratio = (float)height / (float)width;
            bounds[0] = -1;
            bounds[1] = 1;
            bounds[2] = -ratio;
            bounds[3] = ratio;
        }
        return bounds;
    }

    /**
     * Builds a column-major matrix that scales by half the bounds' width and height and translates
     * to their centre. For bounds (0, 2, -1, 1), the scale is (1, 1) and the translation is (1,
     * 0).
     */
    public static float[] widgetTransform(final float[] matrix, final float[] bounds) {
        matrix[0] = (bounds[1] - bounds[0]) * 0.5f; matrix[1] =  0f; matrix[2]  = 0f; matrix[3]  = 0f;
        matrix[4] = 0f; matrix[5] = (bounds[3] - bounds[2]) * 0.5f; matrix[6]  = 0f; matrix[7]  = 0f;
        matrix[8] = 0f; matrix[9] = 0f; matrix[10] = 1f; matrix[11] = 0f;
        matrix[12] = (bounds[0] + bounds[1]) * 0.5f; matrix[13] = (bounds[2] + bounds[3]) * 0.5f; matrix[14] = 0f; matrix[15] = 1f;
        return matrix;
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
            // Deletes the program and its shaders, after which render must not be called.
            deleteProgramAndShaders(this.id);
        }

        public static final class Attributes {
            @net.jalvovel.opengl.Program.Attribute(required = true)
            public int position;
        }

        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int transform;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int clip;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
        }
    }

    public interface Widgets {
        void render(Widget widget);
    }

    public interface Widget {
        /**
         * Gets a texture name that may be null, a view matrix and an optional clip (x0, x1, y0,
         * y1). Returns the combined matrix used for the draw.
         */
        float[] render(String texture, float[] view, float[] clip);
    }
}
