package net.jalvovel.mosaic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Animation.
 */
public final class Animation {

    // ----[ Construction ]-----------------------------------------------------------------------


    public Animation(float duration, Track[] tracks, Channel[] channels) {
        // Null arrays are rejected before their length is read.
        if (tracks == null || channels == null)
            throw new NullPointerException();
        // Must be strictly positive; every duration helper below multiplies by it.
        if (duration <= 0)
            throw new IllegalArgumentException();

        this.duration = duration;
        // The arrays are copied, so later changes to the caller's arrays do not reach this
        // animation. The elements themselves are shared.
        this.tracks = new Track[tracks.length];
        for (int i = 0; i < this.tracks.length; i++) {
            if (tracks[i] == null)
                throw new NullPointerException();
            this.tracks[i] = tracks[i];
        }
        this.channels = new Channel[channels.length];
        for (int i = 0; i < this.channels.length; i++) {
            if (channels[i] == null)
                throw new NullPointerException();
            this.channels[i] = channels[i];
        }
    }


    // ----[ Animation Tracks ]-------------------------------------------------------------------


    private final float duration;


    /**
     * Duration of the entire animation.
     */
    public float duration() {
        return duration;
    }


    private final Track[] tracks;


    /**
     * Number of animation tracks.
     */
    public int tracks() {
        return tracks.length;
    }


    public Track track(int index) {
        return tracks[index];
    }


    // ----[ Animation Channels ]-----------------------------------------------------------------


    private final Channel[] channels;


    /**
     * Number of animation channels.
     */
    public int channels() {
        return channels.length;
    }


    public Channel channel(int index) {
        return channels[index];
    }


    /**
     * Total number of bytes of all channels.
     */
    public int bytes() {
        int bytes = 0;
        for (Channel channel : channels)
            bytes += channel.bytes();
        return bytes;
    }


    /**
     * Split buffer into channels.
     *
     * @param bytes Byte buffer containing channel data.
     * @return A channel data buffer for each channel.
     */
    public ByteBuffer[] channels(ByteBuffer bytes) {
        // Slicing makes offsets relative to the caller's current position and leaves the caller's
        // position and limit untouched. A slice is always big-endian, so the byte order is copied
        // back explicitly.
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        int pos = 0;
        ByteBuffer[] buffers = new ByteBuffer[channels.length];
        for (int i = 0; i < buffers.length; i++) {
            // Channels are packed back to back in array order, e.g. sizes 12 and 8 give ranges [0,
            // 12) and [12, 20). Position is set before limit. A buffer shorter than bytes() makes
            // limit throw IllegalArgumentException. The calls go through Buffer so code compiled
            // on newer JDKs still links on Java 8.
            int size = channels[i].bytes();
            ((Buffer) buffer).position(pos);
            ((Buffer) buffer).limit(pos + size);
            // Byte order is re-applied because each slice resets to big-endian.
            buffers[i] = buffer.slice().order(buffer.order());
            pos += size;
        }
        return buffers;
    }


    // ---- Helper Functions ---------------------------------------------------------------------


    /**
     * Calculate duration of the entire track range.
     *
     * @param track track id.
     * @return the span between the first and last keys of the track, scaled by {@link #duration()}.
     * @see #duration()
     * @see #duration(int, int)
     * @see #progress(float, int)
     * @see #progress(float, int, int)
     */
    public float duration(int track) {
        // The range array is kept sorted, so index 0 is the earliest key and the last index the
        // latest. An empty range throws. e.g. keys {0.2, 0.6} with duration 10 give 4.
        float[] ranges = tracks[track].range();
        float from = ranges[0];
        float to = ranges[ranges.length - 1];
        return (to - from) * duration();
    }


    /**
     * Calculate the duration of the animation sub-range.
     *
     * @param track track id.
     * @param phase phase for which to calculate the intermediate range.
     * @return the span between the {@code phase}-th key and the {@code phase+1}-th key in the track, scaled by
     *         {@link #duration()}.
     * @see #duration()
     * @see #duration(int)
     * @see #progress(float, int)
     * @see #progress(float, int, int)
     */
    public float duration(int track, int phase) {
        float[] ranges = tracks[track].range();
        // phase must be below range.length - 1, otherwise phase + 1 is out of bounds.
        float from = ranges[phase];
        float to = ranges[phase + 1];
        return (to - from) * duration();
    }


