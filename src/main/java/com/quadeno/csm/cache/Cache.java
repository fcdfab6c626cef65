package com.quadeno.csm.cache;

/**
 * Keys must be Comparable; a null from get means the key was not found.
 */
public interface Cache<K extends Comparable,V> {

    /**
     *
     * @param key
     * @return value or null if not found in cache
     */
    public V get (K key);

    /**
     *
     * @param key
     * @param value
     * @param absTime
     */
     public void put (K key, V value);
     public void put (K key, V value, long absTime);

     public void remove (K key);

    public Pair[] getAll();
    

    public int size ();
    
    public boolean containsKey(K key);
}
