/*
 * Watches the external MediaStore image table and, on each change, records newly added camera
 * photos in the local upload database, then starts the upload executor if it is idle. The
 * constructor first clears in-progress photo rows and then seeds maxId from the local database, so
 * that later scans take only ids above it. onChange moves the work to a new thread: it checks the
 * per-account upload preference, collects new ids through getIds, and stores each one through
 * processLastItem. status wipes the local table, rebuilds it from every image that isPhoto
 * accepts, then runs onChange. Each stage writes an EventItem through puds.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.EventsDataSource;
import com.belnolix.android.cloudnasfrontend.dao.PhotosUploadDataSource;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;
import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Monitor the photo in progress
 */
public class SolveliaPhotoUploadObserver extends ContentObserver {

	/**
	 * Highest MediaStore image id already handled; getIds stops at it. -1 makes getIds take only
	 * the newest image. If the lookup in getMaxId throws, it is set to -1.
	 */
	private int						maxId;

	/**
	 * Serves the content resolver queries, the account lookup, each PhotosUploadDataSource and the
	 * toast in status.
	 */
	private final Context			context;
	/**
	 * isUploadPhoto is rewritten from preferences on every change. isInProgress keeps status from
	 * starting a second rebuild while one runs.
	 */
	private boolean isUploadPhoto, isInProgress;
	private final SharedPreferences	sharedPreferences;
	/**
	 * Event log that receives a record at every step of the constructor, onChange and
	 * processLastItem.
	 */
	private EventsDataSource puds;

	/**
	 * The order matters: cleanPhotoInProgress runs before getMaxId, and maxId must be set before
	 * any onChange, because getIds compares every MediaStore id against it. The Handler passed to
	 * super decides which thread receives change callbacks.
	 */
	public SolveliaPhotoUploadObserver(Context c, Handler handler) {
		super(handler);
		Log.i("solveLia", "PhotoUploadObserver constructor ");
		context = c;

		// The same injected preferences are read in onChange to get the per-account upload flag.
		sharedPreferences = RoboGuice.getInjector(context).getInstance(SharedPreferences.class);

		puds = new EventsDataSource(context);
		puds.createEventItem(new EventItem("Observer started"));
		puds.createEventItem(new EventItem("Observer requested clean photo"));
		// A SQLException here is only logged, so construction continues and maxId is still loaded.
		cleanPhotoInProgress();
		puds.createEventItem(new EventItem("Observer requested clean photo complete"));
		puds.createEventItem(new EventItem("Observer getting max id "));
		getMaxId();

		puds.createEventItem(new EventItem("Observer getting max id complete " + maxId));
	}

	private void cleanPhotoInProgress() {
		try {
			new PhotosUploadDataSource(context).cleanPhotoInProgress();
		} catch (SQLException e) {
			Log.e("solveLia", "Error opening database ", e);
		}

	}

	/**
	 * Returns the lowercased name of the first account of the queried type, or null when there is
	 * none; onChange then does nothing. Lowercasing keeps the preference key identical to the one
	 * the service builds.
	 */
	private String getLogin() {
		// Retrieve the current solvelia account
		String login = null;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.solvelia.v1");
		if (accounts != null && accounts.length > 0) {
			login = accounts[0].name.toLowerCase();
		}
		return login;
	}

	/*
	 * This method gets the latest image id when the service is started
	 */
	private void getMaxId() {

		try {
			// The highest photo id already stored locally becomes the baseline, so a later getIds
			// returns only images added after it.
			maxId = new PhotosUploadDataSource(context).getMaxPhotoId();
		} catch (SQLException e) {
			maxId = -1;
			Log.e("solveLia", "Error opening database ", e);
		}
	}

	/*
	 * This method determines wheter the String is a photo
	 */
	private static boolean isPhoto(String location) {
		// Returns true when the folder part (everything before the last slash) contains "Camera"
		// or "DCIM" at an index above 0. Example: "/storage/emulated/0/DCIM/Camera/a.jpg" gives a
		// folder in which "DCIM" starts at index 20, so true; "DCIM/a.jpg" gives folder "DCIM" at
		// index 0, so false. A path with no slash also gives false. location must be non-null, or
		// lastIndexOf throws.
		boolean ret = false;

		int lastSlash = location.lastIndexOf('/');
		if (lastSlash > 0) {
			String locationFolder = location.substring(0, lastSlash);
			if (locationFolder.indexOf("Camera") > 0 || locationFolder.indexOf("DCIM") > 0) {
				ret = true;
			}
		}

		return ret;
	}

