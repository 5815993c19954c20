/*
 * Fills location fields by reflection: each public field carrying the matching annotation is
 * looked up in the linked program under the field's own name, and the result is written back into
 * the same object. Attributes and uniforms are handled by two parallel passes that share no state,
 * so they can run in either order; both need a current GL context on the calling thread.
 */
package net.jalvovel.opengl.android;

import android.opengl.GLES20;

import java.lang.reflect.Field;

import net.jalvovel.opengl.Program;

/**
 * Utility class that fills the annotated int fields of an object with a program's locations. Each
 * field's name is the GLSL name; a name the program lacks gets -1.
 */
public final class GLProgramLocations {

    /**
     * Sets each public {@link Program.Attribute} field of fields to its attribute location.
     *
     * @param gl_program linked program object
     * @param fields     object holding the location fields
     * @throws RuntimeException if a required attribute is not in the program
     */
    public static void attributes(int gl_program, Object fields) {
        try {
            // getFields returns only public fields, inherited ones included, so a private or
            // protected annotated field is skipped without error.
            for (Field field : fields.getClass().getFields()) {
                Program.Attribute a = field.getAnnotation(Program.Attribute.class);
                if (a != null) {
                    int location = GLES20.glGetAttribLocation(gl_program, field.getName());
                    // A negative location means the name is absent or inactive in the program; an
                    // optional field still receives it, so callers can test it against -1.
                    if (location < 0 && a.required()) {
                        throw new RuntimeException("missing attribute " + field.getName());
                    }
                    // The field must accept an int; a boolean or String field makes setInt throw
                    // IllegalArgumentException, which is not caught here.
                    field.setInt(fields, location);
                }
            }
        } catch (IllegalAccessException e) {
            // A final public field makes setInt throw IllegalAccessException, which surfaces
            // unchecked after earlier fields were already written.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets each public {@link Program.Uniform} field of fields to its uniform location.
     *
     * @param gl_program linked program object
     * @param fields     object holding the location fields
     * @throws RuntimeException if a required uniform is not in the program
     */
    public static void uniforms(int gl_program, Object fields) {
        try {
            for (Field field : fields.getClass().getFields()) {
                Program.Uniform u = field.getAnnotation(Program.Uniform.class);
                if (u != null) {
                    // Same pass as attributes, but against uniform locations; a field carrying
                    // both annotations keeps whichever value was written last.
                    int location = GLES20.glGetUniformLocation(gl_program, field.getName());
                    if (location < 0 && u.required()) {
                        throw new RuntimeException("missing uniform " + field.getName());
                    }
                    field.setInt(fields, location);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private GLProgramLocations() {
    }

}
