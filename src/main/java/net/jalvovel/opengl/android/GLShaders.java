/*
 * Compiles GLSL source into a shader object of either kind through one shared path that creates,
 * loads and compiles the shader and then checks its status. Callers receive either a compiled
 * shader name or an exception carrying the compiler's log, and a GL context must be current.
 */
package net.jalvovel.opengl.android;

import android.opengl.GLES20;

/**
 * Utility class with helper methods for compiling OpenGL shaders.
 */
public final class GLShaders {

    /**
     * Compiles a vertex shader.
     *
     * @param source GLSL source
     * @return the new shader's GL object name
     */
    public static int vertexShader(String source) {
        return shader(GLES20.GL_VERTEX_SHADER, source);
    }

    /**
     * Compiles a fragment shader.
     *
     * @param source GLSL source
     * @return the new shader's GL object name
     */
    public static int fragmentShader(String source) {
        return shader(GLES20.GL_FRAGMENT_SHADER, source);
    }

    /**
     * Compiles a shader and throws a RuntimeException with the info log if the compile failed.
     */
    private static int shader(int type, String source) {
        int gl_shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(gl_shader, source);
        GLES20.glCompileShader(gl_shader);
        int[] status = new int[1];
        // The status comes back in a one-element array; zero means the compile failed, and any
        // other value means it succeeded.
        GLES20.glGetShaderiv(gl_shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The failed shader is deleted, since no caller gets its name.
            String error = GLES20.glGetShaderInfoLog(gl_shader);
            // The log is read before the delete, because it can no longer be queried once the
            // shader object is gone.
            GLES20.glDeleteShader(gl_shader);
            throw new RuntimeException(error);
        }
        return gl_shader;
    }

    private GLShaders() {
    }

}
