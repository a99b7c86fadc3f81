/*
 * Shows a swipeable, full-screen gallery of remote pictures. Their names, sizes and numeric mime
 * codes arrive as three parallel lists, handed over through FilesParameterSingleton or kept across
 * a configuration change. Each page the pager builds either decodes a resized file already in the
 * cache directory or starts a FilePreviewSolveliaOperation. That operation's callbacks find the
 * page by the view tag "a" plus the position, show progress, then decode the bitmap. Per-position
 * state is shared in maps of destination paths, statuses, weakly held bitmaps and cancellable
 * operations. Saving a picture copies the cached file on a worker thread, returns to the main
 * thread through mHandler, runs the media scanner, and then opens the copy with an ACTION_VIEW
 * intent.
 */
package com.belnolix.android.cloudnasfrontend.activities.imageviewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCancelMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.FileDownloadDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Event;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.service.FilePreviewSolveliaOperation;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ThumbnailUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Activity Image Viewer
 */
public class ImageViewerActivity extends RoboSherlockActivity implements MediaScannerConnection.MediaScannerConnectionClient {

	protected ServiceConnection connection;

    /** The key for retrieving the items Name . */
	public static final String ITEMS_NAME = "Items.Name";
	/** The key for retrieving the items Size . */
	public static final String ITEMS_SIZE = "Items.Size";
	/** The key for retrieving the items Mime Type . */
	public static final String ITEMS_MIME = "Items.Mime";
	/** The key to retrieve the current imageviewer position in the list */
	public static final String CURRENT_ITEM = "Item.CurrentItem";

    /** Status for operation */
    private static final int STATUS_DONE = 2;
    /**
     * A position that was never started reads as 0 from statusReferences, a value neither status
     * uses, so a new page counts as not started.
     */
    private static final int STATUS_DOING = 1;

    /** Context */
	@Inject
	protected Context context;
    /** DAO Context. */
    @Inject
    protected DaoContext daoContext;
    /** DAO Factory. */
    @Inject
    protected DaoFactory daoFactory;
    /** DAO Manager for the Application. */
    protected DaoManager daoManager;

    /** Exposed session values. */
    @Inject
    private DaoConnection webDavConnection;
    /** Exposed ping event. */
    @Inject
    private Event event;
	/** Exposes the API */
	@Inject
	private ApplicationsCommonProxy applicationCommon;

	/** Image Viewer View Pager and Adapter */
	private ViewPager awesomePager;
	/**
	 * Created only when processPictureList finds a valid index; until then the pager has no
	 * adapter.
	 */
	private ImagePagerAdapter awesomeAdapter;

	/** List of elements Name, Size and Mime type */
	private List<String> eltsName;
	/**
	 * The three lists are parallel: index i of each describes the same item. Sizes are parsed with
	 * Long.parseLong and mime codes with Integer.parseInt, so both must hold numeric strings.
	 */
	private List<String> eltsSize;
	private List<String> eltsMime;
    /** List of Destination references for each item */
	private SparseArray<String> destinationReferences;
    /** List of Status references for each item */
	private SparseIntArray statusReferences;
    /** List of Cached Bitmap references for each item */
	private WeakHashMap<Integer, Bitmap> bitmapCache;
    /** List of Cancellable reference for each item */
	private WeakHashMap<Integer, FilePreviewSolveliaOperation> previewOperations;
    /** Strongly held keys of previewOperations, one per position */
	private final SparseArray<Integer> previewKeys = new SparseArray<>();
    /** Reference to the Mediascanner Connection */
	protected MediaScannerConnection mMs;

	/** Flag to hide or show the action bar. */
	private boolean isActionBarVisible;
	/** Reference for the current picture */
	private int currentIndex;
	/** Temporary location to the cache */
	private String currentLocation;

