/*
 * Gives indexed access to bones, which Model implements over its own array. Bone pairs a name and
 * a Transform with a parent index. The parent must not be negative, but neither its upper bound
 * nor a bone naming itself as parent is checked.
 */
package net.jalvovel.mosaic;

public interface Skeleton {
    int bones();

    Bone bone(int index);

    final class Bone {
        private final String name;
        private final Transform transform;
        private final int parent;

        public Bone(String name, Transform transform, int parent) {
            if (name == null || transform == null) {
                throw new NullPointerException();
            }
            if (parent < 0) {
                throw new IllegalArgumentException();
            }
            this.name = name;
            this.transform = transform;
            this.parent = parent;
        }

        public String name() {
            return name;
        }

        public Transform transform() {
            return transform;
        }

        public int parent() {
            return parent;
        }
    }
}
