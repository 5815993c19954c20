/*
 * Skins vertices by replacing each one with the weighted sum of its target matrices times that
 * vertex. The constructor reads the per-vertex influence counts, the target indices and the
 * weights from a modifier's data. The targets are named by a '|'-separated string, and updater
 * binds them to a skeleton's bones so that each update refills the shared transforms and
 * transformsIT arrays. Positions are multiplied by transforms and every other affected attribute
 * by transformsIT, so an updater must run for the current pose before apply reads them. The deform
 * overloads differ only in the array types of counts and indices.
 */
package net.jalvovel.engine.mesh;

import java.nio.ByteBuffer;

import net.jalvovel.engine.Util;
import net.jalvovel.engine.model.BoneStates;
import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.Modifier;

public final class Skin implements VertexModifier {
	/**
	 * Per-influence weights from the WEIGHTS attribute; left null when no such attribute exists,
	 * in which case no branch in apply matches and apply changes nothing.
	 */
	private final Object weights;
	/**
	 * Per-influence target indices from the INDICES attribute, typed Object because the element
	 * type produced by Util.array decides which deform overload apply calls.
	 */
	private final Object indices;
	/**
	 * One influence count per vertex: its length is the vertex count that deform walks, and the
	 * sum of its entries is how many indices and weights are consumed.
	 */
	private final Object counts;

	/**
	 * Target names, index-aligned with transforms and transformsIT.
	 */
	private final String[] names;
	/**
	 * One 16-float column-major matrix per target (deform reads m[0..3] as the first column), all
	 * zeros until an update writes it.
	 */
	private final float[][] transforms;
	/**
	 * Each transforms entry inverted and then transposed; apply uses these for every affected
	 * attribute except POSITION.
	 */
	private final float[][] transformsIT;

	public Skin(final int base, Modifier modifier, ByteBuffer bytes) {
		final Modifier.VertexAlign align = new Modifier.VertexAlign(base, modifier, bytes);
		final Modifier mod = align.modifier();
		final ByteBuffer buffer = align.buffer();

		Object weights = null;
		Object indices = null;

		// Splits the data block into one stream per attribute, matched to attribute(i) by index;
		// if a name appears twice, the later stream overwrites the earlier one.
		final ByteBuffer[] streams = mod.data().attributes(mod.data(buffer));
		for (int i = 0, n = mod.data().attributes(); i < n; ++i) {
			final Attribute attr = mod.data().attribute(i);
			final ByteBuffer stream = streams[i];

			switch (attr.name()) {
			case "WEIGHTS":
				weights = Util.array(attr, stream, mod.data().count(), 0);
				break;
			case "INDICES":
				indices = Util.array(attr, stream, mod.data().count(), 0);
				break;
			}
		}

		this.weights = weights;
		this.indices = indices;

		// Counts come from the targets block, not from the per-vertex attributes read above.
		final ByteBuffer stream = mod.targets(buffer);
		this.counts = Util.array(
				mod.targets().type(), stream,
				mod.targets().counts());

		// Only group 0's name is split, so "hip|knee" gives two targets and two 16-float matrices
		// in each array; Java's split drops trailing empty strings.
		names = mod.targets().group(0).name().split("\\|");
		transforms = new float[names.length][16];
		transformsIT = new float[names.length][16];
	}

	public Updater updater(final BoneStates skeleton) {
		// bone index + 1 per skin target; 0 means no matching bone
		final int[] map = new int[transforms.length];
		// Linear search per name, and the first bone with an equal name wins: names {"hip","knee"}
		// with bones {"root","knee"} give map {0, 2}.
		for (int i = 0; i < map.length; ++i) {
			final String name = names[i];

			for (int b = 0, n = skeleton.bones(); b < n; ++b) {
				if (name.equals(skeleton.bone(b))) {
					map[i] = 1 + b;
					break;
				}
			}
		}
		
		// Each update writes into this Skin's own arrays, so two updaters from one Skin overwrite
		// each other; a target mapped to 0 keeps its previous matrix, all zeros at first, so its
		// influences add nothing.
		return new Updater() {
			@Override public void update() {
				for (int i = 0; i < map.length; ++i) {
					final int b = map[i] - 1;
					if (b >= 0) {
						skeleton.getDeform(b, transforms[i]);
						// The transpose runs only when Mat4.invert returns true; otherwise
						// transformsIT[i] stays as invert left it.
						if (Mat4.invert(transformsIT[i], transforms[i])) {
							Mat4.transpose(transformsIT[i]);
						}
					}
				}
			}
		};
	}

