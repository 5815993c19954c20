/*
 * Pairs per-entry data coordinates with target index groups and uses the same packed layout as
 * Mesh: data bytes first, then target bytes. VertexAlign turns a modifier whose targets list one
 * vertex per data entry into a vertex-ordered form. definition builds the new layout: the data
 * gains an INDICES attribute holding each entry's group number, and the targets become one group
 * holding a count per vertex. fill then copies the source buffer into a new buffer in that order.
 */
package net.jalvovel.mosaic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Modifier {
    private final Coordinates data;
    private final Indices targets;

    public Modifier(Coordinates data, Indices targets) {
        if (data == null || targets == null) {
            throw new NullPointerException();
        }
        this.data = data;
        this.targets = targets;
    }

    public Coordinates data() {
        return data;
    }

    public Indices targets() {
        return targets;
    }

    public int bytes() {
        return data().bytes() + targets().bytes();
    }

    public ByteBuffer data(ByteBuffer bytes) {
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        ((Buffer) buffer).position(0).limit(data().bytes());
        return buffer.slice().order(buffer.order());
    }

    public ByteBuffer targets(ByteBuffer bytes) {
        // The targets view starts right after data().bytes() and ends at the total bytes().
        ByteBuffer buffer = bytes.slice().order(bytes.order());
        ((Buffer) buffer).position(data().bytes()).limit(bytes());
        return buffer.slice().order(buffer.order());
    }

    public static final class VertexAlign {
        private final Modifier modifier;
        private final ByteBuffer buffer;

        /**
         * vertices is the number of target vertices. The new buffer is direct only when the source
         * buffer is, and it takes the source byte order. Freshly allocated buffers are
         * zero-filled, which the counting pass in fill relies on.
         */
        public VertexAlign(int vertices, Modifier modifier, ByteBuffer buffer) {
            this.modifier = definition(modifier, vertices);
            this.buffer = buffer.isDirect()
                ? ByteBuffer.allocateDirect(this.modifier.bytes())
                : ByteBuffer.allocate(this.modifier.bytes());
            this.buffer.order(buffer.order());
            fill(this.modifier, this.buffer, modifier, buffer);
        }

        public Modifier modifier() {
            return modifier;
        }

        public ByteBuffer buffer() {
            return buffer;
        }

        private static Modifier definition(Modifier modifier, int vertices) {
            // Every data entry needs exactly one target index; if the counts differ,
            // UnsupportedOperationException is thrown.
            if (modifier.data().count() != modifier.targets().counts()) {
                throw new UnsupportedOperationException();
            }

            Coordinates data = modifier.data();
            // Data with 2 attributes gains a third, "INDICES", with one component; its type comes
            // from AttributeType.forSize applied to the group count.
            Attribute[] attributes = new Attribute[data.attributes() + 1];
            final int n = attributes.length - 1;
            for (int i = 0; i < n; ++i) {
                attributes[i] = data.attribute(i);
            }
            attributes[attributes.length - 1] =
                new Attribute("INDICES",
                    AttributeType.forSize(modifier.targets().groups()), (byte) 1, 1);
            Coordinates alignedData = new Coordinates(data.count(), attributes);

            Indices targets = modifier.targets();
            // The single group is named by the source group names joined with "|" and holds one
            // entry per vertex; its width comes from the number of source groups.
            Indices alignedTargets = new Indices(
                IndexType.forSize(modifier.targets().groups()),
                new IndexGroup(targets.names(), vertices));

            return new Modifier(alignedData, alignedTargets);
        }

        // Reorders the source data by target vertex; the destination
        // targets hold the number of entries for each vertex.
        private static void fill(Modifier dstModifier, ByteBuffer dst,
                                 Modifier srcModifier, ByteBuffer src) {
            // This is the source attribute count, and it is also the position of the INDICES
            // attribute in the destination.
            final int attributes = srcModifier.data().attributes();

            final ByteBuffer[] dstData =
                dstModifier.data().attributes(dstModifier.data(dst));
            final ByteBuffer dstTargets = dstModifier.targets(dst);

            final ByteBuffer[] srcData =
                srcModifier.data().attributes(srcModifier.data(src));
            final ByteBuffer srcTargets = srcModifier.targets(src);

            IndexType.Access dstCounts =
                dstModifier.targets().type().access(dstTargets);
            IndexType.Access srcVertices =
                srcModifier.targets().type().access(srcTargets);
            int i, n;

            // Counting pass: source targets [2, 0, 2] over 3 vertices give per-vertex counts [1,
            // 0, 2].
            for (i = 0, n = srcModifier.targets().counts(); i < n; ++i) {
                int v = srcVertices.get(i);
                dstCounts.set(v, dstCounts.get(v) + 1);
            }

            // Exclusive prefix sums: counts [1, 0, 2] give offsets [0, 1, 1], so offsets[v] is the
            // first destination slot for vertex v.
            final int[] offsets = new int[dstModifier.targets().counts()];
            int sum = 0;
            for (i = 0, n = dstModifier.targets().counts(); i < n; ++i) {
                int c = dstCounts.get(i);
                offsets[i] = sum;
                sum += c;
            }

            int[] index = new int[1];
            int[] iCoord = new int[4];
            float[] fCoord = new float[4];
            Attribute.Access dstGroups =
                dstModifier.data().attribute(attributes).access(dstData[attributes]);
            i = 0;
            // i runs through all source entries in order; group g owns the next srcGroup.count()
            // of them.
            for (int g = 0, mg = srcModifier.targets().groups(); g < mg; ++g) {
                final IndexGroup srcGroup = srcModifier.targets().group(g);
                int j, m;
                for (index[0] = g, j = 0, m = srcGroup.count(); j < m; ++j, ++i) {
                    final int v = srcVertices.get(i);
                    // Post-incrementing claims the slot. In the example, the entry for vertex 0
                    // lands at slot 0 and the two entries for vertex 2 land at slots 1 and 2,
                    // keeping their source order.
                    final int k = offsets[v]++;
                    // index[0] holds the current group number g, stored as this entry's INDICES
                    // value.
                    dstGroups.set(k, index);

                    for (int a = 0; a < attributes; ++a) {
                        Attribute attr = srcModifier.data().attribute(a);
                        final Attribute.Access srcAccess = attr.access(srcData[a]);
                        final Attribute.Access dstAccess =
                            dstModifier.data().attribute(a).access(dstData[a]);
                        // Integer attribute types are copied through the int scratch array; all
                        // others go through the float one.
                        if (attr.type().isInteger()) {
                            srcAccess.get(i, iCoord);
                            dstAccess.set(k, iCoord);
                        } else {
                            srcAccess.get(i, fCoord);
                            dstAccess.set(k, fCoord);
                        }
                    }
                }
            }
        }
    }
}
