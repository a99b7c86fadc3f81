/*
 * Checks that the bitmap disk cache evicts the least recently used entry once its byte limit is
 * passed. A probe cache first stores one bitmap to learn how large one entry's file is. A second
 * cache is given room for three and a half such files, so a fourth put must evict one. Reading "a"
 * before that put leaves "b" as the least recently used entry.
 */
package com.belnolix.android.cloudnasfrontend.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The thumbnails' disk cache drops the least recently used files once over its byte size. */
@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntryOnceOverItsSize() {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        DiskLruCache probe = DiskLruCache.openCache(app, new File(app.getCacheDir(), "probe"), 1 << 20, 0);
        probe.put("probe", bitmap);
        // The file path comes from the md5 of the key, the same name the cache gives the entry.
        long size = new File(probe.createFilePath(com.belnolix.android.cloudnasfrontend.utils.StringUtils.md5("probe"))).length();
        assertTrue(size > 0);

        // room for three files, not four
        DiskLruCache cache = DiskLruCache.openCache(app, new File(app.getCacheDir(), "thumbs"), 3 * size + size / 2, 0);
        cache.put("a", bitmap);
        cache.put("b", bitmap);
        cache.put("c", bitmap);
        assertNotNull(cache.getBitmap("a"));
        cache.put("d", bitmap);

        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
        assertTrue(cache.containsKey("c"));
        assertTrue(cache.containsKey("d"));
    }
}
