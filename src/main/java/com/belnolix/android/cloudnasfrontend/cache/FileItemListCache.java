/*
 * Keeps FileListItem values by string key in a concurrent map, each with an optional absolute
 * expiry, up to a maximum entry count. put records every key in an insertion-order queue and, when
 * a new key pushes the atomic counter above maxSize, polls keys from the queue head and removes
 * them until the count fits. get checks expiry only when read and removes an expired entry then.
 * The counter, not the map, is what size() reports and what eviction compares against; clear
 * resets map, queue and counter together.
 */
package com.belnolix.android.cloudnasfrontend.cache;

import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FileItemListCache implements Cache<String, FileListItem> {
    
    // Lock free concurrent cache with expiry; the oldest inserted keys are evicted first.
    // Lock free operation can give you the occasional additional miss.

    private final Map<String, CacheEntry<FileListItem>> cache;
    /**
     * Keys in insertion order; may hold duplicates and keys already removed from the map, since
     * get and remove never touch it.
     */
    private final Queue<String> queue;
    private final int maxSize;
    /**
     * Counts live map entries: raised in put only for a new key, lowered only when removeAndGet
     * actually removes a map entry.
     */
    private final AtomicInteger cacheSize = new AtomicInteger();

    public FileItemListCache(int maxSize) {
        this.maxSize = maxSize;
        this.cache = new ConcurrentHashMap<String, CacheEntry<FileListItem>>(maxSize);
        this.queue = new ConcurrentLinkedQueue<String>();
    }

    public void clear() {
        cache.clear();
        queue.clear();
        cacheSize.set(0);
    }

    public void display() {
        for (Map.Entry<String, CacheEntry<FileListItem>> entry : cache.entrySet()) {
        }
    }

    public FileListItem get(String key) {
        FileListItem result = null;
        if (key != null) {
            CacheEntry<FileListItem> entry = cache.get(key);
            if (entry != null) {
                long expiry = entry.getExpireBy();
                // An expiry of -1 never expires; once the current time passes the stored time the
                // entry is removed and null returned, exactly as for a miss.
                if (expiry != -1 && System.currentTimeMillis() > expiry) {
                    remove(key);
                } else {
                    result = entry.getEntry();
                }
            }

        } else {
            throw new IllegalArgumentException("Invalid Key.");
        }

        return result;
    }

    /**
     * Every key in keys appears in the result, mapped to null on a miss or expiry; a null key
     * makes get throw.
     */
    public Map<String, FileListItem> getAll(Collection<String> keys) {
        Map<String, FileListItem> fileListItems = new HashMap<>();
        FileListItem fileItem;
        for (String key : keys) {
            fileItem = get(key);
            fileListItems.put(key, fileItem);
        }
        return fileListItems;
    }

    /**
     * Counts map entries directly; put raises the counter before the entry lands, so the two can
     * briefly differ.
     */
    public int mapSize() {
        return (cache.size());
    }

    public void put(String key, FileListItem value, int ttl) {
        // Enforce valid keys always, ensures remove() has work to do
        if (key == null) {
            throw new IllegalArgumentException("Invalid Key.");
        } else if (value == null) {
            throw new IllegalArgumentException("Invalid Value.");
        } else {
            long expiringTime = ttl;
            // For ttl 60 at time T the stored expiry is T + 60000; ttl -1 stays -1.
            if (ttl != -1) {
                // Convert seconds into absolute future time in millis
                expiringTime = System.currentTimeMillis() + (ttl * 1000L);
            }

            // Replacing an existing key leaves the count unchanged and evicts nothing.
            boolean contains = cache.containsKey(key);
            if (!contains) {
                cacheSize.incrementAndGet();
                // With maxSize 2 holding a and b, putting c raises the count to 3, polls a and
                // removes it, bringing it back to 2; a polled key already gone from the map
                // removes nothing, so the loop polls again.
                while (cacheSize.get() > maxSize) {
                    remove(queue.poll());
                }
            }
            cache.put(key, new CacheEntry<FileListItem>(expiringTime, value));
            // The item itself also carries the expiry time, or -1.
            value.setTimestamp(expiringTime);
            // Race condition may occur here, meaning we may have duplicates in the queue.
            queue.add(key);
        }
    }

    public int queueSize() {
        return (queue.size());
    }

    public boolean remove(String key) {
        // True only if a map entry was present and removed.
        return removeAndGet(key) != null ? true : false;
    }

    @Override
    public FileListItem removeAndGet(String key) {
        FileListItem entry = null;
        if (key != null) {
            CacheEntry<FileListItem> element = cache.remove(key);
            if (element != null) {
                cacheSize.decrementAndGet();
                entry = element.getEntry();
            }
        }
        return entry;
    }

    public int size() {
        return cacheSize.get();
    }

}
