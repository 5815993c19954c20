/*
 * Holds the immutable name and size of one named run of indices; the constructor checks both, so a
 * built group always has a non-null name and a count of zero or more.
 */
package net.jalvovel.mosaic;

/**
 * Named run of count indices within an Indices block.
 */
public final class IndexGroup {
    private final String name;
    private final int count;

    /**
     * A null name throws NullPointerException and a negative count IllegalArgumentException.
     */
    public IndexGroup(String name, int count) {
        if (name == null) {
            throw new NullPointerException();
        }
        if (count < 0) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.count = count;
    }

    public String name() {
        return name;
    }

    public int count() {
        return count;
    }
}