	/** Handler triggering the post process once the file is copied. */
	private final Handler mHandler = new Handler() {
		// The Handler is built as a field initializer while the activity is constructed, so it
		// binds to that thread's looper and handleMessage runs there, whatever thread sends. The
		// message contents are ignored; any message starts the media scan step.
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			postProcess();
		}
	};

    /** Listener of the download checker */
	private final ASyncTaskFileTask fileTaskListener = new ASyncTaskFileTask() {

		// The page view can be missing when the pager has already destroyed it off screen; the
		// progress update is then dropped without error.
		@Override
		public void setProgress(final Integer refId, final int progress, final Integer percent, final Long ko, final Long total, final Object tag) {
			final View current = awesomePager.findViewWithTag("a" + tag);
			if (current != null) {
				final TextView textPercent = (TextView) current.findViewById(R.id.imageviewer_item_percent);
				if (textPercent != null) {
					// Fills the status string with the percentage followed by the total and the
					// received amount, each formatted by sizeToKoMoGo.
					textPercent.setText(getResources().getString(R.string.fileexplorer_thumbnailinfo_status, percent + "%",
							StringUtils.sizeToKoMoGo(total), StringUtils.sizeToKoMoGo(ko)));
				}
			}
		}

        // The listener treats the callback tag as the pager position, the same key used by
        // statusReferences, destinationReferences and the "a" plus position view tags.
        @Override
        public void postExecuteDownload(final Integer refId, final Boolean status, final Date date, final Object tag) {
			// The status is set to done before looking for the view, so openImage works for this
			// picture even if its page is no longer on screen.
			statusReferences.put((Integer)tag, STATUS_DONE);
			final View current = awesomePager.findViewWithTag("a" + tag);
			if (current != null) {
				final TextView textPercent = (TextView) current.findViewById(R.id.imageviewer_item_percent);
				final ImageView imageView = (ImageView) current.findViewById(R.id.imageviewer_item_image);
				final ProgressBar progressBar = (ProgressBar) current.findViewById(R.id.imageviewer_item_progress);
				// applyBitmap decodes the resized file and hides the progress widgets; it runs
				// only when all three child views were found.
				if (imageView != null && progressBar != null && textPercent != null) {
					applyBitmap((Integer)tag, imageView, progressBar, textPercent);
				}
			}
        }

        @Override
        public void postExecuteUpload(final Integer refId, final Boolean status, final Date date) {
            //Not needed
        }

        @Override
        public void postError(final Integer refId, final int operation, final Exception e, final Date date, final Object tag) {
            // An error also sets done rather than doing. That lets a later instantiateItem for
            // this position start a new download and lets openImage proceed.
            statusReferences.put((Integer)tag, STATUS_DONE);
            final View current = awesomePager.findViewWithTag("a" + tag);
            if (current != null) {
                final ImageView imageView = (ImageView) current.findViewById(R.id.imageviewer_item_image);
                final ProgressBar progressBar = (ProgressBar) current.findViewById(R.id.imageviewer_item_progress);
                if (imageView != null && progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.waiting_image, null));
                }
            }
            // The error toast shows even when the page for this position is no longer displayed.
            ToastMessage.toast(ImageViewerActivity.this, getResources().getString(R.string.fileexplorer_errormessage), e.getMessage());
        }

        @Override
        public void postCancelled(final Integer refId) {
            //Not needed
        }

	};

    /**
     * Apply Resized Bitmap to an ImageView - progressBar is hidden
     *
     * @param tag          Reference
     * @param imageView    Current ImageView
     * @param progressBar  Current progress
     * @param textPercent  Text with percentage
     */
	private void applyBitmap(final int tag, final ImageView imageView, final ProgressBar progressBar, final TextView textPercent) {
		// Reuses the cached bitmap for this position when one is held; otherwise it decodes the
		// resized file derived from the destination path stored by downloadOrApplyImage.
		Bitmap bmp = null;
		final String dest = destinationReferences.get(tag);
		if (bitmapCache.get(tag) == null) {
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			opt.inPurgeable = true;
			opt.inDither = true;
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000 by 1000 picture
			// takes about 2,000,000 bytes instead of 4,000,000.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp = BitmapFactory.decodeFile(ThumbnailUtils.getFileNameResizedForDevice(dest), opt);
			// A failed decode stores null, so the next call for this position reads null and tries
			// to decode again.
			bitmapCache.put(tag, bmp);
		} else {
			bmp = bitmapCache.get(tag);
		}
		if (bmp != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
				imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));
			}
		} else {
			if (imageView != null) {
				// Without a bitmap, the placeholder drawable is shown, as for a download error.
				imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.waiting_image, null));
			}
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			textPercent.setVisibility(View.GONE);
		}
		// Marking done here covers the case where the bitmap was applied straight from an existing
		// cache file, without any download callback.
		statusReferences.put(tag, STATUS_DONE);
	}

    /**
     * Cancels all current operations
     */
	private void cancelAllOperations() {
		// Entries are removed through the iterator itself so the map can be changed while it is
		// being walked without a ConcurrentModificationException.
		final Iterator<Map.Entry<Integer, FilePreviewSolveliaOperation>> operations = previewOperations.entrySet().iterator();
		while (operations.hasNext()) {
			final FilePreviewSolveliaOperation operation = operations.next().getValue();
			operation.cancel(true);
			operations.remove();
		}
	}

    /**
     * Copies a picture from the cache to the SD Card
     */
	private void copyFileFromCache() {
		// The copy runs off the main thread because it does file I/O; the result reaches the UI
		// only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The guard checks that currentIndex lies inside both the name and mime lists
					// and that a destination was recorded for it. When any check fails, nothing is
					// copied and no scan starts.
					if (eltsName != null && eltsName.size() > 0 && eltsName.size() > currentIndex && eltsMime != null && eltsMime.size() > 0
							&& eltsMime.size() > currentIndex && destinationReferences != null
							&& destinationReferences.get(currentIndex) != null) {
						final String lastName = StringUtils.splitToLastElement(eltsName.get(currentIndex));
						// currentLocation is shared state: onMediaScannerConnected scans this path
						// and onScanCompleted opens it, so a second copy started before the scan
						// finishes would replace it.
						currentLocation = InternalFileUtils.copyFile(destinationReferences.get(currentIndex), lastName, Integer.parseInt(eltsMime.get(currentIndex)),
								getApplicationContext());
						// Hands control back to the Handler's thread, where postProcess connects
						// the media scanner.
						mHandler.sendEmptyMessage(0);

					}
				} catch (final UnsupportedEncodingException e) {
                    Log.e("solveLia", "Error decodingurl", e);
				} catch (final IOException e) {
                    Log.e("solveLia", "Error copying file", e);
				}
			}
		}).start();
	}

	/**
     * Download or apply the Bitmap to the ImageView
     *
	 * @param position
	 * @param item
	 * @param tag
	 * @param size
	 * @param imageView
	 * @param textPercent
	 * @param progressBar
	 */
	private void downloadOrApplyImage(final int position, final String item, final int tag, final long size, final ImageView imageView, final TextView textPercent, final ProgressBar progressBar) {
		Log.d("solveLia", "Download or Apply Image for Previsualisation " + item);
		// Download
		String webdav_resource = null;
		final String itemName = StringUtils.splitToLastElementUndecoded(item);
		// The cache file name is the md5 of the full item string, so the same item always maps to
		// the same path under the cache directory and can be reused across pages and sessions.
		final String dest = getApplication().getCacheDir().getAbsolutePath() + "/" + StringUtils.md5(item);
		try {
			// If encoding throws, the error is only logged and webdav_resource keeps its null
			// value when passed to the operation below.
			webdav_resource = StringUtils.fileSplitEncode(item);
		} catch (final UnsupportedEncodingException e) {
			Log.d("solveLia", "UnsupportedEncodingException Previsualisation " + item, e);
		} catch (final ParseException e) {
			Log.d("solveLia", "ParseException Previsualisation " + item, e);
		}
		Log.d("solveLia", "Download or Apply Image for Previsualisation " + itemName);
		// The destination is recorded before any branch so applyBitmap, openImage and
		// copyFileFromCache can find the path by position.
		destinationReferences.put(position, dest);
		// The existence test uses the device-sized variant of the cache path, the same file
		// applyBitmap decodes.
		final File f = new File(ThumbnailUtils.getFileNameResizedForDevice(dest));
		if (f.exists() && f.isFile() && (f.length() != size)) {
			applyBitmap(position, imageView, progressBar, textPercent);
		} else {
			// A position already marked doing is not downloaded twice when the pager recreates its
			// page; a missing entry reads as 0 and passes.
			if (statusReferences.get(position) != STATUS_DOING) {
				statusReferences.put(position, STATUS_DOING);
				// The operation receives the position, which comes back as the callback tag that
				// fileTaskListener uses to find the page and its state.
				final FilePreviewSolveliaOperation operation = new FilePreviewSolveliaOperation(daoManager, fileTaskListener, getApplicationContext(), position, webDavConnection.getDefaultUri(), webdav_resource, tag, size, dest);
				operation.execute((Void)null);
                // previewOperations is a WeakHashMap, so its key object must stay strongly
                // reachable. Keeping one Integer instance per position in previewKeys prevents the
                // entry, and its cancel handle, from being dropped while the activity lives.
                Integer key = previewKeys.get(position);
                if (key == null) {
                    key = position;
                    previewKeys.put(position, key);
                }
                previewOperations.put(key, operation);
				// The percentage text is made visible only when a download is actually started.
				textPercent.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Hides the top status bar
     */
    private void hideStatusBar() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Setting the fullscreen bit hides the system status bar; showStatusBar clears the same
        // bit.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

	/**
	 * Register the ping.
	 */
	private void ping() {
		// The ping is a network call, so it runs on its own thread and its result is ignored.
		new Thread(new Runnable() {

			@Override
			public void run() {
				event.setType("PHOTO_PREVIEW");
				applicationCommon.ping(event);
			}
		}).start();
	}

	/**
	 * Apply Post process - opens the file
	 */
	private void postProcess() {
		// MediaScan step
		mMs.connect();
	}


    /**
     * Generates the list of pictures
     * @param savedInstanceState
     */
	private void processPictureList(Bundle savedInstanceState) {
		// -1 marks that no picture list was found; the adapter and titles are then skipped.
		currentIndex = -1;

		// Fresh data handed over through the singleton takes priority over data retained from a
		// configuration change.
		if (null != FilesParameterSingleton.getInstance().getFilesItemsName() && !FilesParameterSingleton.getInstance().getFilesItemsName().isEmpty()) {
			this.eltsName = FilesParameterSingleton.getInstance().getFilesItemsName();
			this.eltsSize = FilesParameterSingleton.getInstance().getFilesItemsSize();
			this.eltsMime = FilesParameterSingleton.getInstance().getFilesItemsMime();

			// The singleton lists are cleared after being read, so they are consumed once. A later
			// recreation falls back to the retained instance.
			FilesParameterSingleton.getInstance().setFilesItemsMime(null);
			FilesParameterSingleton.getInstance().setFilesItemsName(null);
			FilesParameterSingleton.getInstance().setFilesItemsSize(null);

			this.currentIndex = FilesParameterSingleton.getInstance().getFileIndex();
		} else if (null != savedInstanceState) {
			// The retained object is the four-entry SparseArray built by
			// onRetainNonConfigurationInstance, with keys 0 to 2 holding the lists and key 3 the
			// index.
			final Object object = getLastNonConfigurationInstance();
			if (object != null && ((SparseArray<?>) object).size() == 4) {
				final SparseArray<Object> objects = (SparseArray<Object>) object;
				this.eltsName = (List<String>) objects.get(0);
				this.eltsSize = (List<String>) objects.get(1);
				this.eltsMime = (List<String>) objects.get(2);
				this.currentIndex = (Integer) objects.get(3);
			}
		}

		// When neither source supplies data, currentIndex stays -1 and the activity shows an empty
		// pager.
		if (currentIndex >= 0) {
			awesomeAdapter = new ImagePagerAdapter();
			awesomePager.setAdapter(awesomeAdapter);
			// Sets the starting page; the pager then instantiates it and its neighbours, which
			// starts their downloads.
			awesomePager.setCurrentItem(currentIndex);
			// Set the title and subtitle according to the item
			if (getSupportActionBar() != null) {
				ActivityUtils.setTitle(this, StringUtils.splitToLastElement(eltsName.get(currentIndex)));
				// Passes a one-based position and the total, so index 2 of 5 items gives the
				// values 3 and 5 for the outof string.
				ActivityUtils.setSubtitle(this, getResources().getString(R.string.outof, (currentIndex + 1), (eltsName.size())));
			}
		}
    }

    /**
     * Shows the top status bar
     */
    private void showStatusBar() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Masking with the complement clears only the fullscreen bit and leaves the other window
        // flags unchanged.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * Initialises the DAO manager.
     */
    @Inject
    public void initDao() {
        try {
            // The DAO context must be set before getInstance is called.
            daoContext.setContext(3);
            // If setting the context fails, the error is only logged and daoManager keeps its
            // previous value, possibly null, when passed to preview operations.
            daoManager = daoFactory.getInstance(context);
        } catch (final DaoContextException e) {
            Log.e("solveLia", "Error Initializing the daoManager", e);
        }
    }

    @Override
    public void onBackPressed() {
        // The result and the cancellation happen before finish so downloads in flight stop and the
        // caller sees RESULT_OK.
        setResult(RESULT_OK);
        cancelAllOperations();
        // Go to Previous activity on back
        finish();
        super.onBackPressed();
    }

    /**
	 * Called at the first creation of the activity.
     *
	 * @param icicle Bundle containing parameters.
	 */
	@Override
	public void onCreate(final Bundle icicle) {
	    // The bar is configured first, then hidden, so the viewer starts full screen with
	    // isActionBarVisible false, matching the toggle in the image click listener.
	    super.onCreate(icicle);
		setContentView(R.layout.imageviewer_pager);
		// Set the abs bar.
        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.gradient_top, null));
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		// Set the custom view containing 2 navigation list and a logo.
        getSupportActionBar().setCustomView(R.layout.custom_ab);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar()
                .setListNavigationCallbacks(
                        ArrayAdapter.createFromResource(this,
                                R.array.error_report_categories, R.layout.sherlock_spinner_dropdown_item),
                        new ActionBar.OnNavigationListener() {
                            @Override
                            public boolean onNavigationItemSelected(
                                    final int itemPosition, final long itemId) {
                                return false;
                            }
                        });
		// The status bar and the action bar are hidden together here, and the image click listener
		// shows or hides them together.
		hideStatusBar();
		// Hide the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
            isActionBarVisible = false;
        }
		// Initialising MediaScanner
		mMs = new MediaScannerConnection(this, this);
		// Initialising internal data
		destinationReferences = new SparseArray<>();
		// These maps must exist before processPictureList sets the adapter, because instantiating
		// pages writes to all of them.
		statusReferences = new SparseIntArray();
		bitmapCache = new WeakHashMap<>();
        previewOperations = new WeakHashMap<>();
		// Declaring pager and adapter
		awesomePager = (ViewPager) findViewById(R.id.imagepager);
		// Listener to set the title and subtitle on page scroll
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int index) {
                //Not needed
            }

			@Override
			public void onPageScrolled(final int index, final float value1, final int value2) {
                //Not needed
            }

			@Override
			public void onPageSelected(final int index) {
				// currentIndex tracks the visible page; openImage and copyFileFromCache act on
				// whatever it holds when they run.
				currentIndex = index;
				if (getSupportActionBar() != null) {
					ActivityUtils.setTitle(ImageViewerActivity.this, StringUtils.splitToLastElement(eltsName.get(index)));
					ActivityUtils.setSubtitle(ImageViewerActivity.this, getResources().getString(R.string.outof, (index + 1), (eltsName.size())));
				}
			}
		});
		// Retrieve the data sent by previous activity
		processPictureList(icicle);
		// Ping the server with the preview event
		ping();
	}

    /**
     * Initialise the menu.
     *
     * @param menu The menu.
     */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The inflated menu holds the download item handled in onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.imageviewer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Clean up.
     */
    @Override
    protected void onDestroy() {
        // Cancelling here stops downloads whose callbacks would otherwise reach views of a
        // destroyed activity.
        super.onDestroy();
        cancelAllOperations();
		// Unbinding only when connected avoids releasing a scanner connection that is not bound.
		if (mMs != null && mMs.isConnected()) {
			unbindService(mMs);
		}
    }

	/**
	 * Reached after postProcess calls connect; the scan adds the copied file to the media store
	 * before it is opened.
	 */
	@Override
	public void onMediaScannerConnected() {
		// Perform MediaScan in order to import the last downloaded file
		mMs.scanFile(currentLocation, null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns true for the items handled here and otherwise the superclass's answer.
		boolean ret = true;
        switch (item.getItemId()) {
        case R.id.download:
            // The view argument is not used by openImage, so null is passed.
            openImage(null);
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Only the lists and the index are kept; bitmaps, statuses and operations are rebuilt when
	 * pages are instantiated again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		final SparseArray<Object> objects = new SparseArray<>();
		objects.put(0, this.eltsName);
		objects.put(1, this.eltsSize);
		objects.put(2, this.eltsMime);
		objects.put(3, this.currentIndex);
		return objects;
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		// The scanner is disconnected first, so the next save reconnects and gets a fresh
		// onMediaScannerConnected callback.
		mMs.disconnect();
        try {
			// The intent is chosen from the numeric mime code of the current item. A missing
			// handler app gives a toast instead of an exception.
			startActivity(ActivityUtils.getIntentForMime(Intent.ACTION_VIEW, currentLocation, Integer.parseInt(eltsMime.get(currentIndex))));
		} catch (final ActivityNotFoundException e) {
            Toast.makeText(this, R.string.fileexplorer_activitynotfound, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Registering in onStart and unregistering in onStop means bus events reach the activity only
     * while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Register to the bus.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister from the bus.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Initiate download operation.
     *
     * @param view View.
     */
    public void openImage(final View view) {
        // Saving is possible only after the preview of the current picture has finished or failed;
        // otherwise the call does nothing.
        if (STATUS_DONE == statusReferences.get(currentIndex)) {
            final FileDownloadDialog fileDownloadDialog = new FileDownloadDialog(
                    this);
			// The dialog is shown on the calling thread; the file work then moves to a new thread.
			fileDownloadDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
						// This is the unresized cache path stored by downloadOrApplyImage, not the
						// device-sized variant that is decoded.
						final String fileName = destinationReferences.get(currentIndex);
						final File file = new File(fileName);
						// If the picture is available in the cache, a copy is made to the SDCard
						if (fileName != null && file.exists()) {
							// When the file is present it is copied at once; otherwise a download
							// is requested and receiveComplete copies the file afterwards.
							copyFileFromCache();
						} else {
                            // If the picture has not been downloaded, we start the process
							final String[] name = new String[1];
							// Each field is a one-element array holding only the current item's
							// value.
							final String[] size = new String[1];
							final String[] mime = new String[1];
							final String[] type = new String[1];
							final String[] dest = new String[1];
							name[0] = eltsName.get(currentIndex);
							size[0] = eltsSize.get(currentIndex);
							mime[0] = eltsMime.get(currentIndex);
							// The operation type is sent as the string form of a resource id.
							type[0] = String.valueOf(R.string.operation_download);
							dest[0] = getApplication().getCacheDir().getAbsolutePath() + "/";
							final FileTaskMessage msg = new FileTaskMessage();
							msg.setDirection(2);
							msg.setItemName(name);
							msg.setItemMime(mime);
							msg.setItemType(type);
							msg.setItemSize(size);
							msg.setItemDest(dest);
                            //The task has been launched
							BusProvider.getInstance().post(msg);
						}
					}
					}).start();
        }
    }

    /**
     * Cancelled.
     *
     * @param message Cancel message.
     */
    @Subscribe
    public void receiveCanceled(final FileCancelMessage message) {
        // Not needed
    }

    /**
     * Succeed.
     *
     * @param message Ok message.
     */
    @Subscribe
    public void receiveComplete(final FileCompleteMessage message) {
        // copyFileFromCache starts its own worker thread anyway; posting to the UI thread only
        // chooses where that thread is launched from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// File is copied on the SDCard
                copyFileFromCache();
            }
        });
    }

    /**
     * Error.
     *
     * @param message Error message.
     */
    @Subscribe
    public void receiveError(final FileErrorMessage message) {
        // Only a deleted-account error is handled here; other error messages are ignored.
        if (message.getError() instanceof DeletedAccountException) {
            final AccountManager accountManager = AccountManager.get(this);
            final Account[] solveLiaAccounts = accountManager.getAccountsByType("com.solvelia.v1");
            // The user is sent back to StartActivity only when no account of this type remains on
            // the device.
            if (null == solveLiaAccounts || (null != solveLiaAccounts && solveLiaAccounts.length == 0)) {
                // Account has been deleted
                final Intent newIntent = new Intent(this, StartActivity.class);
                // The stored connection is cleared before leaving so the next screen does not
                // reuse it.
                webDavConnection.cleanWebDavConnection();
                startActivity(newIntent);
                finish();
            }
        }
    }

    /**
	 * The {@link PagerAdapter} is here to display the current picture view. Filename and screen size are used to load the current display.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// The object removed is the layout returned by instantiateItem.
			container.removeView((View) object);
			// Each time an ImageView disappears the bitmap is recycled and suppressed
			if (bitmapCache.get(position) != null && !bitmapCache.get(position).isRecycled()) {
				bitmapCache.get(position).recycle();
			}
			// The entry is removed even when no bitmap was held, so applyBitmap decodes the file
			// again if the page returns.
			bitmapCache.remove(position);
		}

		@Override
		public void finishUpdate(final ViewGroup container) {
		}

		@Override
		public int getCount() {
			// The count comes from the name list; the size and mime lists are read at the same
			// positions and must be at least as long.
			return eltsName.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// The mime string is passed on as the numeric tag for the operation and the size
			// string as the expected byte count.
			final String item = eltsName.get(position);
			final String tag = eltsMime.get(position);
			final String size = eltsSize.get(position);
			// The layout is inflated from the application context with no parent, so it is
			// attached only by the addView call below.
			final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View imageLayout = inflater.inflate(R.layout.imageviewer_element, null);
			// Layout Elements
			final TextView textPercent = (TextView) imageLayout.findViewById(R.id.imageviewer_item_percent);
			// The percentage text is cleared, so a recycled layout never shows an old status; it
			// stays hidden until a download starts.
			textPercent.setText("");

			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageviewer_item_image);
			// CENTER_CROP fills the page and crops whatever overflows the view's aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.waiting_image, null));
			// Sets the long click listener
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ImageViewerActivity.this);
					builder.setTitle(R.string.fileexplorer_download);
					builder.setMessage(R.string.fileexplorer_download_confirm);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							openImage(v);
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
					// Returning true consumes the long press, so lifting the finger does not
					// deliver the click that toggles the bars.
					return true;
				}
            });
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (isActionBarVisible) {
						hideStatusBar();
                        if (getSupportActionBar() != null) {
							getSupportActionBar().setDisplayShowHomeEnabled(false);
							getSupportActionBar().setDisplayShowTitleEnabled(false);
							getSupportActionBar().hide();
							isActionBarVisible = false;
						}
					} else {
                        showStatusBar();
						if (getSupportActionBar() != null) {
							getSupportActionBar().setDisplayShowHomeEnabled(true);
							getSupportActionBar().setDisplayShowTitleEnabled(true);
							getSupportActionBar().show();
							isActionBarVisible = true;
						}
					}
				}
			});
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.imageviewer_item_progress);
			// This tag is how fileTaskListener finds the page for a position, through
			// findViewWithTag on the pager.
			imageLayout.setTag("a" + position);
			// The view is added before the download call, so a callback that arrives early can
			// already find it by tag.
			container.addView(imageLayout, 0);
			// Integer.parseInt and Long.parseLong throw NumberFormatException when the mime or
			// size string is not numeric.
			downloadOrApplyImage(position, item, Integer.parseInt(tag), Long.parseLong(size), imageView, textPercent, progressBar);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// instantiateItem returns the page layout itself, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public void restoreState(final Parcelable state, final ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; after recreation the pages come back from the lists that
			// processPictureList restores.
			return null;
		}

		@Override
		public void startUpdate(final ViewGroup container) {
		}
	}
}
