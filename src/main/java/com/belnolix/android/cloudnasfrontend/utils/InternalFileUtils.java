package com.belnolix.android.cloudnasfrontend.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Local files: mime types, where downloaded files go, copies and moves, and the accounting of the
 * application cache (downloaded previews and thumbnails), whose limit is the "parametersCacheSize"
 * preference in megabytes.
 */
public final class InternalFileUtils {

	private static final long DEFAULT_CACHE_SIZE_MB = 50;

	/**
	 * Bytes in the cache directory; -1 until measured.
	 */
	private static long cacheDirSize = -1;

	private InternalFileUtils() {
	}

	/**
	 * Mime type from the file extension, null when the path has none or it is unknown.
	 */
	public static String getMimeFromPath(String path) {
		if (path == null || path.lastIndexOf('.') <= path.lastIndexOf('/')) {
			return null;
		}
		return getMimeType(path.substring(path.lastIndexOf('.') + 1));
	}

	public static String getMimeType(String extension) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	/**
	 * Folder (ending with "/") where files are saved on the device: the download location chosen in
	 * the preferences ("parametersDownloadLocation"), else the public folder of the FileItem
	 * category (pictures, music, movies, downloads).
	 */
	public static String getDestinationPath(int mimeCategory, Context context) {
		final String location = PreferenceManager.getDefaultSharedPreferences(context).getString("parametersDownloadLocation", null);
		if (location != null) {
			return location.endsWith("/") ? location : location + "/";
		}
		final String type;
		switch (mimeCategory) {
		case FileItem.IMAGE:
			type = Environment.DIRECTORY_PICTURES;
			break;
		case FileItem.MUSIC:
			type = Environment.DIRECTORY_MUSIC;
			break;
		case FileItem.VIDEO:
			type = Environment.DIRECTORY_MOVIES;
			break;
		default:
			type = Environment.DIRECTORY_DOWNLOADS;
			break;
		}
		return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath() + "/";
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getBytesFromFile(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Moves a file to the destination folder of its category; returns the new path.
	 */
	public static String moveFile(String source, String name, int mimeCategory, Context context) throws IOException {
		final File from = new File(source);
		final File to = destination(name, mimeCategory, context);
		if (!from.renameTo(to)) {
			copy(from, to);
			from.delete();
		}
		return to.getAbsolutePath();
	}

	/**
	 * Copies a file to the destination folder of its category; returns the path of the copy.
	 */
	public static String copyFile(String source, String name, int mimeCategory, Context context) throws IOException {
		final File to = destination(name, mimeCategory, context);
		copy(new File(source), to);
		return to.getAbsolutePath();
	}

	/**
	 * Total size of the files under the folder, sub-folders included.
	 */
	public static long calculateFolderSize(String path) throws IOException {
		final File[] files = new File(path).listFiles();
		if (files == null) {
			throw new IOException("Cannot list " + path);
		}
		long size = 0;
		for (File file : files) {
			size += file.isDirectory() ? calculateFolderSize(file.getAbsolutePath()) : file.length();
		}
		return size;
	}

	/**
	 * Deletes everything inside the folder, keeping the folder itself.
	 */
	public static void deleteFilesInFolder(String path) throws IOException {
		final File[] files = new File(path).listFiles();
		if (files == null) {
			throw new IOException("Cannot list " + path);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFilesInFolder(file.getAbsolutePath());
			}
			if (!file.delete()) {
				throw new IOException("Cannot delete " + file);
			}
		}
	}

	public static synchronized void resetCacheDirSize() {
		cacheDirSize = 0;
	}

	public static synchronized void increaseCacheSize(long bytes) {
		if (cacheDirSize >= 0) {
			cacheDirSize += bytes;
		}
	}

	/**
	 * Empties the cache directory once it holds more than the configured size.
	 */
	public static synchronized void checkCacheSize(Context context) {
		final String cacheDir = context.getCacheDir().getAbsolutePath();
		try {
			if (cacheDirSize < 0) {
				cacheDirSize = calculateFolderSize(cacheDir);
			}
			final long limit = PreferenceManager.getDefaultSharedPreferences(context)
					.getLong("parametersCacheSize", DEFAULT_CACHE_SIZE_MB) * 1024 * 1024;
			if (cacheDirSize > limit) {
				deleteFilesInFolder(cacheDir);
				resetCacheDirSize();
			}
		} catch (IOException e) {
			Log.e("solveLia", "Could not check the cache size", e);
		}
	}

	/**
	 * The files under a local folder and its sub-folders. Each one's sub-folder is its folder
	 * relative to the parent of root, e.g. "/A/B" for root "/sdcard/A" and file
	 * "/sdcard/A/B/f.jpg".
	 */
	public static Collection<FileItem> expandFolders(String path, String root) {
		final List<FileItem> items = new ArrayList<FileItem>();
		final File[] files = new File(path).listFiles();
		if (files != null) {
			final String rootParent = new File(root).getParent();
			for (File file : files) {
				if (file.isDirectory()) {
					items.addAll(expandFolders(file.getAbsolutePath(), root));
				} else {
					final FileItem item = FileMapper.map(file);
					item.setSubFolder(file.getParent().substring(rootParent == null ? 0 : rootParent.length()));
					items.add(item);
				}
			}
		}
		return items;
	}

	private static File destination(String name, int mimeCategory, Context context) {
		final File folder = new File(getDestinationPath(mimeCategory, context));
		folder.mkdirs();
		return new File(folder, name);
	}

	private static void copy(File from, File to) throws IOException {
		final InputStream in = new FileInputStream(from);
		try {
			final OutputStream out = new FileOutputStream(to, false);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
