/*
 * Maps int keys to values held through soft references, so the garbage collector may reclaim a
 * value under memory pressure, after which get returns null just as for an absent key.
 */
package com.belnolix.android.cloudnasfrontend.cache;

import android.util.SparseArray;

import java.lang.ref.SoftReference;

public class SoftCache<T> {
    private final SparseArray<SoftReference<T>> mCache;

    public SoftCache(int capacity) {
        this.mCache = new SparseArray<SoftReference<T>>(capacity);
    }

    public T get(int key) {
        SoftReference<T> ref = mCache.get(key);
        return ref == null ? null : ref.get();
    }

    public void put(int key, T value) {
        mCache.put(key, new SoftReference<T>(value));
    }
}
