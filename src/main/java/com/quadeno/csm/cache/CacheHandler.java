/*
 * Callback hooks for cache misses, item removals and item additions.
 */
package com.quadeno.csm.cache;

public interface CacheHandler {

    public void onMissKey (Object key);

    public void onRemoveItem (Object key, Object value);

    public void onAddItem (Object key, Object value);
}
