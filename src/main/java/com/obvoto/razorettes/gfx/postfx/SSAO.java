/*
 * Draws a full-target pass that reads DepthNormal's depth and normal textures and writes one
 * occlusion value per pixel into its own Target. Each render inverts the camera projection on the
 * CPU and binds the Target at the given size. It feeds both matrices, the texel size and the two
 * samplers to the shader, draws the shared square, then unbinds the inputs, the program and the
 * framebuffer and turns depth writes back on. The result is read through getOcclusionTexture after
 * render.
 */
package com.obvoto.razorettes.gfx.postfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLProgramLocations.attributes;
import static net.jalvovel.opengl.android.GLProgramLocations.uniforms;
import static net.jalvovel.opengl.android.GLPrograms.deleteProgramAndShaders;
import static net.jalvovel.opengl.android.GLPrograms.program;
import static net.jalvovel.opengl.android.GLShaders.fragmentShader;
import static net.jalvovel.opengl.android.GLShaders.vertexShader;

import com.obvoto.razorettes.gfx.Camera;

import net.jalvovel.engine.Entity;
import net.jalvovel.engine.Graphics;
import net.jalvovel.engine.Registry;
import net.jalvovel.math.Mat4;

/**
 * Screen-space ambient occlusion: from the depth and normal textures of DepthNormal it renders
 * how open each pixel is (1 open, 0 occluded) into a texture of the screen's size, drawing the
 * square /core/primitives/square over the whole target.
 */
public final class SSAO {

    private final Program program;
    private final Entity square;

    // inverse projection: clip space back to view space
    private final float[] unproject = Mat4.identity();
    private final Target target = new Target();

    public SSAO(final Registry registry, final String vs, final String fs) {
        this.program = new Program(vs, fs);
        this.square = registry.mesh("/core/primitives/square");
    }

    public void render(final Camera camera, final int depth, final int normal, final int width, final int height) {
        // Redone every frame so a changed projection is picked up; when it cannot be inverted,
        // invert returns false and unproject keeps its last value, which is the identity before
        // any success.
        Mat4.invert(this.unproject, camera.projection);
        this.target.bind(width, height);
        glViewport(0, 0, width, height);
        // Depth writes are off for the pass and set back to on at its end.
        glDepthMask(false);
        glUseProgram(this.program.id);
        {
            // Sampler values are texture unit numbers and must match the glActiveTexture units
            // bound below: depth 0, normal 1.
            if (this.program.uniforms.depth >= 0) glUniform1i(this.program.uniforms.depth, 0);
            if (this.program.uniforms.normal >= 0) glUniform1i(this.program.uniforms.normal, 1);
            // Texel size of the output passed in: a 1280 by 720 target gives (1/1280, 1/720).
            if (this.program.uniforms.texel >= 0) glUniform2f(this.program.uniforms.texel, 1f / width, 1f / height);
            // Both directions are sent, so the shader can go from clip to view space and back
            // without inverting a matrix itself.
            if (this.program.uniforms.projection >= 0) {
                glUniformMatrix4fv(this.program.uniforms.projection, 1, false, camera.projection, 0);
            }
            if (this.program.uniforms.unproject >= 0) {
                glUniformMatrix4fv(this.program.uniforms.unproject, 1, false, this.unproject, 0);
            }
            // Unit 1 is bound first so that unit 0 is the active one during the draw.
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, normal);
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, depth);
            this.square.render(new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Only a position attribute is wired, matched case-insensitively; others get
                    // -1.
                    return "POSITION".equals(name.toUpperCase()) ? SSAO.this.program.attributes.position : -1;
                }
            }, new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    // The inputs are bound above.
                    return null;
                }
            }, new Graphics.Transform() {
                // The mesh's world matrix is dropped; the program has no uniform for it.
                @Override
                public void set(final float[] world) {
                }
            });
            // Unbinds both inputs, leaving unit 0 active.
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, 0);
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, 0);
        }
        glUseProgram(0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glDepthMask(true);
    }

    /**
     * Returns 0 before the first render, and a new name after every size change.
     */
    public int getOcclusionTexture() {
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
            // samplers: packed depth on unit 0, normals on unit 1
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int depth;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int normal;
            // size of one pixel in texture coordinates
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int texel;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int projection;
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int unproject;
        }
    }
}
