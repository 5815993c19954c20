/*
 * Compiles the depth program from the given vertex and fragment sources and looks up its position
 * attribute and transform uniforms; it draws nothing itself, and dispose deletes the program with
 * its shaders.
 */
package com.obvoto.razorettes.gfx;

import static net.jalvovel.opengl.android.GLProgramLocations.attributes;
import static net.jalvovel.opengl.android.GLProgramLocations.uniforms;
import static net.jalvovel.opengl.android.GLPrograms.deleteProgramAndShaders;
import static net.jalvovel.opengl.android.GLPrograms.program;
import static net.jalvovel.opengl.android.GLShaders.fragmentShader;
import static net.jalvovel.opengl.android.GLShaders.vertexShader;

import net.jalvovel.engine.Registry;

/**
 * The depth program: the scene's depth packed into RGBA. Game builds and disposes it with the
 * other passes.
 */
public final class Depth {

    private final Program program;

    public Depth(final Registry registry, final String vs, final String fs) {
        this.program = new Program(vs, fs);
    }

    public void dispose() {
        this.program.dispose();
    }

    /**
     * Links the two shaders, then fills the annotated fields with the attribute and uniform
     * locations found in the linked program.
     */
    private static final class Program {

        public final Attributes attributes = new Attributes();
        public final Transforms transforms = new Transforms();

        public final int id;

        public Program(final String vs, final String fs) {
            this.id = program(vertexShader(vs), fragmentShader(fs));
            attributes(this.id, this.attributes);
            uniforms(this.id, this.transforms);
        }

        /**
         * Deletes the program and its shaders; the id must not be used afterwards.
         */
        public void dispose() {
            deleteProgramAndShaders(this.id);
        }

        public static final class Attributes {
            @net.jalvovel.opengl.Program.Attribute(required = true)
            public int position;
        }
    }
}
