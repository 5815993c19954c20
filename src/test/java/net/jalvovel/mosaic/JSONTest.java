/*
 * Tests JSON, which reads meshes, animations, models, scenes and textures from JSON text and fills
 * in defaults for absent keys. It also tests reading an unsigned int attribute and joining
 * relative references.
 */
package net.jalvovel.mosaic;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class JSONTest {

    @Test
    public void aMeshCountsEachTriangleAsThreeIndices() {
        Mesh mesh = JSON.mesh("{'vertices': {'count': 4, 'attributes': [{'name': 'POSITION', 'size': 3},"
                + " {'name': 'UV', 'type': 'UNSIGNED_SHORT', 'size': 2, 'frames': 2}]},"
                + " 'triangles': {'type': 'UNSIGNED_BYTE', 'groups': [{'name': 'a', 'count': 2}, {'name': 'b'}]}}");
        Attribute position = mesh.vertices().attribute(0);
        assertEquals(AttributeType.FLOAT, position.type());
        assertEquals(1, position.frames());
        // Per vertex, 3 FLOAT components of 4 bytes plus 2 UNSIGNED_SHORT components of 2 bytes in
        // each of 2 frames: 4 × (12 + 8) = 80 bytes.
        assertEquals(4 * (3 * 4 + 2 * 2 * 2), mesh.vertices().bytes());
        assertEquals(IndexType.UNSIGNED_BYTE, mesh.triangles().type());
        // Group a's count of 2 triangles gives 6 indices; b, with no count, gives 0.
        assertEquals(6, mesh.triangles().group(0).count());
        assertEquals(0, mesh.triangles().group(1).count());
        assertEquals("a|b", mesh.triangles().names());
        try {
            // A mesh missing its keys fails with a RuntimeException that wraps the parser's
            // JSONException.
            JSON.mesh("{'vertices': {'count': 1}}");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof org.json.JSONException);
        }
    }

    @Test
    public void anAnimationSortsItsTrackRangesAndDefaultsItsSpans() {
        Animation animation = JSON.animation("{'duration': 2, 'tracks': [{'name': 'swing', 'range': [1, 0.25, 0]}],"
                + " 'channels': [{'name': 'arm', 'from': 0.5, 'attributes': [{'name': 'R', 'size': 3}]}]}");
        assertEquals(2F, animation.duration(), 0F);
        assertEquals("swing", animation.track(0).name());
        // The range [1, 0.25, 0] comes back sorted ascending.
        assertArrayEquals(new float[] { 0F, .25F, 1F }, animation.track(0).range(), 0F);
        Animation.Channel arm = animation.channel(0);
        assertEquals(.5F, arm.from(), 0F);
        assertEquals(1F, arm.to(), 0F);
        // One channel attribute of 3 floats, 4 bytes each, makes 12.
        assertEquals(12, animation.bytes());
        // Empty input falls back to a duration of 1 with no tracks or channels.
        Animation empty = JSON.animation("{}");
        assertEquals(1F, empty.duration(), 0F);
        assertEquals(0, empty.tracks() + empty.channels());
    }

    @Test
    public void aModelReadsBonesWithNumberTransformsStatesAndParts() {
        Model model = JSON.model("{'skeleton': [{'name': 'root'},"
                + " {'name': 'arm', 'parent': 0, 'transform': {'translate': [1, 2, 3], 'rotate': 0.5, 'scale': 2}}],"
                + " 'state': [{'name': 'smile', 'value': 0.25}], 'shape': [{'name': 'body', 'bone': 1}]}");
        assertEquals(2, model.bones());
        Transform root = model.bone(0).transform();
        // A bone with no transform keeps unit scale.
        assertArrayEquals(new float[] { 1F, 1F, 1F }, root.scale(), 0F);
        Transform arm = model.bone(1).transform();
        assertArrayEquals(new float[] { 1F, 2F, 3F }, arm.position(), 0F);
        // A single number for rotate lands in the third component; a single number for scale fills
        // all three.
        assertArrayEquals(new float[] { 0F, 0F, .5F }, arm.rotation(), 0F);
        assertArrayEquals(new float[] { 2F, 2F, 2F }, arm.scale(), 0F);
        assertEquals("smile", model.state(0).name());
        assertEquals(.25F, model.state(0).value(), 0F);
        assertEquals(1, model.part(0).bone());
        assertEquals(0, JSON.model("{}").parts());
    }

    @Test
    public void aSceneReadsInstancesWithArrayTransforms() {
        Scene scene = JSON.scene("{'objects': [{'name': 'tree',"
                + " 'transform': {'rotate': [0.1, 0.2, 0.3, 0.4], 'scale': [1, 2]}}]}");
        assertEquals("tree", scene.object(0).name());
        Transform transform = scene.object(0).transform();
        // Of the four rotate numbers only the first three are kept. A two-element scale gets 1 as
        // its third, and a missing translate gives zeros.
        assertArrayEquals(new float[] { .1F, .2F, .3F }, transform.rotation(), 0F);
        assertArrayEquals(new float[] { 1F, 2F, 1F }, transform.scale(), 0F);
        assertArrayEquals(new float[] { 0F, 0F, 0F }, transform.position(), 0F);
    }

    @Test
    public void aTextureOverridesOnlyTheKeysItHas() {
        Texture texture = JSON.texture("{'filter': 'POINT'}");
        assertEquals(Texture.Filter.POINT, texture.filter());
        // Keys left out keep their defaults: CLAMP, BILINEAR and no mipmaps.
        assertEquals(Texture.Wrap.CLAMP, texture.wrap());
        assertFalse(texture.mipmaps());
        texture = JSON.texture("{'wrap': 'REPEAT', 'filter': 'TRILINEAR', 'mipmaps': true}");
        assertEquals(Texture.Wrap.REPEAT, texture.wrap());
        assertEquals(Texture.Filter.TRILINEAR, texture.filter());
        assertTrue(texture.mipmaps());
        assertEquals(Texture.Filter.BILINEAR, JSON.texture("{}").filter());
    }

    @Test
    public void anUnsignedIntReadsAsItsUnsignedValue() {
        float[] value = new float[1];
        // With only the top bit set, this reads as -2^31 as an int; the attribute gives 2^31
        // instead.
        new Attribute("ID", AttributeType.UNSIGNED_INT, (byte) 1).access(ByteBuffer.allocate(4).putInt(0, 0x80000000)).get(0, value);
        assertEquals(2147483648F, value[0], 0F);
    }

    @Test
    public void aParentStepLeavesTheBaseDirectory() {
        // The base counts as a directory with or without a trailing slash: .. from a reaches the
        // top, and from x/a/ it reaches x.
        assertEquals("b/c", Reference.combine("a", "../b/c"));
        assertEquals("x/b", Reference.combine("x/a/", "../b"));
    }

}
