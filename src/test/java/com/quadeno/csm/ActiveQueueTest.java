/*
 * Checks ActiveQueue as an ordered set of sessions keyed by getKey: adding or bumping moves a
 * session to the tail, lookups by key, removal directly and through the iterator, and the layout
 * that save writes. Session is the smallest ActiveSession, its key serialized as UTF-8 bytes.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActiveQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Session extends ActiveQueue.ActiveSession {

        final String key;

        Session(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public byte[] serialize() {
            return key.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static List<String> keys(List<Session> list) {
        List<String> rs = new ArrayList<>();
        for (Session s : list) {
            rs.add(s.key);
        }
        return rs;
    }

    @Test
    public void keepsOrderOfLastBump() throws Exception {
        ActiveQueue<Session> q = new ActiveQueue<>(true);
        Session a = new Session("a"), b = new Session("b"), c = new Session("c"), d = new Session("d");
        assertNull(q.peekHead());
        q.addOrBump(a);
        q.addOrBump(b);
        q.addOrBump(c);
        // Bumping a again moves it behind c, giving b, c, a; d is added with false, which leaves
        // its lastActive at 0 while a's is set, yet d still goes to the tail.
        q.addOrBump(a);
        q.addOrBump(d, false);
        assertEquals(0, d.getLastActive());
        assertTrue(a.getLastActive() > 0);
        assertEquals(Arrays.asList("b", "c", "a", "d"), keys(q.getList(null, 10)));
        // A start key begins the list at that session, inclusive, and the count caps its length; a
        // key not in the queue yields an empty list.
        assertEquals(Arrays.asList("c", "a"), keys(q.getList("c", 2)));
        assertTrue(q.getList("x", 10).isEmpty());
        assertSame(b, q.peekHead());
        assertSame(d, q.peekTail());
        assertSame(c, q.get("c"));
        assertTrue(q.contains("c"));
        assertEquals(4, q.size());

        q.remove(c);
        assertFalse(q.contains("c"));
        // The iterator runs from head to tail, and its remove also drops the session from key
        // lookups.
        Iterator<Session> it = q.iterator();
        assertSame(b, it.next());
        it.remove();
        assertEquals(Arrays.asList("a", "d"), keys(q.getList(null, 10)));
        assertEquals(2, q.size());
        assertNull(q.get("b"));

        File f = tmp.newFile("queue");
        // The file starts as 100 zero bytes, yet the reader below finds end of file after 8 + 2 ×
        // (4 + 1) = 18 bytes, so save writes from the start and cuts the file to what it wrote.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.write(new byte[100]);
            q.save(raf);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // The layout is a positive long, then each session from head to tail as an int length
            // followed by its serialized bytes.
            assertTrue(in.readLong() > 0);
            for (String key : new String[] {"a", "d"}) {
                byte[] raw = new byte[in.readInt()];
                in.readFully(raw);
                assertEquals(key, new String(raw, StandardCharsets.UTF_8));
            }
            assertEquals(-1, in.read());
        }
    }
}