	/*
	 * This method returns a list of latest item ids, from the latest id
	 */
	public synchronized ArrayList<Integer> getIds() {
		// synchronized because every onChange runs on its own thread; reading and advancing maxId
		// under the lock stops two threads from taking the same ids.
		Log.i("solveLia", "PhotoUploadObserver getId ");
		ArrayList<Integer> ret = new ArrayList<Integer>();
		// With no baseline (-1), only the single newest image is taken rather than the whole
		// table.
		final boolean newItem = maxId == -1 ? true : false;

		// What we want to select
		final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION };
		// Make the query
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");

		// Rows come sorted by _ID descending, so the scan sees the newest first and can stop at
		// the first id at or below the baseline.
		if (cursor != null && cursor.moveToFirst()) {
			if (!newItem) {
				// Example: with maxId 40 and MediaStore ids 43, 42, 41, 40, 39, the loop adds 43,
				// 42 and 41, breaks at 40, and maxId becomes 43.
				final int tmpId = maxId;
				while (!cursor.isAfterLast()) {

					final int pos = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

					final int tmpInt = cursor.getInt(pos);
					if (tmpInt <= tmpId) {
						break;
					} else {
						ret.add(tmpInt);
					}
					cursor.moveToNext();
				}
			} else {
				final int pos = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				final int tmpInt = cursor.getInt(pos);
				ret.add(tmpInt);
			}
			if (!ret.isEmpty()) {
				// Because the rows are in descending order, the first collected id is the largest,
				// and it becomes the new baseline. An empty result leaves maxId unchanged.
				maxId = ret.get(0);
			}

		}
		if (cursor != null) {
			cursor.close();
		}

