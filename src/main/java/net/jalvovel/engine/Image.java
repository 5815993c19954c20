/*
 * Immutable record of a texture image's format, size and whether it has transparency; it holds no
 * pixel data.
 */
package net.jalvovel.engine;

/**
 * Description of the pixels of a texture image; the pixels themselves are kept apart as bytes.
 */
public final class Image {

    /**
     * RGBA holds four bytes per pixel, ALPHA one.
     */
    public enum Format { RGBA, ALPHA }

    private final Format format;
    private final int width;
    private final int height;
    private final boolean alpha;

    /**
     * Values are stored as given, with no check of the size, or of alpha against the format.
     */
    public Image(Format format, int width, int height, boolean alpha) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
    }

    public Format format() {
        return format;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Whether the image has transparent pixels.
     */
    public boolean alpha() {
        return alpha;
    }
}
