/*
 * Holds a model's bones, blend states and shape parts, and implements Skeleton and Blends over its
 * arrays. The constructor copies each array and rejects a null array or a null element with
 * NullPointerException. Later writes to the caller's arrays therefore do not reach the model. The
 * accessors index the arrays directly, so an index out of range throws
 * ArrayIndexOutOfBoundsException.
 */
package net.jalvovel.mosaic;

public final class Model implements Skeleton, Blends {
    private final Bone[] bones;
    private final Blends.State[] states;
    private final Part[] parts;

    public Model(Bone[] bones, Blends.State[] states, Part[] parts) {
        if (bones == null || states == null || parts == null) {
            throw new NullPointerException();
        }
        // Copying element by element also checks each entry for null.
        this.bones = new Bone[bones.length];
        for (int i = 0; i < this.bones.length; ++i) {
            if (bones[i] == null) {
                throw new NullPointerException();
            }
            this.bones[i] = bones[i];
        }
        this.states = new Blends.State[states.length];
        for (int i = 0; i < this.states.length; ++i) {
            if (states[i] == null) {
                throw new NullPointerException();
            }
            this.states[i] = states[i];
        }
        this.parts = new Part[parts.length];
        for (int i = 0; i < this.parts.length; ++i) {
            if (parts[i] == null) {
                throw new NullPointerException();
            }
            this.parts[i] = parts[i];
        }
    }

    @Override
    public int bones() {
        return bones.length;
    }

    @Override
    public Bone bone(int index) {
        return bones[index];
    }

    @Override
    public int states() {
        return states.length;
    }

    @Override
    public Blends.State state(int index) {
        return states[index];
    }

    public int parts() {
        return parts.length;
    }

    public Part part(int index) {
        return parts[index];
    }

    /**
     * A named shape part tied to a bone by index. The index must not be negative, but its upper
     * bound is not checked against the bone count.
     */
    public static final class Part {
        private final String name;
        private final int bone;

        public Part(String name, int bone) {
            if (name == null) {
                throw new NullPointerException();
            }
            if (bone < 0) {
                throw new IllegalArgumentException();
            }
            this.name = name;
            this.bone = bone;
        }

        public String name() {
            return name;
        }

        public int bone() {
            return bone;
        }
    }
}
