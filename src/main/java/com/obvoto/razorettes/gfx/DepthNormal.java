/*
 * Keeps two colour textures and one shared 16-bit depth renderbuffer sized to the last width and
 * height given to render, and rebuilds all of them when that size changes. render turns on depth
 * testing and back-face culling, then draws the scene twice with one program, telling it through
 * the normals uniform which of the two outputs to write, with no textures. Callers read the
 * results through the texture getters after render; those names change whenever the size does.
 * dispose frees the GL objects and the program.
 */
package com.obvoto.razorettes.gfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLFrameBuffers.checkStatusError;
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
 * Renders the scene's depth (packed into RGBA) and its normals into two textures of the screen's
 * size. ES 2.0 has one colour output, so the scene is drawn twice, once into each framebuffer;
 * both share one depth buffer.
 */
public final class DepthNormal {

    private final Program program;
    /**
     * Scratch matrix handed to the scene for its entities' world transforms.
     */
    private final float[] world = Mat4.identity();

    // 0: depth, 1: normal
    private final int[] framebuffers = new int[2];
    private final int[] textures = new int[2];
    private final int[] renderbuffer = new int[1];
    /**
     * A size of 0 by 0 means no GL objects exist yet; release and resize both rely on that.
     */
    private int width = 0;
    private int height = 0;

    public DepthNormal(final Registry registry, final String vs, final String fs) {
        this.program = new Program(vs, fs);
    }

    /**
     * Must get the current screen size; resize compares it with the stored one and rebuilds the
     * targets only when it differs.
     */
    public void render(final Camera camera, final Scene scene, final int width, final int height) {
        resize(width, height);
        // Depth-tested with writes on, so the nearest fragment wins in each of the two draws.
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LESS);
        glDepthMask(true);
        glEnable(GL_CULL_FACE);
        glCullFace(GL_BACK);
        glUseProgram(this.program.id);
        {
            this.program.transforms.projection(camera.projection).view(camera.view);
            final Graphics.Locations locations = new Graphics.Locations() {
                @Override
                public int attribute(final String name) {
                    // Names are compared in upper case; anything other than position and normal
                    // gets -1 and stays unbound.
                    final String s = name.toUpperCase();
                    return "POSITION".equals(s) ? DepthNormal.this.program.attributes.position :
                            "NORMAL".equals(s) ? DepthNormal.this.program.attributes.normal :
                                    -1;
                }
            };
            // No texture is bound: this pass needs only geometry.
            final Graphics.Material material = new Graphics.Material() {
                @Override
                public Graphics.Surface texture(final String name) {
                    return null;
                }
            };
            final Graphics.Transform transform = new Graphics.Transform() {
                @Override
                public void set(final float[] world) {
                    DepthNormal.this.program.transforms.world(world);
                }
            };
            // Each draw clears the shared depth buffer, so the second one runs its own depth test
            // from scratch.
            for (int i = 0; i < 2; ++i) {
                glBindFramebuffer(GL_FRAMEBUFFER, this.framebuffers[i]);
                glViewport(0, 0, width, height);
                // Depth clears to the far plane (1 packs to white), normals to one facing the
                // viewer.
                if (i == 0) glClearColor(1f, 1f, 1f, 1f);
                else glClearColor(0.5f, 0.5f, 1f, 1f);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                // The uniform gets 0 for the depth draw and 1 for the normal draw, and is skipped
                // when the program lacks it (-1).
                if (this.program.uniforms.normals >= 0) {
                    glUniform1f(this.program.uniforms.normals, i);
                }
                scene.render(locations, material, transform, this.world);
            }
        }
        // Back to the screen, whose viewport has the same size.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // Unbinding the program and switching culling and depth testing off leaves the state the
        // other passes expect; the depth mask stays on.
        glUseProgram(0);
        glDisable(GL_CULL_FACE);
        glDisable(GL_DEPTH_TEST);
    }

    /**
     * Meaningful only after a render with a nonzero size, and it changes whenever the size does.
     */
    public int getDepthTexture() {
        return this.textures[0];
    }

    public int getNormalTexture() {
        return this.textures[1];
    }

    public void dispose() {
        release();
        this.program.dispose();
    }

    /**
     * Rebuilds everything only on a size change, e.g. a rotation from 1080x1920 to 1920x1080; the
     * same size again does nothing.
     */
    private void resize(final int width, final int height) {
        if (width == this.width && height == this.height) return;
        release();
        this.width = width;
        this.height = height;
        // One depth renderbuffer is made first and attached to both framebuffers below.
        glGenRenderbuffers(1, this.renderbuffer, 0);
        glBindRenderbuffer(GL_RENDERBUFFER, this.renderbuffer[0]);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
        glBindRenderbuffer(GL_RENDERBUFFER, 0);
        glGenTextures(2, this.textures, 0);
        glGenFramebuffers(2, this.framebuffers, 0);
        for (int i = 0; i < 2; ++i) {
            // A screen-sized texture is rarely a power of two: no mipmaps, clamped.
            glBindTexture(GL_TEXTURE_2D, this.textures[i]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // A null pointer allocates the texture's storage without uploading pixels.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            glBindTexture(GL_TEXTURE_2D, 0);
            glBindFramebuffer(GL_FRAMEBUFFER, this.framebuffers[i]);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, this.textures[i], 0);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, this.renderbuffer[0]);
            // Each framebuffer's status is checked while it is bound; an incomplete one throws
            // after the screen is bound again, and since the size is already stored, a later
            // release still deletes what was made.
            final String error = checkStatusError(glCheckFramebufferStatus(GL_FRAMEBUFFER));
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            if (error != null) throw new RuntimeException(error);
        }
    }

    /**
     * Does nothing before the first resize; otherwise deletes both framebuffers, both textures and
     * the renderbuffer and resets the size, so the next render rebuilds them.
     */
    private void release() {
        if (this.width == 0 && this.height == 0) return;
        glDeleteFramebuffers(2, this.framebuffers, 0);
        glDeleteTextures(2, this.textures, 0);
        glDeleteRenderbuffers(1, this.renderbuffer, 0);
        this.width = this.height = 0;
    }

    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Uniforms uniforms = new Uniforms();
        public final Transforms transforms = new Transforms();

        public final int id;

        /**
         * Fills the location fields after linking; transforms gets its own lookup for the
         * projection, view and world matrices.
         */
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
        }

        public static final class Uniforms {
            // 0 writes the packed depth, 1 the view-space normal packed to 0..1
            @net.jalvovel.opengl.Program.Uniform(required = false)
            public int normals;
        }
    }
}