		return ret;
	}

	/*
	 * This method is invoked when something changes at the contentUri
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// The queries and database writes run off the handler's thread; each notification starts
		// its own thread.
		new Thread(new Runnable() {
			public void run() {
				Log.d("solveLia", "PhotoUploadObserver onChange detected");
				puds.createEventItem(new EventItem("Observer on change detected "));
				// Retrieve the current solvelia account
				String login = getLogin();
				if (login != null) {
					// The flag is stored per account under "parametersUploadPhoto_" plus the
					// lowercased login and defaults to false.
					isUploadPhoto = sharedPreferences.getBoolean("parametersUploadPhoto_" + login, false);
					Log.i("solveLia", "PhotoUploadObserver uploading is set to " + isUploadPhoto);
					puds.createEventItem(new EventItem("Observer on change detected and login not null"));
					if (isUploadPhoto) {
						puds.createEventItem(new EventItem("Observer on change detected and upload photo is activated"));
						Log.i("solveLia", "PhotoUploadObserver onChange ");
						// The ids arrive newest first, and processLastItem stores them in that
						// order.
						final ArrayList<Integer> ids = getIds();
						if (ids != null) {
							puds.createEventItem(new EventItem("Observer on change detected and retrieved some id to process "+ids.size()));
							for (int i = 0; i < ids.size(); i++) {
								processLastItem(ids.get(i));
							}

							Log.i("solveLia", "PhotoUploadObserver onChnage " + ids);
						} else {
							puds.createEventItem(new EventItem("Observer on change detected but couldnt find any idea of photo to process"));
						}

						// The executor is started whenever uploading is enabled and idle, even
						// when no new id was found, so rows already queued can still be sent.
						if (!SolveliaPhotoUploadExecutor.getInstance(context).isUploadInProgress()) {
							SolveliaPhotoUploadExecutor.getInstance(context).startUpload();
						}

					} else {
						puds.createEventItem(new EventItem("Observer on change detected but photoupload is deactivated"));
					}
				}


			}
		}).start();
	}

	/*
	 * This method returns all the information about the last updated photo and save it to the local database
	 */
	public void processLastItem(int id) {
		// Looks up one image by its id URI and stores it as a MediaItem only when isPhoto accepts
		// its path.
		puds.createEventItem(new EventItem("Observer starting to process item " + id));

		MediaItem mediaItem = new MediaItem();
		// What we want to select
		final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE,
				MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC };
		// Make the query
		Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);

		// When the id has no row, only an event is written and nothing is stored.
		if (cursor != null && cursor.moveToFirst()) {

			int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC);
			// The thumbnail value is only logged and recorded as an event; it is not stored on the
			// MediaItem.
			final String imageThumb = cursor.getString(columnIndex);
			puds.createEventItem(new EventItem("Observer starting to process item " + imageThumb));
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imageThumb=" + imageThumb);
			
			columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			final int imageId = cursor.getInt(columnIndex);
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imageId=" + imageId);
			
			columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			final String imagePath = cursor.getString(columnIndex);
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imagePath=" + imagePath);

			columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
			final String imageName = cursor.getString(columnIndex);
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imageName=" + imageName);

			columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
			final String imageType = cursor.getString(columnIndex);
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imageType=" + imageType);

			columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
			final int imageSize = cursor.getInt(columnIndex);
			Log.i("solveLia", "PhotoUploadObserver getLatestItem imageSize=" + imageSize);

			if (isPhoto(imagePath)) {
				puds.createEventItem(new EventItem("Observer starting to process item because its really a photo "));
				mediaItem.setMediaId(imageId);
				mediaItem.setLocation(imagePath);
				mediaItem.setName(imageName);
				mediaItem.setType(imageType);
				mediaItem.setSize(imageSize);
				// Status 0 is the same initial value that status() gives rebuilt rows.
				mediaItem.setStatus(0);
				try {
					// A SQLException from the insert is logged and this item is skipped; the
					// calling loop goes on to the next id.
					new PhotosUploadDataSource(context).createMediaItem(mediaItem);
				} catch (SQLException e) {
					Log.e("solveLia", "Error opening database ", e);
				}
			}else{
				puds.createEventItem(new EventItem("Observer starting to process item but it wasnt a photo so skipped"));
			}

		}else{
			puds.createEventItem(new EventItem("Observer starting to process item but it wasnt in the photo database"));
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	/*
	 * This method rebuilds the local database from all the photos
	 */
	public void status() {
		// Rebuilds the table only when no rebuild is running; otherwise it shows the in-progress
		// toast.
		if (!isInProgress) {
			try {
				isInProgress = true;
				PhotosUploadDataSource photosUploadDataSource = new PhotosUploadDataSource(context);
				Log.i("solveLia", "NB ITEMS = " + photosUploadDataSource.getNbMediaItems());
				// Clearing first means the table ends up holding exactly the photos found by this
				// scan.
				photosUploadDataSource.deleteAll();
				Log.i("solveLia", "NB ITEMS AFTER DELETION = " + photosUploadDataSource.getNbMediaItems());
				MediaItem mediaItem;
				// What we want to select
				final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE,
						MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC };
				// Make the query
				Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
				// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
				// never runs.
				if (cursor != null) {
					cursor.moveToFirst();
				}
				while (cursor != null && !cursor.isAfterLast()) {
					final int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					final String imagePath = cursor.getString(columnIndex);

					if (isPhoto(imagePath)) {
						mediaItem = new MediaItem();
						mediaItem.setMediaId(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
						mediaItem.setLocation(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
						mediaItem.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
						mediaItem.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));
						mediaItem.setSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
						mediaItem.setStatus(0);
						try {
							photosUploadDataSource.createMediaItem(mediaItem);
						} catch (SQLException e) {
							Log.e("solveLia", "Error opening database ", e);
						}
					}
					cursor.moveToNext();
				}
				if (cursor != null) {
					cursor.close();
				}

				// The read back here exists only to log each stored row and the final count.
				List<MediaItem> tmp = photosUploadDataSource.getAllMediaItems();
				for (MediaItem item : tmp) {
					Log.i("solveLia", "ITEMS = " + item.getName() + " / " + item.getLocation() + " / " + item.getStatus());
				}
				Log.i("solveLia", "NB ITEMS AFTER INSERTION = " + photosUploadDataSource.getNbMediaItems());

				// The rebuilt rows do not move maxId; onChange starts its own thread and returns,
				// so isInProgress is cleared before that scan finishes.
				onChange(false);
				isInProgress = false;
			} catch (SQLException e) {
				Log.e("solveLia", "Error opening database ", e);
			} finally {
				// Also resets the flag when an unchecked exception leaves the try block.
				isInProgress = false;
			}
		} else {
			Toast.makeText(context, R.string.fileexplorer_progressmessage, Toast.LENGTH_SHORT).show();
		}

	}

}
