/*
 * Produces image thumbnails for ImageWorker's background task. processBitmap casts the item to
 * MediaElement, and downloadBitmap asks the DaoManager for a server-cropped copy at the configured
 * size, writes it into the app cache directory and records its byte count before the saved file is
 * decoded. Any download failure is logged and yields null, leaving the placeholder in place.
 * Videos get no preview, and construction only warns with a toast when no network is active, then
 * goes on.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * An {@link ImageWorker} that downloads thumbnails through the DAO manager.
 */
public class ImageFetcher extends ImageWorker {

	public static final String HTTP_CACHE_DIR = "http";

	public static final int MAX_HTTP_CACHE_SIZE = 30 * 1024 * 1024; // 30MB

	public static final int MIN_HTTP_CACHE_SIZE = 3 * 1024 * 1024; // 3MB

	/**
	 * Prefix of every thumbnail file name in the cache directory.
	 */
	public static final String SCREEN_THUMB = "screen_thumb";

	/**
	 * Requested thumbnail width, sent as part of the size query.
	 */
	private final int mImageWidth;
	
	private final int mImageHeight;

	// DAO Manager
	private final DaoManager mDaoManager;

	/**
	 * Creating a new ImageFetcher.
	 * 
	 * @param context
	 *            App's context
	 */
	public ImageFetcher(final Context context,
			final DaoManager daoManager, final int imageWidth, final int imageHeight) {
		super(context);
		// Runs before the fields below are set; checkConnection needs only the context.
		init(context);
		mDaoManager = daoManager;
		mImageHeight = imageHeight;
		mImageWidth = imageWidth;
	}

	private void checkConnection(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network; only a toast and a log follow, and nothing
		// is thrown.
		if ((networkInfo == null) || !networkInfo.isConnectedOrConnecting()) {
			Toast.makeText(context, "No network connection found.",
					Toast.LENGTH_LONG).show();
			Log.e("solveLia", "checkConnection - no connection found");
		}
	}

	/**
	 * Downloads the thumbnail of the given location into the cache directory.
	 * 
	 * @param location
	 *            The location of the media
	 * @return The path of the downloaded thumbnail, null on error
	 */
	private String downloadBitmap(final String location, final long fileSize) {

		InputStream inputStream = null;
		FileOutputStream fileOutput = null;
		String filepath = null;
		long downloadedBytes;

		try {

			// Check cache size before redownloading files
			InternalFileUtils.checkCacheSize(mContext);
			
			final String fileName = StringUtils.splitToLastElement(location);

			// Example: location "/photos/a.jpg" at 200 by 150 becomes
			// "/photos/a.jpg?size=200x150&crop=yes".
			String userLocation = location + "?size=" + mImageWidth + "x" + mImageHeight + "&crop=yes";

			inputStream = mDaoManager.downloadFile(mContext, userLocation).getInputStream();
			
			// Create subfolder if necessary
			final File directory = new File(mContext.getCacheDir().toString()
					+ "/");
			directory.mkdirs();

			// Initialize fileOutput
			filepath = mContext.getCacheDir().toString() + "/" + SCREEN_THUMB + URLEncoder.encode(fileName, "UTF-8");
			// The path is the cache dir plus "/screen_thumb" plus the URL-encoded file name, so "a
			// b.jpg" is stored as "screen_thumba+b.jpg"; false overwrites any earlier copy.
			fileOutput = new FileOutputStream(filepath,
					false);
			final byte[] buffer = new byte[1024];

			downloadedBytes = 0;

			// Download file
			int bufferLength = inputStream.read(buffer);
			// read returns -1 at end of stream, which ends the loop; a return of 0 would end it
			// too.
			while (bufferLength > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedBytes += bufferLength;
				bufferLength = inputStream.read(buffer);
			}
			// Clean up
			fileOutput.flush();
			fileOutput.close();
			inputStream.close();
			
			// Counted only after the full copy succeeded.
			InternalFileUtils.increaseCacheSize(downloadedBytes);

			return filepath;

		} catch (final RackSpaceException e) {
			// Each catch logs and falls through to the null return after finally.
			Log.e("solveLia", "Download file, rackspace exception", e);
		} catch (final DaoException e) {
			Log.e("solveLia", "Download file, dao exception", e);
		} catch (final IOException e) {
			Log.e("solveLia", "Download file, io exception", e);
		} catch (final RuntimeException e) {
			Log.e("solveLia", "Download file, runtime exception", e);
		} catch (final Exception e) {
			Log.e("solveLia", "Download file, unknown exception", e);
		} finally {
			// Runs on success and failure, so streams opened before an exception still get closed;
			// close errors are only logged.
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (final IOException e) {
				Log.e("solveLia", "Download file, close output exception", e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (final IOException e) {
				Log.e("solveLia", "Download file, close input exception", e);
			}
		}

		return null;
	}

	private void init(final Context context) {
		checkConnection(context);
	}

	/**
	 * The main process method, which will be called by the ImageWorker in the
	 * background thread.
	 * 
	 * @param data
	 *            The media element to load the bitmap for
	 * @return The downloaded bitmap
	 */
	private Bitmap processBitmap(final MediaElement data) {
		final String filepath = downloadBitmap(data.getMediaLocation(),
				data.getMediaSize());
		// null here means the download failed, so no decode is tried.
		if (filepath != null) {
			final File f = new File(filepath);
			if ((data != null) && (f != null)) {
				// decodeFile returns null when the file cannot be decoded, and ImageWorker then
				// neither caches nor shows anything.
				return BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		}
		return null;
	}

	@Override
	protected Bitmap processBitmap(final Object data) {
		// The worker task passes the MediaElement that was given to loadImage.
		return processBitmap((MediaElement) data);
	}

	@Override
	protected Bitmap processVideo(final Object data) {
		// There is no video preview; onPostExecute ignores null, so the view keeps its
		// placeholder.
		return null;
	}

}
