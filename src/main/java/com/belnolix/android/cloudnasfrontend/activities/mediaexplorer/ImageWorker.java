package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaUIAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews. The memory cache is checked on the calling thread. The disk cache
 * and processBitmap/processVideo run in a background task. An AsyncDrawable ties each ImageView to
 * its newest task, so results meant for a recycled view are dropped.
 */
public abstract class ImageWorker {

	/**
	 * The actual task that will asynchronously process the image.
	 */
	private class BitmapWorkerTask extends SolveliaUIAsyncTask<MediaElement, Void, Bitmap> {
		/**
		 * This stays null until doInBackground starts. Until then, cancelPotentialWork treats the
		 * task as doing different work and cancels it.
		 */
		private MediaElement data;
		/**
		 * The reference is weak, so a pending task never keeps a destroyed view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(final ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * 
		 * @return the actual ImageView
		 */
		private ImageView getAttachedImageView() {
			// The view counts as attached only while its current drawable still points to this
			// task. Once a newer load replaces the drawable, this task's result is dropped.
			final ImageView imageView = imageViewReference.get();

			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		/**
		 * Depending on the media type, the file will be processed
		 * 
		 * @param mediaLocation
		 *            is the unique Identifier for the media.
		 * @return the bitmap giving a preview of the file
		 */
		private Bitmap processMedia(final String mediaLocation) {
			Bitmap bipmap = null;

			// Any other type, DIR for example, gives null.
			if (data.getMediaType() == MediaElement.IMAGE) {
				bipmap = processBitmap(data);
			} else if (data.getMediaType() == MediaElement.VIDEO) {
				bipmap = processVideo(data);
			}

			return bipmap;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(final MediaElement... params) {

			// Only the first parameter is used.
			data = params[0];
			final String dataString = data.getMediaLocation();
			Bitmap bitmap = null;

			// If this task has not been cancelled by another thread and the
			// ImageView that was originally bound to this task is still bound
			// back to this task and our "exit early" flag is not set then try
			// the disk cache, and process the media if it was not found there
			if (!isCancelled() && (getAttachedImageView() != null)
					&& !mExitTasksEarly) {
				if (mImageCache != null) {
					// The disk lookup runs here, off the UI thread, because it does I/O. loadImage
					// has already checked the memory cache.
					bitmap = mImageCache.getBitmapFromDiskCache(dataString);
				}

				if (bitmap == null) {
					bitmap = processMedia(dataString);
				}
			}

			// If the bitmap was processed and the image cache is available,
			// then add the processed
			// bitmap to the cache for future use.
			if ((bitmap != null) && (mImageCache != null)) {
				// Disk hits are stored again as well. addBitmapToCache skips keys already present,
				// so this mainly fills the memory cache.
				mImageCache.addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		@Override
		public SolveliaOperation<MediaElement, Void, Bitmap> duplicate() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public int getType() {
			return 0;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if (bitmap != null) {

				// A cancelled or early-exiting task leaves the view alone; the bitmap may be cached
				if (isCancelled() || mExitTasksEarly) {
					return;
				}

				// Only the view that is still bound to this task receives the bitmap.
				final ImageView imageView = getAttachedImageView();
				if (imageView != null) {
					setImageBitmap(imageView, bitmap);
				}
			}
		}
	}

	/**
	 * A custom {@link Drawable} that will be attached to the imageView while the worker is asynchronously
	 * processing the image
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The reference is weak, so the placeholder drawable does not keep a task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(final Resources res, final Bitmap bitmap, final BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Checks if there is an ongoing bitmap processing task for the image view. If there is, it checks if
	 * the task processes the same input. If yes, the current task will continue its work, otherwise it
	 * gets canceled.
	 * 
	 * @return true if a new task should be started
	 */
	public static boolean cancelPotentialWork(Object data, final ImageView imageView) {
		// MediaElement does not override equals, so only the same instance counts as the same
		// work. An equal but separate element cancels the running task.
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final MediaElement bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if ((bitmapData == null) || ! bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);

			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Cancel any pending work attached to the provided ImageView.
	 * @param imageView
	 */
	public static void cancelWork(final ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * @param imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView. null if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(
			final ImageView imageView) {
		// A null view, or any drawable other than an AsyncDrawable, yields null.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private void setImageBitmap(final ImageView imageView, final Bitmap drawable) {
		imageView.setImageBitmap(drawable);
	}

	private boolean mExitTasksEarly = false;

	protected ImageWorkerAdapter mImageWorkerAdapter;

	private ImageCache mImageCache;

	private Bitmap mLoadingBitmap;

	protected Context mContext;

	protected ImageWorker(final Context context) {
		super();
		mContext = context;
	}

	/**
	 * @return the current active Adapter. null if none.
	 */
	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * 
	 * @return the current image cache object.
	 */
	public ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * Load the image of the adapter item at the given position into an
	 * ImageView.
	 */
	public void loadImage(final int num, final ImageView imageView) {
		// This fails early with a message instead of failing on the item lookup.
		if (mImageWorkerAdapter == null) {
			throw new NullPointerException(
					"Data not set, must call setAdapter() first.");
		}
		loadImage(mImageWorkerAdapter.getItem(num), imageView);
	}

	/**
	 * Load an image specified by the data parameter into an ImageView (override
	 * {@link ImageWorker#processBitmap(Object)} to define the processing
	 * logic). A memory and disk cache will be used if an {@link ImageCache} has
	 * been set using {@link ImageWorker#setImageCache(ImageCache)}. If the
	 * image is found in the memory cache, it is set immediately, otherwise a
	 * task will be created to asynchronously load the bitmap.
	 * 
	 * @param data
	 *            The media element of the image to load.
	 * @param imageView
	 *            The ImageView to bind the downloaded image to.
	 */
	public void loadImage(final MediaElement data, final ImageView imageView) {
		Bitmap value = null;

		if (mImageCache != null) {
			// The media location is the key everywhere: the memory lookup here, the disk lookup,
			// and addBitmapToCache.
			value = mImageCache.getBitmapFromMemCache(data
					.getMediaLocation());
		}

		if (value != null) {
			// Bitmap found in memory cache
			imageView.setImageBitmap(value);
		} else if (cancelPotentialWork(data, imageView)) {
			
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The drawable must be attached before execute(). Otherwise getAttachedImageView() in
			// doInBackground finds no link back to the task and the load is skipped.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(),
					mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(data);
		}
	}

	/**
	 * Subclasses should override this to define any processing work that must
	 * happen to produce the final bitmap. This will be executed in a background
	 * thread and be long running. For example, you could resize a large bitmap
	 * here, or pull down an image from the network.
	 * 
	 * @param data
	 *            The data to identify which image to process, as provided by
	 *            {@link ImageWorker#loadImage(MediaElement, ImageView)}
	 * @return The processed bitmap
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Subclasses should override this to define any processing work that must
	 * happen to produce the preview bitmap of a video. This will be executed in
	 * a background thread and be long running.
	 * 
	 * @param data
	 *            The data to identify which video to process, as provided by
	 *            {@link ImageWorker#loadImage(MediaElement, ImageView)}
	 * @return The processed bitmap
	 */
	protected abstract Bitmap processVideo(Object data);

	/**
	 * set the current Adapter.
	 * 
	 * @param adapter
	 */
	public void setAdapter(final ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	/**
	 * If set to true, pending tasks skip loading and finished bitmaps are
	 * recycled.
	 */
	public void setExitTasksEarly(final boolean exitTasksEarly) {
		// Background tasks read this flag both before loading and again in onPostExecute.
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Set the {@link ImageCache} object to use with this ImageWorker.
	 * 
	 * @param imageCache
	 */
	public void setImageCache(final ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is
	 * running.
	 * 
	 * @param resId
	 */
	public void setLoadingImage(final int resId) {
		// The resource is decoded once at full size, and every placeholder shares that one bitmap.
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				resId);
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is
	 * running.
	 * 
	 * @param bitmap
	 */
	public void setLoadingImage(final Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * This is the single source of items by position, for ImageWorker.loadImage and for
	 * ImageAdapter's count and items.
	 */
	public abstract static class ImageWorkerAdapter {
		public abstract MediaElement getItem(int num);

		public abstract int getSize();
	}
}
