/*
 * Exercises SafeLevelDB on a temporary directory: puts, deletes and batched writes, the JMX
 * monitor it registers, how close waits for open iterators, and reopening a store whose CURRENT
 * file was removed. close runs on its own thread so the test can watch it block, survive an
 * interrupt, and finish once the last iterator is closed.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;

import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeLevelDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps null to null so missing keys compare as null.
     */
    private static String s(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Lists entries as key=value in key order from the first key; try-with-resources closes the
     * iterator, so it does not leave close waiting.
     */
    private static List<String> keys(SafeLevelDB db) throws Exception {
        List<String> rs = new ArrayList<>();
        try (DBIterator it = db.iterator()) {
            for (it.seekToFirst(); it.hasNext();) {
                Map.Entry<byte[], byte[]> e = it.next();
                rs.add(s(e.getKey()) + "=" + s(e.getValue()));
            }
        }
        return rs;
    }

    @Test
    public void storesAndClosesSafely() throws Exception {
        String path = new File(tmp.getRoot(), "db").getPath();
        SafeLevelDB db = new SafeLevelDB(path, new Options().createIfMissing(true));
        db.put(b("a"), b("1"));
        db.put(b("b"), b("2"));
        // Putting a null value leaves x absent both from get and from iteration.
        db.put(b("x"), null);
        db.delete(b("b"));
        assertEquals("1", s(db.get(b("a"))));
        assertNull(db.get(b("b")));
        assertNull(db.get(b("x")));
        // The batch's two puts and the delete of a apply in one write, leaving only c and d.
        try (WriteBatch wb = db.createWriteBatch()) {
            db.write(wb.put(b("c"), b("3")).put(b("d"), b("4")).delete(b("a")));
        }
        assertEquals(Arrays.asList("c=3", "d=4"), keys(db));
        Thread.sleep(5);
        // The monitor name embeds the store path with each slash turned into an underscore.
        ObjectName monitor = new ObjectName("com.quadeno.pro:type=SafeLevelDB,application="
                + path.replace('/', '_') + ",name=Monitor");
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(monitor, "AvgReadRate") > 0);
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(monitor, "AvgWriteRate") > 0);

        // Left open so that close has an iterator to wait for.
        DBIterator open = db.iterator();
        AtomicBoolean keptInterrupt = new AtomicBoolean();
        // Records whether the closer's interrupt flag is still set once close returns.
        Thread closer = new Thread(() -> {
            try {
                db.close();
                keptInterrupt.set(Thread.currentThread().isInterrupted());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        closer.start();
        Thread.sleep(200);
        // close waits while any iterator is open, and an interrupt does not end that wait.
        assertTrue("close() returned while an iterator was open", closer.isAlive());
        closer.interrupt();
        Thread.sleep(100);
        assertTrue("an interrupted close() returned while an iterator was open", closer.isAlive());
        // While close is waiting, new calls are refused with DBException rather than queued.
        try {
            db.get(b("c"));
            fail("a call was taken while closing");
        } catch (DBException expected) {
        }
        // Closing the last iterator lets close finish; join gives it up to five seconds.
        open.close();
        closer.join(5000);
        assertFalse("close() did not return", closer.isAlive());
        // The interrupt received while waiting is restored on the thread instead of being lost.
        assertTrue(keptInterrupt.get());

        // Reopening with default Options finds the data written before close.
        SafeLevelDB again = new SafeLevelDB(path, new Options());
        assertEquals(Arrays.asList("c=3", "d=4"), keys(again));
        again.close();

        // A store that has lost its CURRENT file is repaired and opened.
        assertTrue(new File(path, "CURRENT").delete());
        // With createIfMissing false and CURRENT deleted, opening still succeeds and c and d are
        // intact.
        SafeLevelDB repaired = new SafeLevelDB(path, new Options().createIfMissing(false));
        assertEquals(Arrays.asList("c=3", "d=4"), keys(repaired));
        repaired.close();
    }
}
