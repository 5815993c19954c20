/*
 * Checks mesh code in the engine: Util.array reading one frame of an attribute, Morph and Skin
 * applying modifiers built from byte buffers, and Vertices running every modifier of an attribute.
 * morphed and skinned build the smallest modifier data that still stores an index above the signed
 * range of its type, then read back the changed vertex data. The indices 199 and 39999 exceed 127
 * and 32767, so these tests fail unless the indices are read unsigned.
 */
package net.jalvovel.engine.mesh;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalvovel.engine.Util;
import net.jalvovel.engine.model.BlendStates;
import net.jalvovel.engine.model.BoneStates;
import net.jalvovel.mosaic.Attribute;
import net.jalvovel.mosaic.AttributeType;
import net.jalvovel.mosaic.Coordinates;
import net.jalvovel.mosaic.IndexGroup;
import net.jalvovel.mosaic.IndexType;
import net.jalvovel.mosaic.Indices;
import net.jalvovel.mosaic.JSON;
import net.jalvovel.mosaic.Modifier;

import org.junit.Test;

public class VertexModifiersTest {

    private static ByteBuffer bytes(int n) {
        // Buffers use the platform's native order, matching the absolute puts the tests write.
        return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder());
    }

    @Test
    public void aFrameIsReadWholeFromItsOwnOffset() {
        Attribute uv = new Attribute("UV", AttributeType.FLOAT, (byte) 2, 3);
        ByteBuffer data = bytes(3 * 2 * 2 * 4);
        // Each float holds its own index, so the expected 8 to 11 are the four floats from byte 32
        // onward, read whole.
        for (int i = 0; i < 12; i++) data.putFloat(4 * i, i);
        assertArrayEquals(new float[] { 8, 9, 10, 11 }, (float[]) Util.array(uv, data, 2, 2), 0F);
    }

    /** One target, m.t at weight 1, moving the last of n vertices by 1 in x. */
    private static float[] morphed(IndexType type, int n) {
        Modifier modifier = new Modifier(new Coordinates(1, new Attribute("POSITION", AttributeType.FLOAT, (byte) 3)),
                new Indices(type, new IndexGroup("t", 1)));
        // Float 0 of the modifier data is the vertex weight, set to 1.
        ByteBuffer data = bytes(modifier.bytes()).putFloat(0, 1F);
        // The target's vertex index n - 1 is written through the index type's own accessor.
        type.access(modifier.targets(data)).set(0, n - 1);
        Morph morph = new Morph("m", n, modifier, data);
        // The blend state puts target t of m at full value.
        morph.updater(new BlendStates(JSON.model("{'state': [{'name': 'm.t', 'value': 1}]}"))).update();
        float[] coordinates = new float[3 * n];
        // Coordinates start at zero, so the x of vertex n - 1, at 3 * (n - 1), is exactly 1 only
        // if the target reached it.
        morph.apply("POSITION", coordinates, 3);
        return coordinates;
    }

    @Test
    public void morphTargetsReachVerticesPastTheSignedRange() {
        assertEquals(1F, morphed(IndexType.UNSIGNED_BYTE, 200)[3 * 199], 0F);
        assertEquals(1F, morphed(IndexType.UNSIGNED_SHORT, 40000)[3 * 39999], 0F);
    }

    /** One vertex, weighted 1 to the last of the bones, all at rest. */
    private static float[] skinned(int bones, float[] tangent) {
        IndexGroup[] groups = new IndexGroup[bones];
        StringBuilder skeleton = new StringBuilder("{'skeleton': [");
        for (int b = 0; b < bones; b++) {
            groups[b] = new IndexGroup("b" + b, b == bones - 1 ? 1 : 0);
            skeleton.append(b == 0 ? "" : ", ").append("{'name': 'b").append(b).append("'}");
        }
        Modifier modifier = new Modifier(new Coordinates(1, new Attribute("WEIGHTS", AttributeType.FLOAT, (byte) 1)),
                new Indices(IndexType.UNSIGNED_BYTE, groups));
        Skin skin = new Skin(1, modifier, bytes(modifier.bytes()).putFloat(0, 1F));
        // The skeleton gives no transforms, so every bone stays at rest and the tangent should
        // come back unchanged.
        skin.updater(new BoneStates(JSON.model(skeleton + "]}"))).update();
        // Tangents have four components, and the fourth, -1 here, is the handedness that skinning
        // must keep.
        skin.apply("TANGENT", tangent, 4);
        return tangent;
    }

    @Test
    public void aSkinKeepsATangentsHandednessAndReachesBonesPastTheSignedRange() {
        assertArrayEquals(new float[] { 1, 0, 0, -1 }, skinned(1, new float[] { 1, 0, 0, -1 }), 1e-6F);
        assertArrayEquals(new float[] { 0, 1, 0, -1 }, skinned(200, new float[] { 0, 1, 0, -1 }), 1e-6F);
    }

    /** Adds 1 to the first x of POSITION. */
    private static final VertexModifier PLUS_ONE = new VertexModifier() {
        @Override
        public boolean affects(String attribute) {
            return "POSITION".equals(attribute);
        }

        @Override
        public void apply(String attribute, float[] data, int dim) {
            data[0] += 1;
        }
    };

    @Test
    public void everyModifierOfAnAttributeIsApplied() {
        Coordinates coordinates = new Coordinates(1, new Attribute("POSITION", AttributeType.FLOAT, (byte) 3));
        // The same modifier is passed twice, and both copies must apply, taking x from 0 to 2.
        Vertices vertices = new Vertices(coordinates, bytes(coordinates.bytes()), PLUS_ONE, PLUS_ONE);
        float[] x = new float[1];
        // The callback reads the first float of the updated vertex data.
        vertices.update(0, (i, data, pos) -> x[0] = data.asFloatBuffer().get(0));
        assertEquals(2F, x[0], 0F);
    }
}
