/*
 * Renders a source texture through a caller-given shader pair into an offscreen Target sized to
 * the output. render binds the Target, points the sampler at unit 0 and sets the texel size, and
 * draws the shared square mesh with only its position attribute wired. It then restores the
 * default framebuffer, program and depth writes. getBlurTexture reads the result, which stays
 * valid until the next size change or dispose.
 */
package com.obvoto.razorettes.gfx.postfx;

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

/**
 * Blurs a texture into another of the given size, drawing the square /core/primitives/square
 * over the whole target; the shader averages the neighbours one texel apart.
 */
public final class Blur {

    private final Program program;
    private final Entity square;

    /**
     * Its objects are made by the first render, and made again whenever width or height differ
     * from the previous call.
     */
    private final Target target = new Target();

    public Blur(final Registry registry, final String vs, final String fs) {
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
    }

    public void render(final int texture, final int width, final int height) {
        this.target.bind(width, height);
        glViewport(0, 0, width, height);
        // Depth writes are turned off for the pass and back on at its end, whatever they were
        // before.
        glDepthMask(false);
        glUseProgram(this.program.id);
        {
            if (this.program.uniforms.sampler >= 0) glUniform1i(this.program.uniforms.sampler, 0);
            // Computed from the target size, not from the input's: a 320 by 240 target gives
            // (1/320, 1/240).
            if (this.program.uniforms.texel >= 0) glUniform2f(this.program.uniforms.texel, 1f / width, 1f / height);
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, texture);
            this.square.render(new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Matched case-insensitively; any other attribute the mesh asks for gets -1.
                    return "POSITION".equals(name.toUpperCase()) ? Blur.this.program.attributes.position : -1;
                }
            }, new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    // The input is bound above.
                    return null;
                }
            }, new Graphics.Transform() {
                // Dropped: the program has no uniform for the mesh's world matrix.
                @Override
                public void set(final float[] world) {
                }
            });
            glBindTexture(GL_TEXTURE_2D, 0);
        }
        glUseProgram(0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glDepthMask(true);
    }

    /**
     * Returns 0 before the first render; after a size change it returns a new name, so read it
     * after each render.
     */
    public int getBlurTexture() {
        return this.target.texture();
    }

    public void dispose() {
        this.target.release();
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

        public static final class Uniforms {
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int sampler;
            // size of one pixel in texture coordinates
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int texel;
        }
    }
}
