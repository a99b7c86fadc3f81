/*
 * Disk-backed cache of bitmaps and text stored as files in one directory, indexed by an
 * access-ordered map from the MD5 of each key to its file path. Files are named with the cache_
 * prefix plus the URL-encoded hashed key, and an index miss is checked against disk and
 * re-indexed, so files written earlier are found again. Each write adds the file's length to a
 * byte total, and flushCache then evicts the least recently used entries, deleting their files,
 * until both the entry and byte limits hold, with at most 64 removals per call. openCache yields
 * null when the directory is unusable or lacks free space; lookups and writes lock the map.
 */
package com.belnolix.android.cloudnasfrontend.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.belnolix.android.cloudnasfrontend.activities.mediachooser.MediaUtils;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * LRU cache
 * 
 */
public class DiskLruCache {

	private static final String TAG = "DiskLruCache";

	private static final String CACHE_FILENAME_PREFIX = "cache_";

	/**
	 * Entry count above which flushCache starts evicting.
	 */
	private static final int MAXCACHEITEMSIZE = 1024;

	/**
	 * Caps evictions per flushCache call, so one write removes at most 64 files even if the cache
	 * stays over its limits.
	 */
	private static final int MAX_REMOVALS = 64;

	private static final int INITIAL_CAPACITY = 256;

	private static final float LOAD_FACTOR = 0.75f;

