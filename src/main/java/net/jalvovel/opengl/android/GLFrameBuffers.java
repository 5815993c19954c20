package net.jalvovel.opengl.android;

import android.opengl.GLES20;

/**
 * Utility class with helper methods for operating with framebuffer objects.
 */
public final class GLFrameBuffers {

    /**
     * @param status the return value of {@link GLES20#glCheckFramebufferStatus(int)}.
     * @return An error string if the framebuffer status is not GL_FRAMEBUFFER_COMPLETE, null otherwise.
     */
    public static String checkStatusError(int status) {
        // Maps a status to its GL constant name without the GL_ prefix. Only
        // GL_FRAMEBUFFER_COMPLETE gives null, so any non-null result means failure.
        String msg;
        switch (status) {
            case GLES20.GL_FRAMEBUFFER_COMPLETE:
                msg = null;
                break;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                msg = "FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
                break;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                msg = "FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
                break;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                msg = "FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
                break;
            case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                msg = "FRAMEBUFFER_UNSUPPORTED";
                break;
            // Any other value gets a generic message. This includes 0, which
            // glCheckFramebufferStatus returns when the check itself fails.
            default:
                msg = "framebuffer is not complete (unknown reason)";
        }
        return msg;
    }

    private GLFrameBuffers() {
    }

}
