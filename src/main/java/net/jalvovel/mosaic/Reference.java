/*
 * String helpers for references of the form "id@path" and for resolving relative paths. id and
 * reference split at the first '@', base keeps everything up to the last '/', and combine joins a
 * base with a relative reference and simplifies the result.
 */
package net.jalvovel.mosaic;

public final class Reference {
    public static String id(String ref) {
        int i = ref.indexOf('@');
        // "mesh@models/a.json" gives "mesh"; with no '@' the whole string is returned.
        return i >= 0 ? ref.substring(0, i) : ref;
    }

    public static String reference(String ref) {
        // This is magical, it will return just ref if @ is not found
        return ref.substring(ref.indexOf('@') + 1);
    }

    public static String base(String ref) {
        // "a/b/c.json" gives "a/b/"; with no '/' the result is "".
        return ref.substring(0, ref.lastIndexOf('/') + 1);
    }

    public static String combine(String base, String ref) {
        // A reference starting with '/' is returned as is, without simplification.
        if (ref.length() > 0 && ref.charAt(0) == '/') {
            return ref;
        }

        // An empty base gets no slash added, so the reference stays relative.
        if (base.length() > 0 && base.charAt(base.length() - 1) != '/') {
            base = base + '/';
        }

        return simplify(base + ref);
    }

    private static String simplify(String ref) {
        // Order matters: collapsing "//" first lets "/../" be found, then ".." segments are
        // removed, then "./".
        return dotSlash(slashDotDotSlash(slashSlash(ref)));
    }

    private static String slashSlash(String ref) {
        for (;;) {
            String old = ref;
            ref = ref.replace("//", "/");
            // One replace pass turns "///" into "//", so the loop repeats until nothing changes.
            if (ref.equals(old)) break;
        }
        return ref;
    }

    private static String slashDotDotSlash(String ref) {
        for (;;) {
            int i = ref.indexOf("/../");
            // "a/b/../c" becomes "a/c" and "a/../c" becomes "c". A "/../" at the start is left in
            // place.
            if (i <= 0) break;
            int j = ref.lastIndexOf('/', i - 1);
            ref = j < 0 ? ref.substring(i + 4) : ref.substring(0, j) + ref.substring(i + 3);
        }
        return ref;
    }

    private static String dotSlash(String ref) {
        // "./a/b" becomes "a/b".
        return ref.replace("./", "");
    }

    private Reference() {
    }
}
