/*
 * Walks an LRUCache of capacity 3 through eviction, removal and expiry. It shows that get and
 * containsKey both count as use, that expired entries still count toward size until get or gc
 * removes them, and that getAll skips them.
 */
package com.quadeno.csm.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class LRUCacheTest {

    @Test
    public void evictsLeastRecentlyUsedAndExpires() throws Exception {
        LRUCache<String, Integer> cache = new LRUCache<>("test", 3);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Reading a makes it most recent, so putting d evicts b, the least recently used.
        assertEquals(Integer.valueOf(1), cache.get("a"));
        cache.put("d", 4);
        assertNull(cache.get("b"));
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
        assertEquals(3, cache.size());

        cache.remove("c");
        assertNull(cache.get("c"));
        // containsKey on a above also counted as use, leaving the order d, a; adding e and f
        // pushes the size to 4, so d is evicted rather than a.
        cache.put("e", 5, 100);
        cache.put("f", 6, 100);
        assertEquals(3, cache.size());
        assertNull(cache.get("d"));
        assertEquals(Integer.valueOf(5), cache.get("e"));
        // Waiting past the 100 ms time to live expires e and f.
        Thread.sleep(150);
        // get removes the expired e, but containsKey only reports f as absent, so f still counts
        // and the size is 2.
        assertNull(cache.get("e"));
        assertFalse(cache.containsKey("f"));
        assertEquals(2, cache.size());
        // getAll skips the expired f, returning only a.
        Pair[] all = cache.getAll();
        assertEquals(1, all.length);
        assertEquals("a", all[0].getKey());
        assertEquals(1, all[0].getValue());
        // gc removes f, leaving only a.
        cache.gc();
        assertEquals(1, cache.size());
    }
}