    /**
     * Calculate animation progress.
     *
     * @param progress Progress value, between 0.0 (beginning) and 1.0 (end).
     * @param track    track id.
     * @return the progress of the animation between the first key and the last key in the track.
     * @see #duration()
     * @see #duration(int)
     * @see #duration(int, int)
     * @see #progress(float, int, int)
     */
    public float progress(float progress, int track) {
        float[] ranges = tracks[track].range();
        float from = ranges[0];
        float to = ranges[ranges.length - 1];
        // Maps progress 0..1 onto the track's key span, in range units, not time. e.g. keys
        // 0.2..0.6 at progress 0.5 give 0.4.
        return (to - from) * progress + from;
    }


    /**
     * Calculate animation progress between two adjacent keys in the track.
     *
     * @param progress Progress value, between 0.0 (beginning) and 1.0 (end).
     * @param track    track id.
     * @param phase    phase for which to calculate the intermediate progress.
     * @return the progress of the animation between the {@code phase}-th key and the {@code phase+1}-th key in the track.
     * @see #duration()
     * @see #duration(int)
     * @see #duration(int, int)
     * @see #progress(float, int)
     */
    public float progress(float progress, int track, int phase) {
        float[] ranges = tracks[track].range();
        float from = ranges[phase];
        float to = ranges[phase + 1];
        return (to - from) * progress + from;
    }


    // ---- Keyframe Track -----------------------------------------------------------------------


    /**
     * Animation track.
     */
    public static final class Track {

        private final String name;
        private final float[] range;


        public Track(String name, float... range) {
            if (name == null || range == null)
                throw new NullPointerException();
            this.name = name;
            // Cloned before sorting so the caller's array is never reordered. Duplicates are kept,
            // and an empty range is accepted.
            this.range = range.clone();
            Arrays.sort(this.range);
        }


        /**
         * Track name.
         */
        public String name() {
            return name;
        }


        /**
         * Keyframe ranges, sorted in ascending order.
         */
        public float[] range() {
            // Returns the track's own sorted array, not a copy; writes through it change the
            // track.
            return this.range;
        }
    }


    // ----[ Data Channel ]-----------------------------------------------------------------------


    /**
     * Data channel.
     */
    public static final class Channel {

        private final String name;

        private final float from;

        private final float to;

        public Channel(String name, float from, float to, Attribute... attributes) {
            if (name == null || attributes == null)
                throw new NullPointerException();
            // Requires 0 ≤ from ≤ to ≤ 1, e.g. (0.3, 0.3) passes and (0.5, 0.2) throws.
            if (from < 0f || to > 1f || from > to)
                throw new IllegalArgumentException();

            this.name = name;
            this.from = from;
            this.to = to;
            // Copied element by element, and each element is null-checked.
            this.attributes = new Attribute[attributes.length];
            for (int i = 0; i < this.attributes.length; i++) {
                if (attributes[i] == null)
                    throw new NullPointerException();
                this.attributes[i] = attributes[i];
            }
        }


        public String name() {
            return name;
        }


        /**
         * Channel start time {@code 0 <= from <= 1} (in <em>duration</em> units).
         */
        public float from() {
            return from;
        }


        /**
         * Channel end time {@code from <= to <= 1} (in <em>duration</em> units).
         */
        public float to() {
            return to;
        }


        private final Attribute[] attributes;


        /**
         * Number of attributes.
         */
        public int attributes() {
            return attributes.length;
        }


        public Attribute attribute(int index) {
            return attributes[index];
        }


        /**
         * Total number of bytes of all attributes.
         */
        public int bytes() {
            int bytes = 0;
            for (Attribute attr : attributes)
                bytes += attr.bytes();
            return bytes;
        }


        /**
         * Split buffer into attributes.
         *
         * @param bytes Byte buffer containing channel data.
         * @return An attribute buffer for each attribute.
         */
        public ByteBuffer[] attributes(ByteBuffer bytes) {
            // Same packing as Animation.channels(ByteBuffer). Attributes lie back to back in array
            // order, and byte order is re-applied after every slice.
            ByteBuffer buffer = bytes.slice().order(bytes.order());
            int pos = 0;
            ByteBuffer[] buffers = new ByteBuffer[attributes.length];
            for (int i = 0; i < buffers.length; i++) {
                int size = attributes[i].bytes();
                ((Buffer) buffer).position(pos);
                ((Buffer) buffer).limit(pos + size);
                buffers[i] = buffer.slice().order(buffer.order());
                pos += size;
            }
            return buffers;
        }
    }
}
