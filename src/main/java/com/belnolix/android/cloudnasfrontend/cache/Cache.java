package com.belnolix.android.cloudnasfrontend.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Key-value cache where each entry has its own lifetime, in seconds, passed to put. Expired
 * entries read as absent from get. getAll returns only the keys that were found, so missing keys
 * are left out of the map rather than mapped to null.
 */
public interface Cache<K, V> {

    /**
     * Returns the value for the key or null, if the key is not in cache or has expired.
     *
     * @param key Key of value that should be retrieved from cache
     * @return Returns the value for the key or null, if the key is not in cache or has expired.
     */
    public V get(K key);

    /**
     * Returns all values from cache which have been in cache with collection keys.
     *
     * @param keys Collection of keys that should be looked up in cache
     * @return Map of key,value-pairs for all keys found in cache.
     */
    Map<K, V> getAll(Collection<K> keys);


    /**
     * Removes the entry for the key and returns its value.
     *
     * @param key Key of value that should be retrieved from cache
     * @return value.
     */
    V removeAndGet(K key);

    /**
     * Removes entry for given key.
     *
     * @param key that should be removed
     */
    boolean remove(K key);
    
    
    /**
     * Adds a new value to the cache.
     *
     * @param key            Key, under which the value is stored
     * @param value          Value that should be stored in the cache.
     * @param timeToLiveSecs Number of seconds that the item can remain in the cache
     */
    public void put(K key, V value, int timeToLiveSecs);

    /**
     * Clears all entries from cache.
     */
    public void clear();
    
    /**
     * Gets cache size
     */
    public int size();
    
    /**
     * Display cache object
     */
    public void display();
    
}
