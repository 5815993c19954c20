/*
 * Loads real asset sources through Resources with a bounded update loop. It checks how source
 * paths become ids, which Java type each kind of asset becomes, and that a missing source fails
 * the load with a message naming it.
 */
package com.obvoto.razorettes;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;

import net.jalvovel.engine.Image;
import net.jalvovel.gui.Atlas;
import net.jalvovel.gui.Layout;
import net.jalvovel.mosaic.Animation;
import net.jalvovel.mosaic.Mesh;
import net.jalvovel.mosaic.Model;
import net.jalvovel.mosaic.Scene;
import net.jalvovel.res.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Resources and no load
     * carries over.
     */
    private final Resources res = new Resources(RuntimeEnvironment.getApplication().getAssets());

    private String load(String... sources) {
        Loader loader = res.load(sources);
        // At most 1000 updates, so a loader that never finishes fails the assert instead of
        // hanging.
        for (int i = 0; i < 1000 && !loader.isFinished(); ++i) loader.update();
        assertTrue(loader.isFinished());
        // null on success, otherwise the loader's error text.
        return loader.getError();
    }

    @Test
    public void idsDropTheLoadersExtensionAndTheKindPicksTheType() {
        // Sources may be directories or single files; ids begin with / and drop .json and .png, so
        // yard.scene.json becomes /game/yard/yard.scene.
        assertNull(load("game/kids/drunk", "game/yard/yard.scene.json", "loading",
                "gui/menu/atlas.json", "glsl/blit.vert"));
        String drunk = "/game/kids/drunk/";
        assertTrue(res.get(drunk + "drunk.anim") instanceof Animation);
        assertTrue(res.get(drunk + "drunk.model") instanceof Model);
        assertTrue(res.get(drunk + "arm.mesh") instanceof Mesh);
        assertTrue(res.get("/game/yard/yard.scene") instanceof Scene);
        assertTrue(res.get("/loading/layout") instanceof Layout);
        assertTrue(res.get("/gui/menu/atlas") instanceof Atlas);
        assertTrue(res.get("/glsl/blit.vert") instanceof String);
        ByteBuffer data = res.get(drunk + "drunk.anim.bytes");
        // Binary data sits under the id plus .bytes and must match the file's size; assets/ is
        // resolved against the working directory.
        assertEquals(new File("assets" + drunk + "drunk.anim.bytes").length(), data.capacity());
        Image image = res.get("/loading/title.image");
        ByteBuffer pixels = res.get("/loading/title.image.bytes");
        assertEquals(Image.Format.RGBA, image.format());
        // RGBA takes four bytes per pixel, so a 64 by 32 image needs 8192 bytes remaining.
        assertEquals(image.width() * image.height() * 4, pixels.remaining());
        for (String id : res.ids()) {
            assertTrue(id, id.startsWith("/") && !id.endsWith(".json") && !id.endsWith(".png"));
        }
    }

    @Test
    public void aMissingFileFailsTheLoad() {
        for (String source : new String[] { "glsl/none.vert", "glsl/none.bytes" }) {
            String error = load("glsl/blit.vert", source);
            // The error quotes the failing source in single quotes, for example 'glsl/none.vert',
            // whether the missing file is text or bytes.
            assertTrue(error, error.contains("'" + source + "'"));
        }
    }

}
