/*
 * Groups two runtime-retained field annotations that mark int fields as attribute or uniform
 * locations of a shader program, each saying whether the program must contain that name; the
 * private constructor keeps the holder class from being instantiated.
 */
package net.jalvovel.opengl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations for the int fields that hold the locations of a shader program's attributes and
 * uniforms. The GLSL name is the field's name.
 */
public final class Program {

    /**
     * An attribute location; a required one must be in the program.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Attribute {
        boolean required();
    }

    /**
     * A uniform location; a required one must be in the program.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Uniform {
        boolean required();
    }

    private Program() {
    }

}