	/**
	 * Restricts clearCache to files carrying the cache prefix, leaving other files in the
	 * directory alone.
	 */
	private static final FilenameFilter CACHEFILEFILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(CACHE_FILENAME_PREFIX);
		}
	};

	private int cacheSize = 0;

	/**
	 * Grows by each file's length when it is indexed and shrinks by the length of each evicted
	 * file; files found on disk are counted only once they are re-indexed.
	 */
	private int cacheByteSize = 0;

	private long maxCacheByteSize = 1024 * 1024 * 100; // 100MB default

	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

	private int mCompressQuality = 70;

	private final File mCacheDir;

	/**
	 * The true access-order flag makes get move an entry to the end, so the iterator's first entry
	 * is the least recently used one that flushCache evicts.
	 */
	private final Map<String, String> mLinkedHashMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));

	/**
	 * 
	 * @param context
	 * @param uniqueName
	 */
	public static void clearCache(Context context, String uniqueName) {
		clearCache(getDiskCacheDir(context, uniqueName));
	}

	private static void clearCache(File cacheDir) {
		if (cacheDir != null) {
			final File[] files = cacheDir.listFiles(CACHEFILEFILTER);
			if (files != null) for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * 
	 * @param cacheDir
	 * @param key
	 * @return
	 */
	public static String createFilePath(File cacheDir, String key) {
		String resultPath = null;
		try {
			// Asterisks are stripped and the rest is URL-encoded as UTF-8; the result is null if
			// that encoding throws.
			resultPath = cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + URLEncoder.encode(key.replace("*", ""), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e(TAG, "createFilePath - " + e);
		}
		return resultPath;
	}

	private void flushCache() {
		Map.Entry<String, String> eldestEntry;
		File eldestFile;
		long eldestFileSize;
		int count = 0;

		// Example: with 1025 entries and the byte total under its limit, one pass removes the
		// eldest entry, the count drops to 1024 and the loop stops.
		while (count < MAX_REMOVALS && (cacheSize > MAXCACHEITEMSIZE || cacheByteSize > maxCacheByteSize)) {
			eldestEntry = mLinkedHashMap.entrySet().iterator().next();
			eldestFile = new File(eldestEntry.getValue());
			// The length is read before the delete, since a deleted file reports a length of zero.
			eldestFileSize = eldestFile.length();
			mLinkedHashMap.remove(eldestEntry.getKey());
			eldestFile.delete();
			cacheSize = mLinkedHashMap.size();
			cacheByteSize -= eldestFileSize;
			count++;
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * 
	 * @param context
	 *          The context to use
	 * @param uniqueName
	 *          A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath;
		try {
			// External cache storage is used when it is mounted or not removable; otherwise the
			// app's internal cache dir is used.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !MediaUtils.isExternalStorageRemovable()) {
				cachePath = MediaUtils.getExternalCacheDir(context).getPath();
			} else {
				cachePath = context.getCacheDir().getPath();
			}
			final File result = new File(cachePath + File.separator + uniqueName);
			Log.d(TAG, "getDiskCacheDir - " + result.getAbsolutePath());

			return result;
		} catch (RuntimeException e) {
			Log.e("solveLia", "Error getting cachedir ", e);
			return null;
		}
	}

	/**
	 * 
	 * @param key
	 * @return
	 */
	private String getTranslatedKey(String key) {
		return StringUtils.md5(key);
	}

	/**
	 * 
	 * @param context
	 * @param cacheDir
	 * @param maxByteSize
	 * @param minUsableSpace
	 * @return
	 */
	public static DiskLruCache openCache(final Context context, final File cacheDir, final long maxByteSize, final long minUsableSpace) {
		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdir();
		}
		// The usable space must be strictly greater than minUsableSpace, otherwise no cache is
		// returned.
		if (cacheDir != null && cacheDir.isDirectory() && cacheDir.canWrite() && MediaUtils.getUsableSpace(cacheDir) > minUsableSpace) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	/**
	 * Constructor
	 */
	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		maxCacheByteSize = maxByteSize;
	}

	/**
	 * 
	 * @param translatedKey
	 * @param absolutPath
	 */
	private void put(String translatedKey, String absolutPath) {
		mLinkedHashMap.put(translatedKey, absolutPath);
		cacheSize = mLinkedHashMap.size();
		// The length is read after the file was written, so it reflects the bytes on disk.
		cacheByteSize += new File(absolutPath).length();
	}

	/**
	 * 
	 * @param bmp
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private boolean writeBitmapToFile(Bitmap bmp, String file) throws IOException {

		OutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			// Returns the compress result; the stream is closed in the finally block even when
			// writing throws.
			return bmp.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 
	 * @param data
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private boolean writeDataToFile(String data, String file) throws IOException {

		OutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			// getBytes uses the platform default charset, the same one getFileContent uses when
			// rebuilding the string.
			out.write(data.getBytes());
			return true;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Delete from disk all cached bitmaps in current object
	 */
	public void clearCache() {
		clearCache(mCacheDir);
	}

	/**
	 * 
	 * @param key
	 * @return
	 */
	public boolean containsKey(String key) {

		boolean found = false;

		final String translatedKey = getTranslatedKey(key);

		synchronized (mLinkedHashMap) {
		// A hit comes either from the index or from a file already on disk; a disk hit is indexed
		// so later lookups skip the file check.
		if (mLinkedHashMap.containsKey(translatedKey)) {

			found = true;

		} else {

			final String result = createFilePath(mCacheDir, translatedKey);

			if (new File(result).exists()) {
				found = true;
				put(translatedKey, result);
			}

		}
		}
		return found;

	}

	/**
	 * 
	 * @param url
	 * @return
	 */
	public String createFilePath(String url) {
		return createFilePath(mCacheDir, url);
	}

	/**
	 * 
	 * @param key
	 * @return
	 */
	public Bitmap getBitmap(String key) {
		final String translatedKey = getTranslatedKey(key);

		synchronized (mLinkedHashMap) {
			// Check if key exists in primary storage, return bitmap
			Bitmap bitmap = null;
			final String file = mLinkedHashMap.get(translatedKey);

			if (file != null) {
				// decodeFile returns null when the file cannot be decoded, so the caller gets null
				// as on a miss.
				bitmap = BitmapFactory.decodeFile(file);
			} else {
				final String existingFile = createFilePath(mCacheDir, translatedKey);
				if (new File(existingFile).exists()) {
					put(translatedKey, existingFile);
					Log.d("solveLia", "Getting cache bitmap " + existingFile);
					bitmap = BitmapFactory.decodeFile(existingFile);
				}
			}

			return bitmap;
		}
	}

	public String getFileContent(String key) {
		final String translatedKey = getTranslatedKey(key);

		synchronized (mLinkedHashMap) {
			// Check if key exists in primary storage, return content
			final String file = mLinkedHashMap.get(translatedKey);

			if (file != null) {
				try {
					// The text is rebuilt from the file's bytes with the platform default charset.
					return new String(InternalFileUtils.getBytesFromFile(new FileInputStream(file)));
				} catch (FileNotFoundException e) {
					Log.e("solveLia", "Error getting cache key " + translatedKey, e);
				} catch (IOException e) {
					Log.e("solveLia", "Error getting cache key " + translatedKey, e);
				}
			} else {
				final String existingFile = createFilePath(mCacheDir, translatedKey);
				if (new File(existingFile).exists()) {
					put(translatedKey, existingFile);
					try {
						return new String(InternalFileUtils.getBytesFromFile(new FileInputStream(existingFile)));
					} catch (FileNotFoundException e) {
						Log.e("solveLia", "Error getting cache key " + translatedKey, e);
					} catch (IOException e) {
						Log.e("solveLia", "Error getting cache key " + translatedKey, e);
					}
				}
			}

			return null;
		}
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, Bitmap value) {

		final String translatedKey = getTranslatedKey(key);

		synchronized (mLinkedHashMap) {
			// An indexed key is never overwritten; only keys absent from the index are written,
			// even if a file with that name already exists on disk.
			if (mLinkedHashMap.get(translatedKey) == null) {
				try {
					final String file = createFilePath(mCacheDir, translatedKey);
					if (writeBitmapToFile(value, file)) {
						// The new file is indexed before eviction runs, so its size already counts
						// toward the limits.
						put(translatedKey, file);
						flushCache();
					}
				} catch (final FileNotFoundException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				} catch (final IOException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * 
	 * @param url
	 * @param content
	 */
	public void putFileContent(String url, String content) {

		final String translatedKey = getTranslatedKey(url);

		synchronized (mLinkedHashMap) {
			// Follows the same write, index and evict order as the bitmap put, with the string's
			// bytes as the file content.
			if (mLinkedHashMap.get(translatedKey) == null) {
				try {
					final String file = createFilePath(mCacheDir, translatedKey);
					if (writeDataToFile(content, file)) {
						put(translatedKey, file);
						flushCache();
					}
				} catch (final FileNotFoundException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				} catch (final IOException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * 
	 * @param compressFormat
	 * @param quality
	 */
	public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		// Applies only to bitmaps written after this call; files already cached keep their format.
		mCompressQuality = quality;
	}
}
