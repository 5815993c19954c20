/*
 * Tests loaders that a caller polls with update until isFinished, then reads getError and
 * getProgress. LoaderText and LoaderBinary store what they read through a callback, here into
 * registered. LoaderMulti makes one sub-loader per source name and fails with any sub-loader's
 * error, and LoaderExecution hands a wrapped loader to an executor.
 */
package net.jalvovel.res;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

public class LoaderTest {

    private final Map<String, Object> registered = new HashMap<String, Object>();

    private Loader text(String id) {
        return new LoaderText(registered::put, id,
                new ByteArrayInputStream(("é " + id).getBytes(StandardCharsets.UTF_8)));
    }

    private Loader failing(final String message) {
        return new LoaderText(registered::put, "bad", new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException(message);
            }
        });
    }

    /** Texts for ok*, a failing loader for bad*, none for the rest. */
    private final LoaderMulti.Loaders loaders = source -> source.startsWith("ok") ? text(source)
            : source.startsWith("bad") ? failing("boom " + source) : null;

    private Loader drive(Loader loader) {
        // Ten updates are enough for every loader here; a loader still running after them fails
        // the test.
        for (int i = 0; i < 10 && !loader.isFinished(); ++i) loader.update();
        assertTrue(loader.isFinished());
        return loader;
    }

    @Test
    public void aMultiFinishesWithTheErrorOfAnySubLoader() {
        // The loaders factory gives null for missing, and the error names it in quotes.
        assertTrue(drive(new LoaderMulti(loaders, new String[] { "ok1", "missing" }))
                .getError().contains("'missing'"));
        assertEquals("boom bad", drive(new LoaderMulti(loaders, new String[] { "ok3", "bad" })).getError());
    }

    @Test
    public void aMultiAveragesProgressUntilEverySubLoaderFinished() {
        List<Runnable> queued = new ArrayList<Runnable>();
        Loader pending = new LoaderExecution(queued::add, text("late"));
        Loader multi = new LoaderMulti(source -> "late".equals(source) ? pending : text(source),
                new String[] { "ok", "late" });
        multi.update();
        multi.update();
        assertFalse(multi.isFinished());
        // ok has finished and late is still queued, so progress is the average (1 + 0) / 2.
        assertEquals(.5F, multi.getProgress(), 0F);
        // Two updates queued the wrapped loader only once.
        assertEquals(1, queued.size());
        // Running the queued task on this thread finishes late, and the next update sees it.
        queued.get(0).run();
        multi.update();
        assertTrue(multi.isFinished());
        assertNull(multi.getError());
        assertEquals(1F, multi.getProgress(), 0F);
        assertEquals("é late", registered.get("late"));
        // An empty source list finishes with progress 1.
        assertEquals(1F, drive(new LoaderMulti(loaders, new String[0])).getProgress(), 0F);
    }

    @Test
    public void anExecutionReportsTheWrappedErrorOrARefusal() {
        assertEquals("boom", drive(new LoaderExecution(Runnable::run, failing("boom"))).getError());
        // An executor that refuses the task makes its message the error, and the wrapped loader
        // never stores its text.
        Loader refused = new LoaderExecution(task -> {
            throw new RejectedExecutionException("full");
        }, text("never"));
        assertEquals("full", drive(refused).getError());
        assertFalse(registered.containsKey("never"));
        assertNull(drive(new LoaderExecution(Runnable::run, text("ok"))).getError());
        assertEquals("é ok", registered.get("ok"));
    }

    @Test
    public void aLoaderFailingWithNoMessageStillFinishesWithAnError() {
        // An IOException with a null message must still give a non-null error, so a null error can
        // stand for success.
        assertNotNull(drive(failing(null)).getError());
    }

    /** Gives at most three bytes a read; tells its size before the first read, or never. */
    private static InputStream trickle(byte[] data, boolean tellsSizeAtFirst) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }

            @Override
            public synchronized int available() {
                // pos and count are ByteArrayInputStream's read position and length, so the full
                // size is told only before the first read.
                return tellsSizeAtFirst && pos == 0 ? count : 0;
            }
        };
    }

    @Test
    public void aBinaryReadsTheWholeStreamHoweverItTrickles() {
        byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // Eight bytes arrive as 3, 3 and 2 in every case: with the size given, with available
        // always 0, or with the size told by available at first.
        drive(new LoaderBinary(registered::put, "known", trickle(data, false), 8));
        drive(new LoaderBinary(registered::put, "silent", trickle(data, false)));
        drive(new LoaderBinary(registered::put, "told", trickle(data, true)));
        for (String id : new String[] { "known", "silent", "told" }) {
            // The stored buffer must hold exactly the eight bytes between its position and its
            // limit.
            ByteBuffer bytes = (ByteBuffer) registered.get(id);
            byte[] read = new byte[bytes.remaining()];
            bytes.get(read);
            assertArrayEquals(id, data, read);
        }
    }

}
