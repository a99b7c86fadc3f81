package com.belnolix.android.cloudnasfrontend.cache;

/**
 * Represents an entry in the cache containing the desired object together with an timestamp.
 *
 * @param <V> Type of the object that should be stored in the cache
 */
public class CacheEntry<V> {

    /**
     * Holds the desired object.
     */
    private final V entry;

    /**
     * Timestamp when this entry has expired.
     */
    private final long expireBy;

    /**
     * Creates a new cache entry with the given parameters.
     *
     * @param expireBy Timestamp when this entry has expired
     * @param entry    Object that should be stored in the cache.
     */
    public CacheEntry(long expireBy, V entry) {
        // Holds an absolute expiry point, not a lifetime. The entry never checks this itself, so
        // whoever reads it must compare getExpireBy against the current time.
        this.expireBy = expireBy;
        this.entry = entry;
    }

    /**
     * Returns the stored object.
     *
     * @return Returns the stored object.
     */
    public V getEntry() {
        return entry;
    }

    /**
     * Returns the timestamp when this entry has expired.
     *
     * @return Timestamp when this entry has expired.
     */
    public long getExpireBy() {
        return expireBy;
    }
}