	/**
	 * Case-insensitive match; Vertices calls this to decide which attributes get a writable copy
	 * and which modifiers run on them.
	 */
	@Override
	public boolean affects(final String attribute) {
		switch (attribute.toUpperCase()) {
		case "POSITION":
		case "NORMAL":
		case "TANGENT":
		case "BINORMAL":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Chooses the matrix set by attribute name, then the deform overload that matches the runtime
	 * types of counts and indices, with weights required to be float[]; if no combination matches,
	 * which includes any null array, coordinates are left unchanged.
	 */
	@Override
	public void apply(String attribute, float[] coordinates, int dim) {
		final float[][] matrices = attribute.toUpperCase().equals("POSITION")
				? transforms : transformsIT;
		if (counts instanceof byte[] &&
			indices instanceof byte[] &&
			weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (byte[])counts, (byte[])indices, (float[])weights); }
		else if (counts instanceof short[] &&
				 indices instanceof byte[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (short[])counts, (byte[])indices, (float[])weights); }
		else if (counts instanceof int[] &&
				 indices instanceof byte[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (int[])counts, (byte[])indices, (float[])weights); }
		else if (counts instanceof byte[] &&
				 indices instanceof short[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (byte[])counts, (short[])indices, (float[])weights); }
		else if (counts instanceof short[] &&
				 indices instanceof short[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (short[])counts, (short[])indices, (float[])weights); }
		else if (counts instanceof int[] &&
				 indices instanceof short[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (int[])counts, (short[])indices, (float[])weights); }
		else if (counts instanceof byte[] &&
				 indices instanceof int[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (byte[])counts, (int[])indices, (float[])weights); }
		else if (counts instanceof short[] &&
				 indices instanceof int[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (short[])counts, (int[])indices, (float[])weights); }
		else if (counts instanceof int[] &&
				 indices instanceof int[] &&
				 weights instanceof float[])
		{ deform(dim, coordinates, matrices,
				 (int[])counts, (int[])indices, (float[])weights); }
	}

	/**
	 * Copies each vertex's first dim values into v, where components at or past dim keep the
	 * defaults 0,0,0,1 (so w is 1 when dim is 3), and writes back the sum of weight × matrix × v
	 * over that vertex's influences. The cursor n runs across vertices: counts {2,1} makes vertex
	 * 0 use entries 0 and 1 and vertex 1 use entry 2. dim must be at most 4, and coordinates must
	 * hold counts.length × dim floats.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			byte[] counts, byte[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				// The accumulator is cleared per vertex, so a vertex whose count is 0 is written
				// back as zeros.
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					// Masking reads byte indices as 0..255, so stored values above 127 do not
					// become negative.
					final int index = indices[n] & 0xff;
					final float[] m = transforms[index];
					final float w = weights[n];
					// Column-major product: output component r sums m[r], m[4+r], m[8+r] and
					// m[12+r] times v's four components.
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				// Only the first dim components go back, so u[3] is dropped when dim is 3.
				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm as the byte/byte overload, with short counts read signed.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			short[] counts, byte[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n] & 0xff;
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with int counts and byte indices masked to 0..255.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			int[] counts, byte[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n] & 0xff;
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with byte counts and short indices.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			byte[] counts, short[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					// Short indices are masked to 0..65535.
					final int index = indices[n] & 0xffff;
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with short counts and short indices masked to 0..65535.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			short[] counts, short[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n] & 0xffff;
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with int counts and short indices.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			int[] counts, short[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n] & 0xffff;
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with byte counts and int indices.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			byte[] counts, int[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					// Int indices are used unmasked and must be below the number of targets.
					final int index = indices[n];
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with short counts and unmasked int indices.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			short[] counts, int[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n];
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}

	/**
	 * Same algorithm with int counts and int indices; this is the last combination apply tries.
	 */
	private static void deform(int dim, float[] coordinates, float[][] transforms,
			int[] counts, int[] indices, float[] weights) {
		if (coordinates != null) {
			final float[] v = { 0, 0, 0, 1 };
			final float[] u = new float[4];
			for (int i = 0, n = 0; i < counts.length; ++i) {
				for (int d = 0; d < dim; ++d) { v[d] = coordinates[dim * i + d]; }
				u[0] = u[1] = u[2] = u[3] = 0;

				final int count = counts[i];
				for (int j = 0; j < count; ++j, ++n) {
					final int index = indices[n];
					final float[] m = transforms[index];
					final float w = weights[n];
					u[0] += w * (m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3]);
					u[1] += w * (m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3]);
					u[2] += w * (m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3]);
					u[3] += w * (m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3]);
				}

				for (int d = 0; d < dim; ++d) { coordinates[dim * i + d] = u[d]; }
			}
		}
	}
}
