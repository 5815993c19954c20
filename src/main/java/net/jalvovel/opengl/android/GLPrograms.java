package net.jalvovel.opengl.android;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import net.jalvovel.opengl.util.BufferUtils;

/**
 * Utility class with helper methods for operating with OpenGL programs.
 */
public final class GLPrograms {

    /**
     * Attaches and links several shaders to a new program object.
     *
     * @param gl_shaders shader objects
     * @return the new program's GL object name
     */
    public static int program(int... gl_shaders) {
        // Shaders stay attached after linking, which lets deleteProgramAndShaders find them again
        // through glGetAttachedShaders.
        int gl_program = GLES20.glCreateProgram();
        for (int shader : gl_shaders) {
            GLES20.glAttachShader(gl_program, shader);
        }
        try {
            linkProgram(gl_program);
        } catch (RuntimeException e) {
            // The name never reaches the caller, so the program is deleted here.
            deleteProgramAndShaders(gl_program);
            throw e;
        }
        return gl_program;
    }

    /**
     * Tries to link the program and throws a RuntimeException with the info log if the link failed.
     *
     * @param gl_program program object
     */
    public static void linkProgram(int gl_program) {
        GLES20.glLinkProgram(gl_program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(gl_program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String error = GLES20.glGetProgramInfoLog(gl_program);
            throw new RuntimeException(error);
        }
    }

    /**
     * Convenience method for deleting a shader program object including its shader objects.
     *
     * @param gl_program the GL object name of the program checked for validity and deleted
     * @see GLES20#glDeleteProgram(int)
     * @see GLES20#glIsProgram(int)
     * @see GLES20#glDeleteShader(int)
     * @see GLES20#glIsShader(int)
     * @see GLES20#glGetAttachedShaders(int, int, IntBuffer, IntBuffer)
     */
    public static void deleteProgramAndShaders(int gl_program) {
        // A name that is not a live program, such as 0 or an already deleted one, is ignored, so
        // repeated calls do nothing.
        if (GLES20.glIsProgram(gl_program)) {
            // At most 5 attached shaders are queried. Any beyond that are not deleted here.
            final int MAX = 5;
            IntBuffer count = BufferUtils.createIntBuffer(1);
            IntBuffer gl_shaders = BufferUtils.createIntBuffer(MAX);
            GLES20.glGetAttachedShaders(gl_program, MAX, count, gl_shaders);
            // count holds how many names GL actually wrote, never more than MAX.
            for (int i = 0; i < count.get(0); ++i) {
                // Skips names that no longer refer to a shader object.
                if (GLES20.glIsShader(gl_shaders.get(i))) {
                    GLES20.glDeleteShader(gl_shaders.get(i));
                }
            }
            // Shaders deleted while attached are only flagged. They are freed once deleting the
            // program detaches them.
            GLES20.glDeleteProgram(gl_program);
        }
    }

    private GLPrograms() {
    }

}
