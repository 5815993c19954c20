/*
 * Holds a texture's format, wrap, filter, mipmap, ansitropic and flip settings in mutable fields,
 * changed through setters that return this so calls chain, e.g. new
 * Texture().wrap(Wrap.REPEAT).mipmaps(true). Both constructors go through the same setters, so
 * null enums and ansitropic values below 1 are rejected at construction as well as later.
 */
package net.jalvovel.mosaic;

public final class Texture {

    private Format format;
    private Wrap wrap;
    private Filter filter;
    private boolean mipmaps;
    private float ansitropic;
    private boolean flip;

    /**
     * Defaults are AUTO format, CLAMP wrap, BILINEAR filter, no mipmaps, ansitropic 1 and no flip.
     */
    public Texture() {
        this(
                Texture.Format.AUTO,
                Texture.Wrap.CLAMP,
                Texture.Filter.BILINEAR,
                false,
                1f,
                false);
    }

    public Texture(Format format, Wrap wrap, Filter filter, boolean mipmaps, float ansitropic, boolean flip) {
        format(format);
        wrap(wrap);
        filter(filter);
        mipmaps(mipmaps);
        ansitropic(ansitropic);
        flip(flip);
    }

    public Format format() {
        return format;
    }

    public Wrap wrap() {
        return wrap;
    }

    public Filter filter() {
        return filter;
    }

    public boolean mipmaps() {
        return mipmaps;
    }

    public float ansitropic() {
        return ansitropic;
    }

    public boolean flip() {
        return flip;
    }

    public Texture format(Format format) {
        // Each enum setter rejects null, so the enum getters never return null.
        if (format == null) throw new NullPointerException();
        this.format = format;
        return this;
    }

    public Texture wrap(Wrap wrap) {
        if (wrap == null) throw new NullPointerException();
        this.wrap = wrap;
        return this;
    }

    public Texture filter(Filter filter) {
        if (filter == null) throw new NullPointerException();
        this.filter = filter;
        return this;
    }

    public Texture mipmaps(boolean mipmaps) {
        this.mipmaps = mipmaps;
        return this;
    }

    public Texture ansitropic(float ansitropic) {
        // 1 is the lowest accepted value; 0.5f throws and keeps the previous value.
        if (ansitropic < 1f) throw new IllegalArgumentException();
        this.ansitropic = ansitropic;
        return this;
    }

    public Texture flip(boolean flip) {
        this.flip = flip;
        return this;
    }

    public enum Format {
        AUTO, RGB, RGBA
    }

    public enum Wrap {
        CLAMP, REPEAT
    }

    public enum Filter {
        POINT, BILINEAR, TRILINEAR
    }

}
