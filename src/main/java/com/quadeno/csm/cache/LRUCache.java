package com.quadeno.csm.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds at most maxSize entries; past it the least recently used one is dropped. An entry put with
 * a time to live expires that many milliseconds after the put; gc() removes the expired entries.
 */
public class LRUCache<K extends Comparable, V> implements Cache<K, V> {

    private static final Logger logger = Logger.getLogger(LRUCache.class);

    private final String name;
    private final LinkedHashMap<K, Entry<V>> map;

    private static class Entry<V> {

        public final V value;
        public final long expire;

        public Entry(V value, long expire) {
            this.value = value;
            this.expire = expire;
        }
    }

    public LRUCache(String name, final int maxSize) {
        this.name = name;
        // Access order, so the eldest entry is the least recently used one.
        this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized V get(K key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expire <= System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, new Entry<>(value, Long.MAX_VALUE));
    }

    /**
     * @param ttl milliseconds from now until the entry expires
     */
    @Override
    public synchronized void put(K key, V value, long ttl) {
        map.put(key, new Entry<>(value, System.currentTimeMillis() + ttl));
    }

    @Override
    public synchronized void remove(K key) {
        map.remove(key);
    }

    @Override
    public synchronized Pair[] getAll() {
        long now = System.currentTimeMillis();
        List<Pair<K, V>> rs = new ArrayList<>();
        for (Map.Entry<K, Entry<V>> e : map.entrySet()) {
            if (e.getValue().expire > now) {
                rs.add(new Pair<>(e.getKey(), e.getValue().value));
            }
        }
        return rs.toArray(new Pair[rs.size()]);
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    @Override
    public synchronized boolean containsKey(K key) {
        Entry<V> e = map.get(key);
        return e != null && e.expire > System.currentTimeMillis();
    }

    /**
     * Removes the expired entries.
     */
    public synchronized void gc() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext();) {
            if (it.next().expire <= now) {
                it.remove();
                removed++;
            }
        }
        logger.debug(name + ": removed " + removed + " expired entries.");
    }
}
