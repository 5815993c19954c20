/*
 * An ordered list of named object instances, each carrying a Transform. The constructor copies the
 * array and rejects a null array or a null element with NullPointerException, so later writes to
 * the caller's array do not change the scene. Objects are fetched by position, and an index out of
 * range throws ArrayIndexOutOfBoundsException.
 */
package net.jalvovel.mosaic;

public final class Scene {
    private final Instance[] objects;

    public Scene(Instance[] objects) {
        if (objects == null) {
            throw new NullPointerException();
        }
        this.objects = new Instance[objects.length];
        for (int i = 0; i < this.objects.length; ++i) {
            if (objects[i] == null) {
                throw new NullPointerException();
            }
            this.objects[i] = objects[i];
        }
    }

    public int objects() {
        return objects.length;
    }

    public Instance object(int index) {
        return objects[index];
    }

    /**
     * Both name and transform are required; a null for either throws NullPointerException.
     */
    public static final class Instance {
        private final String name;
        private final Transform transform;

        public Instance(String name, Transform transform) {
            if (name == null || transform == null) {
                throw new NullPointerException();
            }
            this.name = name;
            this.transform = transform;
        }

        public String name() {
            return name;
        }

        public Transform transform() {
            return transform;
        }
    }
}
