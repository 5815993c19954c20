/*
 * Holds an index width and an ordered set of named index groups. The constructor copies the groups
 * into a private array and rejects a null type or a null group. counts sums the group sizes, bytes
 * multiplies that sum by the width, and names joins the group names.
 */
package net.jalvovel.mosaic;

public final class Indices {
    private final IndexType type;
    private final IndexGroup[] groups;

    public Indices(IndexType type, IndexGroup... groups) {
        if (type == null) {
            throw new NullPointerException();
        }
        this.type = type;
        this.groups = new IndexGroup[groups.length];
        for (int i = 0; i < this.groups.length; ++i) {
            if (groups[i] == null) {
                throw new NullPointerException();
            }
            this.groups[i] = groups[i];
        }
    }

    public IndexType type() {
        return type;
    }

    public int groups() {
        return groups.length;
    }

    public IndexGroup group(int index) {
        return groups[index];
    }

    public int bytes() {
        // Groups of 3 and 6 with UNSIGNED_SHORT give (3 + 6) * 2 = 18 bytes.
        return counts() * type.bytes();
    }

    public int counts() {
        int s = 0;
        for (IndexGroup grp : groups) s += grp.count();
        return s;
    }

    public String names() {
        // Joins the names with "|"; with no groups the result is the empty string.
        return names("|");
    }

    public String names(String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.length; ++i) {
            if (i > 0) sb.append(sep);
            sb.append(groups[i].name());
        }
        return sb.toString();
    }
}
