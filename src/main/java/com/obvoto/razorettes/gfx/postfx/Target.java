/*
 * Owns one RGBA texture and the framebuffer that draws into it, both made by bind when the size
 * changes and deleted by release. width and height double as the state: 0 by 0 means nothing is
 * allocated.
 */
package com.obvoto.razorettes.gfx.postfx;

import static android.opengl.GLES20.*;
import static net.jalvovel.opengl.android.GLFrameBuffers.checkStatusError;

/**
 * A texture of the screen's size with the framebuffer that renders into it, made again when the
 * size changes. Linear, so a later pass reads it smoothly; no mipmaps, clamped.
 */
final class Target {

    /**
     * One-element arrays, because the glGen and glDelete calls take an array and an offset.
     */
    private final int[] framebuffer = new int[1];
    private final int[] texture = new int[1];
    private int width = 0;
    private int height = 0;

    int texture() {
        return this.texture[0];
    }

    /** Binds the framebuffer, after making it again if the size changed. */
    void bind(final int width, final int height) {
        // From 0 by 0, bind(800, 600) makes both objects; a second bind(800, 600) only binds, and
        // bind(1024, 768) deletes both and makes them again.
        if (width != this.width || height != this.height) {
            release();
            this.width = width;
            this.height = height;
            glGenTextures(1, this.texture, 0);
            glBindTexture(GL_TEXTURE_2D, this.texture[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Null data allocates 8-bit RGBA storage of the new size without uploading pixels.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            glBindTexture(GL_TEXTURE_2D, 0);
            glGenFramebuffers(1, this.framebuffer, 0);
            glBindFramebuffer(GL_FRAMEBUFFER, this.framebuffer[0]);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, this.texture[0], 0);
            // The status is read while the new framebuffer is bound, and the exception is thrown
            // only after the default one is bound again.
            final String error = checkStatusError(glCheckFramebufferStatus(GL_FRAMEBUFFER));
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            if (error != null) throw new RuntimeException(error);
        }
        // If it is called with 0 by 0 before anything is made, the name is 0 and the default
        // framebuffer is bound.
        glBindFramebuffer(GL_FRAMEBUFFER, this.framebuffer[0]);
    }

    void release() {
        if (this.width == 0 && this.height == 0) return;
        glDeleteFramebuffers(1, this.framebuffer, 0);
        glDeleteTextures(1, this.texture, 0);
        this.width = this.height = 0;
    }
}
