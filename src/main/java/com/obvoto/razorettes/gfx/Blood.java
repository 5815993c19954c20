/*
 * Draws widgets the same way as Blit, but with a second texture: the registry's rainbow texture
 * stays on unit 1 for the whole pass, while each widget's own texture is sampled from unit 0.
 * Blending is premultiplied alpha without depth writes. Afterwards, unit 1 is unbound, unit 0 is
 * made active again and the default blend and depth state is restored. Each widget call composes
 * the projection with its view, packs the clip rectangle into the shared c array and draws the
 * square mesh.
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

public final class Blood {

    private final Registry registry;
    private final Program program;
    private final Entity square;

    /**
     * This matrix is overwritten per widget and returned by the callback, so a caller must copy it
     * before the next widget if it keeps it.
     */
    private final float[] PV = new float[16];
    // clip rectangle packed as (width, height, x, y)
    private final float[] c = new float[4];

    public Blood(final Registry registry, final String vs, final String fs) {
        this.registry = registry;
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
    }

    public void render(final Widgets widgets, final float[] projection) {
        glDepthMask(false);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        // The program must be current before the glUniform calls below.
        glUseProgram(this.program.id);
        {
            if (this.program.uniforms.sampler >= 0) {
                glUniform1i(this.program.uniforms.sampler, 0);
            }
            if (this.program.uniforms.rainbow >= 0) {
                // The rainbow sampler reads unit 1, matching the bind(1) below.
                glUniform1i(this.program.uniforms.rainbow, 1);
            }
            this.registry.texture("/gui/menu/rainbow").bind(1);
            // Unit 0 must be active again so that widget textures bound during the loop land where
            // the sampler uniform points.
            glActiveTexture(GL_TEXTURE0);
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    return "POSITION".equals(name) ? Blood.this.program.attributes.position : -1;
                }
            };
            widgets.render(new Widget() {
                @Override
                public float[] render(final String texture, final float[] view, final float[] clip) {
                    final Graphics.Material material = new Graphics.Material() {
                        @Override
                        public Graphics.Surface texture(final String name) {
                            // Ignores the requested name and passes the widget's texture name
                            // straight to the registry.
                            return Blood.this.registry.texture(texture);
                        }
                    };
                    Mat4.multiply(PV, projection, view);
                    if (clip != null) {
                        // (0.2, 0.8, 0.1, 0.5) packs to c = (0.6, 0.4, 0.2, 0.1). A null clip
                        // gives (1, 1, 0, 0).
                        c[0] = clip[1] - clip[0];
                        c[1] = clip[3] - clip[2];
                        c[2] = clip[0];
                        c[3] = clip[2];
                    }
                    else {
                        c[0] = c[1] = 1f;
                        c[2] = c[3] = 0f;
                    }
                    square.setTransform(PV);
                    square.render(locations, material, new Graphics.Transform() {
                        @Override
                        public void set(final float[] transform) {
                            // c is read here when the mesh calls back, so it must be filled before
                            // square.render.
                            if (Blood.this.program.uniforms.clip >= 0) {
                                glUniform4fv(Blood.this.program.uniforms.clip, 1, c, 0);
                            }
                            if (Blood.this.program.uniforms.transform >= 0) {
                                glUniformMatrix4fv(Blood.this.program.uniforms.transform, 1, false, transform, 0);
                            }
                        }
                    });
                    return PV;
                }
            });
        }
        // Unbinds unit 1 so the rainbow texture does not carry into later passes, and leaves unit
        // 0 active.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, 0);
        glActiveTexture(GL_TEXTURE0);
        glBlendFunc(GL_ONE, GL_ZERO);
        glDisable(GL_BLEND);
        glDepthMask(true);
    }

    public void dispose() {
        this.program.dispose();
    }

    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Uniforms uniforms = new Uniforms();

        public final int id;

        /**
         * Compiling shaders needs a current GL context.
         */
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

        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int transform;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int clip;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int rainbow;
        }
    }

    public interface Widgets {
        void render(Widget widget);
    }

    public interface Widget {
        float[] render(String texture, float[] view, float[] clip);
    }
}
