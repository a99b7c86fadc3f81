package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnolix.android.cloudnasfrontend.cache.DiskLruCache;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * A bitmap cache backed by a memory cache and a disk cache.
 */
public class ImageCache {
	/**
	 * Each cache stays null when it is disabled in the params. The disk cache is also null when
	 * openCache fails. add and both getters treat a null cache as absent.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskCache;

	/**
	 * Creating a new ImageCache object using the specified parameters. Note:
	 * disk cache initialization this constructor must be executed off the UI
	 * thread.
	 * 
	 * @param context
	 *            The context to use
	 * @param cacheParams
	 *            The cache parameters to use to initialize the cache
	 */
	public ImageCache(final Context context, final ImageCacheParams cacheParams) {
		// init() opens the disk cache and may clear it. Both constructors therefore do disk I/O.
		init(context, cacheParams);
	}

	/**
	 * Creating a new ImageCache object using default parameters.
	 * 
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            A unique name that will append to the cache directory
	 */
	public ImageCache(final Context context, final String uniqueName) {
		init(context, new ImageCacheParams(uniqueName));
	}

	/**
	 * Adds a bitmap to both memory and disk cache.
	 * 
	 * @param data
	 *            Unique identifier for the bitmap to store
	 * @param bitmap
	 *            The bitmap drawable to store
	 */
	public void addBitmapToCache(final String data, final Bitmap bitmap) {
		// A null key or a null bitmap is ignored silently.
		if ((data == null) || (bitmap == null)) {
			return;
		}

		// Add to memory cache
		if ((mMemoryCache != null) && (mMemoryCache.get(data) == null)) {
			mMemoryCache.put(data, bitmap);
		}

		if ((mDiskCache != null) && !mDiskCache.containsKey(data)) {
			mDiskCache.put(data, bitmap);
		}
	}

	/**
	 * Clear the memory and disk cache associated with this ImageCache object.
	 * Note that this includes disk access so this should not be executed on the
	 * main/UI thread.
	 */
	public void clearCaches() {
		if (mDiskCache != null) {
			mDiskCache.clearCache();
		}
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
	}

	/**
	 * Get from disk cache.
	 * 
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap if found in cache, null otherwise
	 */
	public Bitmap getBitmapFromDiskCache(final String data) {
		if (mDiskCache != null) {
			return mDiskCache.getBitmap(data);
		}
		return null;
	}

	/**
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap if found in cache, null otherwise
	 */
	public Bitmap getBitmapFromMemCache(final String data) {
		if (mMemoryCache != null) {
			final Bitmap memBitmap = mMemoryCache.get(data);
			if (memBitmap != null) {
				return memBitmap;
			}
		}
		return null;
	}

	private void init(final Context context, final ImageCacheParams cacheParams) {
		final File cacheDir = DiskLruCache.getDiskCacheDir(context,
				cacheParams.getUniqueName());

		// Set up memory cache
		if (cacheParams.isMemoryCacheEnabled()) {
			mMemoryCache = new LruCache<String, Bitmap>(
					cacheParams.getMemCacheSize()) {

				/**
				 * Measure item size in bytes rather than units which is more
				 * practical for a bitmap cache
				 */
				@Override
				protected int sizeOf(final String key, final Bitmap bitmap) {
					// Entries are weighed in bytes, so getMemCacheSize() acts as a byte budget.
					// The default is 3,145,728 bytes.
					return MediaUtils.getBitmapSize(bitmap);
				}
			};
		}

		// Set up disk cache
		if (cacheParams.isDiskCacheEnabled()) {
			mDiskCache = DiskLruCache.openCache(context, cacheDir, cacheParams
					.getDiskCacheSize(), cacheParams.getMinDiskCacheSize());
			if (mDiskCache != null) {
				mDiskCache.setCompressParams(cacheParams.getCompressFormat(),
						cacheParams.getCompressQuality());

				// Clear cache on start up if requested
				if (cacheParams.isClearDiskCacheOnStart()) {
					// This runs only when the cache opened successfully, after the compress params
					// are set.
					mDiskCache.clearCache();
				}
			}
		}
	}
}
