/*
 * Holds a mesh's per-attribute vertex streams and gives each attribute touched by any modifier its
 * own writable one-frame buffer. On update it picks a frame from pos, runs the affecting modifiers
 * over it in array order through a shared scratch array, and reports the result through Streams.
 */
package net.jalvovel.engine.mesh;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.Coordinates;

public final class Vertices {
	private final Coordinates coordinates;
	private final ByteBuffer[] buffers;
	private final VertexModifier[] modifiers;
	private final ByteBuffer[] dynamic;
	private final boolean[][] affected;
	private final float[] data;

	public interface Streams {
		void update(int attrIndex, ByteBuffer data, float pos);
	}

	public Vertices(Coordinates coordinates, ByteBuffer buffer, VertexModifier... modifiers) {
		this.coordinates = coordinates;
		this.buffers = coordinates.attributes(buffer);
		this.modifiers = modifiers.clone();
		dynamic = new ByteBuffer[buffers.length];
		// affected[j][i] is set when modifier j changes attribute i.
		affected = new boolean[modifiers.length][coordinates.attributes()];

		boolean anyDynamic = false;
		final int count = this.coordinates.count();
		for (int i = 0, n = this.coordinates.attributes(); i < n; ++i) {
			final Attribute attr = this.coordinates.attribute(i);
			if (dynamic[i] == null) {
				for (int j = 0; j < modifiers.length; ++j) {
					if (modifiers[j].affects(attr.name())) {
						affected[j][i] = true;
						// Every modifier that affects it is flagged; the copy is made once.
						if (dynamic[i] != null) continue;
						final ByteBuffer src = buffers[i];
						final ByteBuffer dst;
						if (src.isDirect()) {
							// Holds one frame and keeps the source's direct or heap kind and byte
							// order.
							dst = ByteBuffer.allocateDirect(attr.frameBytes() * count);
						} else {
							dst = ByteBuffer.allocate(attr.frameBytes() * count);
						}
						dst.order(src.order());
						dynamic[i] = dst;
						anyDynamic = true;
					}
				}
			}
		}

		// One frame of scratch space, at most four floats per vertex; null when no attribute is
		// dynamic.
		data = anyDynamic ? new float[count * 4] : null;
	}

	/**
	 * True whenever modifiers were given, even if none of them affects any attribute.
	 */
	public boolean isDynamic() { return modifiers.length > 0; }
	public boolean isDynamic(final int attrIndex) { return dynamic[attrIndex] != null; }

	public void update(float pos, final Streams streams) {
		if (modifiers.length != 0) {
			pos = Math.max(0, Math.min(pos, 1));

			for (int i = 0, n = coordinates.attributes(); i < n; ++i) {
				if (dynamic[i] != null) {
					final Attribute attr = coordinates.attribute(i);
					final FloatBuffer src = buffers[i].asFloatBuffer();
					final FloatBuffer dst = dynamic[i].asFloatBuffer();
					// With 5 frames and pos 0.6, this gives round(2.4) = frame 2.
					final int frame = Math.round((attr.frames() - 1) * pos);

					((Buffer) src).position(coordinates.count() * frame * attr.size());
					// The source is read as floats, and one frame spans size × count of them.
					src.get(data, 0, attr.size() * coordinates.count());

					for (int j = 0; j < modifiers.length; ++j) {
						final VertexModifier modifier = modifiers[j];
						if (affected[j][i]) {
							modifier.apply(attr.name(), data, attr.size());
						}
					}

					dst.put(data, 0, attr.size() * coordinates.count());
					streams.update(i, dynamic[i], pos);
				}
			}
		}
	}
}
