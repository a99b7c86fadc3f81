/*
 * Lets the user pick a stored backup container, then one category inside it, and hands that
 * category to a separate restore screen while showing the restore's progress. The screen moves
 * through three modes held in mode: a list of containers loaded by
 * DownloadRestoreContainersListTask, one container with its non-empty categories, and a restore
 * mode in which taps are ignored. A single RestoreAdapter list holds every row, and container rows
 * are told apart from category rows by the type value 2131231006L. Progress and error events
 * arrive on the Otto bus. In onCreate, a running SolveliaRestoreIntentService, retained
 * configuration state or a fresh load decides how the screen is rebuilt.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.OperationErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.OperationProgressMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.CancelPersistentToast;
import com.belnolix.android.cloudnasfrontend.dialogs.PersistentToast;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.pojo.RestoreContainer;
import com.belnolix.android.cloudnasfrontend.service.SolveliaRestoreIntentService;
import com.belnolix.android.cloudnasfrontend.task.DownloadRestoreContainersListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Acts as the list's item click listener, so onItemClick routes every tap according to the current
 * mode.
 */
public class RestoreActivity extends RoboSherlockActivity implements
		AdapterView.OnItemClickListener {

	public static final String		SOLVELIA_BACKUP_NOTIF	= "SolveLia_Backup_Notif";

	/**
	 * The three values of mode: MODE_CONTAINER lists every container, MODE_ELEMENT shows one
	 * container followed by its categories, and MODE_RESTORE, set while the restore service runs,
	 * makes onItemClick ignore taps.
	 */
	private static final int		MODE_RESTORE		= 3;
	private static final int		MODE_ELEMENT		= 2;
	private static final int		MODE_CONTAINER		= 1;

	private static final int		NOTIFICATION		= 54968;

	private boolean					isDialogCompleteVisible;
	private boolean					isDialogRestartVisible;
	private RestoreAdapter			mAdapter;
	/**
	 * Starts as MODE_CONTAINER in initializeList and is carried across configuration changes under
	 * key 2 of the retained array.
	 */
	private int						mode;

	private NotificationManager		mNM;
	/**
	 * Every container from the last successful load; back() rebuilds the container list from it,
	 * and refreshPath only starts a load while it is still null.
	 */
	private List<RestoreContainer>	originalRestoreItems;
	@Inject
	protected DaoConnection			daoConnection;
	@Inject
	protected DaoContext			daoContext;
	/**
	 * Not injected: it is built in initializeDao and handed to the loading task, so it stays null
	 * if setting the DAO context fails.
	 */
	protected DaoManager			daoManager;
	@Inject
	protected DaoFactory			daoFactory;
	@Inject
	protected SharedPreferences		sharedPreferences;
	@Inject
	protected PinCodeManager		pinCodeManager;
	@Inject
	protected SavedAccountManager	accountManager;

	/**
	 * Category codes stored as the type of detail rows; dispatchElement and restoreContainer
	 * switch on them, and none equals the container type value 2131231006L, which is how category
	 * rows are told apart from container rows.
	 */
	public static final int			OP_QUERY_PHOTOS		= 0;
	public static final int			OP_QUERY_VIDEOS		= 1;
	public static final int			OP_QUERY_MUSICS		= 2;
	public static final int			OP_QUERY_CALENDARS	= 3;
	public static final int			OP_QUERY_CONTACTS	= 5;
	public static final int			OP_QUERY_CONTAINER	= 6;
	public static final int			OP_QUERY_ENDING		= 7;

	public static final String		SOLVELIA_BACKUP		= "SolveLia-Backup";

	/**
	 * Category of the last file restore chosen in dispatchElement (photos, videos or music);
	 * displayCompletionNotification picks its message from it, and it is retained under key 5.
	 */
	private int						type;

	/**
	 * Callback handed to DownloadRestoreContainersListTask; only the error and file-list hooks do
	 * any work, and isCancelled reports false in every case.
	 */
	private final ASyncTaskExplorer<RestoreContainer> async = new ASyncTaskExplorer<RestoreContainer>() {

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void postError(final Exception e) {
			// View changes are posted to the UI thread; the error view replaces both the loading
			// view and the empty view.
			RestoreActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RestoreActivity.this.getSherlock()
							.setProgressBarIndeterminateVisibility(false);
					findViewById(R.id.really_empty).setVisibility(View.GONE);
					findViewById(R.id.error_empty).setVisibility(View.VISIBLE);
					findViewById(R.id.just_loading).setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void postExecuteActivate() {
		}

		@Override
		public void postExecuteDownload(final String localPath) {
		}

		@Override
		public void postExecuteFileList(final List<RestoreContainer> result) {
			// The loaded list is kept as originalRestoreItems and its items are added to the
			// adapter by reference, so a status set on a displayed row is also seen when back()
			// rebuilds the list from it.
			RestoreActivity.this.originalRestoreItems = result;
			RestoreActivity.this.mAdapter.clear();
			if (result != null) {
				for (final RestoreContainer current : result) {
					RestoreActivity.this.mAdapter.addRestoreItems(current);
				}
			}
			RestoreActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					RestoreActivity.this.getSherlock()
							.setProgressBarIndeterminateVisibility(false);
					// A null result counts as a failure and shows the error view, and an empty
					// list shows the empty view. A non-empty list leaves both hidden so the rows
					// show, and the loading view is hidden in every case.
					if (result == null) {
						RestoreActivity.this.findViewById(R.id.error_empty)
								.setVisibility(View.VISIBLE);
						RestoreActivity.this.findViewById(R.id.really_empty)
								.setVisibility(View.GONE);
					} else if (result.isEmpty()) {
						RestoreActivity.this.findViewById(R.id.error_empty)
								.setVisibility(View.GONE);
						RestoreActivity.this.findViewById(R.id.really_empty)
								.setVisibility(View.VISIBLE);
					}
					RestoreActivity.this.findViewById(R.id.just_loading)
							.setVisibility(View.GONE);
					RestoreActivity.this.mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void postExecutePublish(final LocalPublicationUrl result) {
		}

		@Override
		public void setProgress(final Integer progress, final Integer total) {
		}

	};

	/**
	 * Adds a detail row for one category only when its count is positive and returns that row. For
	 * a zero or negative count it returns null, which callers check before using the row. The last
	 * setType call leaves the category code as the row's type.
	 */
	private RestoreContainer addDetailItem(int textId, int quantity, int type,
			String path) {
		RestoreContainer child = null;
		if (quantity > 0) {
			child = new RestoreContainer();
			child.setType(2131231012L);
			child.setName(getResources().getString(textId));
			child.setQuantity(quantity);
			child.setType(type);
			child.setPath(path);
			mAdapter.addRestoreItems(child);
		}
		return child;
	}

	/**
	 * Opens a container: only a row whose type is the container value switches to MODE_ELEMENT,
	 * and taps on other rows or on positions past the end do nothing.
	 */
	private void clickOnContainer(int position) {
		if (mAdapter != null && !mAdapter.isEmpty()
				&& mAdapter.getCount() > position) {
			if (((RestoreContainer) mAdapter.getItem(position)).getType() == 2131231006L) {
				mode = RestoreActivity.MODE_ELEMENT;
				// Removes every other row, walking from the end so a removal never shifts the
				// index of rows still to visit. With three rows and position 1, indexes 2 and 0
				// are removed and the tapped container ends up at index 0.
				for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
					if (i != position) {
						mAdapter.removeRestoreItem(i);
					}
				}
				RestoreContainer container = (RestoreContainer) mAdapter
						.getItem(0);
				// Status 1 draws the selected container's title in dark grey in getView; back()
				// resets it to 0.
				container.setStatus(1);
				// Categories are appended in the order contacts, photos, videos, music, calendars,
				// and each is skipped when its count is zero.
				addDetailItem(R.string.parameters_backup_contacts_title,
						container.getContacts(), RestoreActivity.OP_QUERY_CONTACTS,
						container.getPath());
				addDetailItem(R.string.parameters_backup_photos_title,
						container.getPhotos(), RestoreActivity.OP_QUERY_PHOTOS,
						container.getPath());
				addDetailItem(R.string.parameters_backup_videos_title,
						container.getVideos(), RestoreActivity.OP_QUERY_VIDEOS,
						container.getPath());
				addDetailItem(R.string.parameters_backup_musics_title,
						container.getMusics(), RestoreActivity.OP_QUERY_MUSICS,
						container.getPath());
				addDetailItem(R.string.parameters_backup_calendars_title,
						container.getCalendars(), RestoreActivity.OP_QUERY_CALENDARS,
						container.getPath());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a restore for a tapped category row; row 0 is the open container here, because
	 * clickOnContainer left it first and removals below touch only non-container rows.
	 */
	private void clickOnElement(int position) {
		if (mAdapter != null && !mAdapter.isEmpty()
				&& mAdapter.getCount() > position) {
			if (((RestoreContainer) mAdapter.getItem(position)).getType() != 2131231006L) {
				dispatchElement(
						(RestoreContainer) mAdapter.getItem(0),
						(RestoreContainer) mAdapter.getItem(position));
				RestoreContainer header = (RestoreContainer) mAdapter
						.getItem(position);
				// Afterwards only container rows and the chosen category remain, with the category
				// added back at the end. mode stays MODE_ELEMENT until onActivityResult finds the
				// service running.
				for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
					if (((RestoreContainer) mAdapter.getItem(i)).getType() != 2131231006L) {
						mAdapter.removeRestoreItem(i);
					}
				}
				mAdapter.addRestoreItems(header);
				mAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Photos, videos and music go to the file browser and also set type for the completion
	 * message. Contacts and calendars open their own screens, and any other code starts nothing.
	 */
	private void dispatchElement(RestoreContainer container, RestoreContainer o) {
		switch ((int) o.getType()) {
		case RestoreActivity.OP_QUERY_PHOTOS:
			type = RestoreActivity.OP_QUERY_PHOTOS;
			launchFileBrowser(container, o, (int) o.getType());
			break;
		case RestoreActivity.OP_QUERY_CONTACTS:
			launchContactRestoration(o);
			break;
		case RestoreActivity.OP_QUERY_CALENDARS:
			launchCalendarRestoration(o);
			break;
		case RestoreActivity.OP_QUERY_VIDEOS:
			type = RestoreActivity.OP_QUERY_VIDEOS;
			launchFileBrowser(container, o, (int) o.getType());
			break;
		case RestoreActivity.OP_QUERY_MUSICS:
			type = RestoreActivity.OP_QUERY_MUSICS;
			launchFileBrowser(container, o, (int) o.getType());
			break;
		}

	}

	/**
	 * Must run after initializeList, since every branch fills mAdapter. A running restore service
	 * takes priority and rebuilds from preferences, retained configuration state comes next, and
	 * only when neither applies is the container list loaded through refreshPath.
	 */
	private void initializeContent() {
		if (isServiceRunning()) {
			RestoreActivity.this.restoreContainer();
			getSherlock().setProgressBarIndeterminateVisibility(true);
		} else {
			if (this.isRestorable()) {
				restoreFromPreviousState();
				getSherlock().setProgressBarIndeterminateVisibility(false);
			} else {
				refreshPath(null);
			}
		}
	}

	/**
	 * The context value 3 is passed as it stands. If it throws DaoContextException, only a log
	 * entry is written and daoManager stays null.
	 */
	private void initializeDao() {
		try {
			daoContext.setContext(3);
			daoManager = daoFactory.getInstance(getApplication());
		} catch (DaoContextException e) {
			Log.e("solveLia", "Error Initializing the daoManager", e);
		}
	}

	/**
	 * The loading view is shown and the two empty views hidden until the load callback decides
	 * which one to show; the spinner stays on until then as well.
	 */
	private void initializeList() {
		mAdapter = new RestoreAdapter(getApplicationContext());
		final StickyListHeadersListView list = (StickyListHeadersListView) findViewById(android.R.id.list);
		list.setDrawingListUnderStickyHeader(true);
		list.setAreHeadersSticky(true);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(findViewById(android.R.id.empty));
		findViewById(R.id.really_empty).setVisibility(View.GONE);
		findViewById(R.id.error_empty).setVisibility(View.GONE);
		findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
		mode = RestoreActivity.MODE_CONTAINER;
		getSherlock().setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * True when a previous instance returned state from onRetainNonConfigurationInstance, which it
	 * does only once containers had been loaded.
	 */
	private boolean isRestorable() {
		if (getLastNonConfigurationInstance() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the class name of each running service with SolveliaRestoreIntentService.
	 * Integer.MAX_VALUE asks for every running service, and the first match returns true.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			Log.d("solveLia",
					"Running Service " + service.service.getClassName());
			if (SolveliaRestoreIntentService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Calendar and contact restores hand their row over through RestoreCommonActivity's static
	 * backupItem. The contact screen is started without a result, so onActivityResult does not run
	 * when it closes.
	 */
	private void launchCalendarRestoration(RestoreContainer container) {
		Intent intent = new Intent(this, RestoreCalendarsActivity.class);
		startActivityForResult(intent, 0);
		RestoreCommonActivity.backupItem = container;
	}

	private void launchContactRestoration(RestoreContainer container) {
		Intent intent = new Intent(this, RestoreContactsActivity.class);
		startActivity(intent);
		RestoreCommonActivity.backupItem = container;
	}

	/**
	 * Passes the category row, its code and the open container through RestoreCommonActivity's
	 * static fields. Request code 0 brings control back to onActivityResult when the file browser
	 * closes.
	 */
	private void launchFileBrowser(RestoreContainer container,
			RestoreContainer detail, int detailType) {
		Intent intent = new Intent(this, RestoreFilesActivity.class);
		startActivityForResult(intent, 0);
		RestoreCommonActivity.backupItem = detail;
		RestoreCommonActivity.backupType = detailType;
		RestoreCommonActivity.backupContainer = container;
	}

	private void prepareLayout() {
		// requestWindowFeature must come before setContentView or the platform throws, which is
		// why prepareLayout is the first step of onCreate.
		requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.restore);
		this.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		this.getSupportActionBar().setBackgroundDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_top, null));
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		// setDisplayOptions replaces every display flag, so it overrides the home-as-up setting
		// made two calls earlier and the up indicator is shown.
		this.getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getSupportActionBar().setCustomView(R.layout.custom_ab);
		ActivityUtils.setTitle(this, getResources().getString(
				R.string.parameters_separator_restore));
		ActivityUtils.setSubtitle(this, getResources().getString(
				R.string.parameters_separator_restore_subtitle));
		// The list navigation callbacks get a spinner of error report categories, whose listener
		// handles no selection and returns false.
		SpinnerAdapter adapter = ArrayAdapter
				.createFromResource(this, R.array.error_report_categories,
						R.layout.sherlock_spinner_dropdown_item);
		ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(final int itemPosition,
					final long itemId) {
				return false;
			}
		};
		this.getSupportActionBar().setListNavigationCallbacks(adapter,
				navigationListener);
	}

	/**
	 * Offers two choices after a restore error: index 0 starts SolveliaRestoreIntentService again
	 * and index 1 closes the screen. Cancelling the dialog also closes the screen.
	 */
	private void restartOrDie() {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				getResources().getStringArray(
						R.array.parameters_restore_dialog_choice_errorcontinue));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.parameters_restore_error);
		builder.setSingleChoiceItems(arrayAdapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						if (which == 0) {
							dialog.dismiss();
							Intent intent = new Intent(RestoreActivity.this,
									SolveliaRestoreIntentService.class);
							RestoreActivity.this.startService(intent);
						} else if (which == 1) {
							dialog.dismiss();
							RestoreActivity.this.finish();
						}
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.dismiss();
				RestoreActivity.this.finish();
			}
		});
		Dialog d = builder.create();
		d.show();
	}

	/**
	 * Rebuilds the screen for a restore that is still running, from preferences.
	 * "solveliaRestoreContainer" holds the container as JSON, "solveliaRestoreType" the category and
	 * "solveliaRestoreProgress" the "done/total" text. With no stored container nothing is added and
	 * the mode stays MODE_CONTAINER.
	 */
	private void restoreContainer() {
		// The stored container becomes the selected row with status 1. A detail row is added only
		// for photos, videos or music, and only when that category's count in the container is
		// positive.
		ObjectMapper mapper = new ObjectMapper();
		try {
			String str = sharedPreferences.getString(
					"solveliaRestoreContainer", null);
			if (str != null) {
				RestoreContainer container = mapper.readValue(str,
						RestoreContainer.class);
				container.setStatus(1);
				mAdapter.addRestoreItems(container);
				int type = sharedPreferences.getInt(
						"solveliaRestoreType", 0);
				String progressString = sharedPreferences.getString(
						"solveliaRestoreProgress", "0/0");
				// The progress text must be two integers separated by a slash. For example, "5/20"
				// gives progress 5 and total 20, and the default "0/0" gives zero for both.
				String[] progressSplit = progressString.split("\\/");
				RestoreContainer backupItemElement = null;
				switch (type) {
				case RestoreActivity.OP_QUERY_PHOTOS:
					backupItemElement = addDetailItem(
							R.string.parameters_backup_photos_title,
							container.getPhotos(), type, container.getPath());
					break;
				case RestoreActivity.OP_QUERY_VIDEOS:
					backupItemElement = addDetailItem(
							R.string.parameters_backup_videos_title,
							container.getVideos(), type, container.getPath());
					break;
				case RestoreActivity.OP_QUERY_MUSICS:
					backupItemElement = addDetailItem(
							R.string.parameters_backup_musics_title,
							container.getMusics(), type, container.getPath());
					break;
				}
				// The detail row takes the stored total as its quantity and status 3, which
				// getSubText shows as progress and getView colours amber.
				if (backupItemElement != null) {
					backupItemElement.setProgress(Integer
							.parseInt(progressSplit[0]));
					backupItemElement.setQuantity(Integer
							.parseInt(progressSplit[1]));
					backupItemElement.setStatus(3);
				}
				// Restore mode is entered once a stored container was read, even when its category
				// added no detail row.
				mode = RestoreActivity.MODE_RESTORE;
				mAdapter.notifyDataSetChanged();
			}
		} catch (JsonGenerationException e) {
			Log.d("solveLia",
					"JsonGenerationException during persistance of backup container",
					e);
		} catch (JsonMappingException e) {
			Log.d("solveLia",
					"JsonMappingException during persistance of backup container",
					e);
		} catch (IOException e) {
			Log.d("solveLia",
					"IOException during persistance of backup container", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreFromPreviousState() {
		Object object = getLastNonConfigurationInstance();
		// The size check matches the six keys written by onRetainNonConfigurationInstance; an
		// array of any other size is ignored.
		if (object != null
				&& ((SparseArray<Object>) object).size() == 6) {
			mAdapter.clear();
			SparseArray<Object> array = (SparseArray<Object>) object;
			originalRestoreItems = (List<RestoreContainer>) array.get(0);
			for (RestoreContainer container : ((List<RestoreContainer>) array
					.get(1))) {
				mAdapter.addRestoreItems(container);
			}
			// Key 4, the completion dialog flag, is not read back. Key 3 reopens the restart
			// dialog if it was showing.
			mode = (Integer) array.get(2);
			type = (Integer) array.get(5);
			mAdapter.notifyDataSetChanged();
			isDialogRestartVisible = (Boolean) array.get(3);
			if (isDialogRestartVisible) {
				restartOrDie();
			}
		}
	}

	/**
	 * Appends only the category title, not its count, and only for a positive quantity; getSubText
	 * drops the leading separator afterwards.
	 */
	public void addElementSubText(StringBuilder sb, int quantity,
			int textIdResource) {
		if (quantity > 0) {
			sb.append(" | ");
			sb.append(getResources().getString(textIdResource));
		}
	}

	/**
	 * Back, home and cancel all land here. An empty list closes the screen, and MODE_ELEMENT
	 * rebuilds the original container list with every status reset to 0. In MODE_RESTORE, a
	 * running service needs the user's confirmation before the screen closes.
	 */
	public void back() {
		if (mAdapter.isEmpty()) {
			this.finish();
		} else {
			if (mode == RestoreActivity.MODE_ELEMENT) {
				mAdapter.clear();
				for (RestoreContainer item : originalRestoreItems) {
					mAdapter.addRestoreItems(item);
					item.setStatus(0);
				}
				mAdapter.notifyDataSetChanged();
				mode = RestoreActivity.MODE_CONTAINER;
			} else if (mode == RestoreActivity.MODE_RESTORE) {
				if (isServiceRunning()) {
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_list_item_1,
							android.R.id.text1, getResources()
									.getStringArray(
											R.array.parameters_restore_dialog_choice_interruptcontinue));
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.parameters_separator_restore);
					// Index 0 interrupts the service and closes the screen, while index 1 lets the
					// restore go on. The dialog cannot be cancelled, so the user must pick one.
					builder.setSingleChoiceItems(arrayAdapter, -1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									if (which == 0) {
										dialog.dismiss();
										SolveliaRestoreIntentService.interrupt();
										RestoreActivity.this.finish();
									} else if (which == 1) {
										dialog.dismiss();
									}
								}
							});
					builder.setCancelable(false);
					Dialog d = builder.create();
					d.show();
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Shows a sticky toast at the bottom whose remove button dismisses it; the message follows the
	 * category saved in type.
	 */
	protected void displayCompletionNotification() {
		String message = null;
		switch (type) {
		case OP_QUERY_PHOTOS:
			message = getResources().getString(
					R.string.restore_complete_photos_message);
			break;
		case OP_QUERY_VIDEOS:
			message = getResources().getString(
					R.string.restore_complete_videos_message);
			break;
		case OP_QUERY_MUSICS:
			message = getResources().getString(
					R.string.restore_complete_music_message);
			break;
		}
		PersistentToast toast = PersistentToast.makeText(this, message,
				new PersistentToast.Style(Color.WHITE, R.color.neutral),
				R.layout.persistent_toast_sticky);
		toast.setLayoutGravity(Gravity.BOTTOM);
		View button = toast.getView().findViewById(R.id.remove_btn);
		button.setOnClickListener(new CancelPersistentToast(toast));
		toast.show();
	}

	/**
	 * Builds a row's second line. For a container with, say, 2 videos and 10 photos and nothing
	 * else, the videos and photos titles are joined by " | " once the first three characters are
	 * dropped. With no positive count it shows the empty-folder text. For a category row, status 3
	 * or 4 with a positive quantity shows progress or completion, status 5 the error text, and
	 * otherwise the count.
	 */
	public CharSequence getSubText(RestoreContainer container) {
		StringBuilder sb = new StringBuilder();
		String stringToReturn;
		if (container.getType() == 2131231006L) {
			addElementSubText(sb, container.getCalendars(),
					R.string.parameters_backup_calendars_title);
			addElementSubText(sb, container.getContacts(),
					R.string.parameters_backup_contacts_title);
			addElementSubText(sb, container.getVideos(),
					R.string.parameters_backup_videos_title);
			addElementSubText(sb, container.getMusics(),
					R.string.parameters_backup_musics_title);
			addElementSubText(sb, container.getPhotos(),
					R.string.parameters_backup_photos_title);
			if (sb.length() > 3) {
				stringToReturn = sb.substring(3);
			} else {
				stringToReturn = getResources().getString(
						R.string.fileexplorer_emptyfolder);
			}
		} else {
			if (container.getStatus() == 3
					&& container.getQuantity() > 0) {
				stringToReturn = getResources().getString(
						R.string.parameters_restore_progress,
						container.getProgress(), container.getQuantity());
			} else if (container.getStatus() == 4
					&& container.getQuantity() > 0) {
				stringToReturn = getResources().getString(
						R.string.parameters_restore_complete,
						container.getProgress());
			} else if (container.getStatus() == 5) {
				stringToReturn = getResources().getString(
						R.string.parameters_restore_error);
			} else if (container.getQuantity() > 0) {
				stringToReturn = getResources().getString(
						R.string.parameters_backup_element_details,
						container.getQuantity());
			} else {
				stringToReturn = getResources().getString(
						R.string.fileexplorer_emptyfolder);
			}
		}
		return stringToReturn;
	}

	/**
	 * Runs when the file or calendar screen returns. If the restore service is running, the screen
	 * enters restore mode. The last non-container row, searched from the end, then takes status 3
	 * and its progress from the stored "done/total" preference.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isServiceRunning()) {
			getSherlock().setProgressBarIndeterminateVisibility(true);
			mode = RestoreActivity.MODE_RESTORE;
			if (mAdapter != null && !mAdapter.isEmpty()
					&& mAdapter.getCount() > 0) {
				for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
					if (((RestoreContainer) mAdapter.getItem(i)).getType() != 2131231006L) {
						RestoreContainer o = (RestoreContainer) mAdapter
								.getItem(i);
						String progressString = sharedPreferences.getString(
								"solveliaRestoreProgress", "0/0");
						String[] progressSplit = progressString.split("\\/");
						o.setStatus(3);
						o.setProgress(Integer.parseInt(progressSplit[0]));
						o.setQuantity(Integer.parseInt(progressSplit[1]));
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNM = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		isDialogRestartVisible = false;
		// Order matters: the layout must exist before views are looked up, daoManager before
		// refreshPath passes it to the loading task, and mAdapter before initializeContent adds
		// rows to it.
		prepareLayout();
		initializeDao();
		initializeList();
		BusProvider.getInstance().register(this);
		initializeContent();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Any running restore is interrupted when this activity is destroyed, except by a configuration
	 * change, whose retained state goes on in restore mode. Unregisters from the bus that onCreate
	 * registered with.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isChangingConfigurations()) {
			SolveliaRestoreIntentService.interrupt();
		}
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored during a restore. In MODE_ELEMENT they start a category restore, and in
		// any other mode they open a container.
		if (mode != MODE_RESTORE) {
			if (mode == MODE_ELEMENT) {
				clickOnElement(position);
			} else {
				clickOnContainer(position);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		// The home button and the cancel item both behave like the back key.
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			result = true;
			break;
		case R.id.cancel:
			back();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Keeps the loaded containers, the displayed items, the mode, the dialog
	 * flags and the restore type across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object obj = null;
		// Nothing is retained until a load returned at least one container, so rotating the screen
		// during loading starts the load again in the new instance.
		if (originalRestoreItems != null && originalRestoreItems.size() > 0
				&& mAdapter != null) {
			SparseArray<Object> array = new SparseArray<Object>();
			array.put(0, originalRestoreItems);
			array.put(1, mAdapter.getAllItems());
			array.put(2, mode);
			array.put(3, isDialogRestartVisible);
			array.put(4, isDialogCompleteVisible);
			array.put(5, type);
			obj = array;
		}
		return obj;
	}

	@Subscribe
	public void receiveError(final OperationErrorMessage message) {
		// An error marks the last category row, searched from the end, with status 5 (red title,
		// error subtext) and opens the restart dialog. With no category row on screen, nothing
		// happens.
		RestoreActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null && !mAdapter.isEmpty()
						&& mAdapter.getCount() > 0) {
					for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
						if (((RestoreContainer) mAdapter.getItem(i)).getType() != 2131231006L) {
							((RestoreContainer) mAdapter.getItem(i))
									.setStatus(5);
							mAdapter.notifyDataSetChanged();
							restartOrDie();
							break;
						}
					}
				}
			}
		});
	}

	@Subscribe
	public void receiveProgress(final OperationProgressMessage event) {
		RestoreActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null && !mAdapter.isEmpty()
						&& mAdapter.getCount() > 0) {
					// Only the last non-container row receives the progress, and the loop stops
					// there.
					for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
						if (((RestoreContainer) mAdapter.getItem(i)).getType() != 2131231006L) {
							RestoreContainer o = (RestoreContainer) mAdapter
									.getItem(i);
							// The event that reaches a positive total shows the completion
							// notification.
							if (event.getProgress() == event.getTotal()
									&& event.getTotal() > 0) {
								RestoreActivity.this
										.displayCompletionNotification();
							}
							// Equal progress and total marks completion with status 4 and stops
							// the spinner. An event of 0 of 0 also ends here, without a
							// notification, while 12 of 40 keeps status 3.
							if (event.getProgress() == event.getTotal()) {
								RestoreActivity.this.getSherlock()
										.setProgressBarIndeterminateVisibility(
												false);
								o.setProgress(event.getProgress());
								o.setQuantity(event.getTotal());
								o.setStatus(4);
							} else {
								o.setProgress(event.getProgress());
								o.setQuantity(event.getTotal());
								o.setStatus(3);
							}
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Loads containers only while originalRestoreItems is null, so later calls do nothing. With no
	 * URI on daoConnection, no task starts and the loading view stays up.
	 */
	public void refreshPath(final View o) {
		if (originalRestoreItems == null) {
			findViewById(R.id.really_empty).setVisibility(View.GONE);
			findViewById(R.id.error_empty).setVisibility(View.GONE);
			findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
			getSherlock().setProgressBarIndeterminateVisibility(true);
			if (daoConnection.getUri() != null) {
				new DownloadRestoreContainersListTask(this.getApplicationContext(),
						this.daoManager, this.async).execute(daoConnection
								.getUri());
			}
		}
	}

	/**
	 * The Class RestoreAdapter.
	 */
	private class RestoreAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		/** The inflater. */
		private final LayoutInflater inflater;

		/** The m items. */
		private List<RestoreContainer> mItems;

		/** The holder. */
		private ViewHolder holder;

		/**
		 * Instantiates a new restore adapter.
		 * 
		 * @param context
		 *            the context
		 */
		public RestoreAdapter(final Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Adds the restore items.
		 * 
		 * @param restoreItem
		 *            the restore item
		 */
		public void addRestoreItems(final RestoreContainer restoreItem) {
			// The list is created lazily because clear() drops it to null.
			if (this.mItems == null) {
				this.mItems = new ArrayList<RestoreContainer>();
			}
			this.mItems.add(restoreItem);
		}

		/**
		 * Clear.
		 */
		public void clear() {
			if (this.mItems != null) {
				this.mItems.clear();
				// After clearing, mItems is null until the next add. getCount and isEmpty treat
				// null as empty, while the index-based methods must only be called for positions
				// below getCount.
				this.mItems = null;
			}
		}

		/**
		 * Gets the all items.
		 * 
		 * @return the all items
		 */
		public List<RestoreContainer> getAllItems() {
			// May return null right after clear(); onRetainNonConfigurationInstance stores
			// whatever this returns under key 1.
			return this.mItems;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return this.mItems == null ? 0 : this.mItems.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int)
		 */
		@Override
		public long getHeaderId(final int position) {
			// Each container row uses its own type as header id, and every category row shares
			// 2131231012L, so all categories sit under one common sticky header.
			return this.mItems.get(position).getType() == 2131231006L ? this.mItems
					.get(position).getType() : 2131231012L;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderView(int,
		 * android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getHeaderView(final int position, View convertView,
				final ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = this.inflater.inflate(R.layout.stickyheader,
						parent, false);
				holder.text = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			// A container header passes its type to setText(int), which TextView reads as a string
			// resource id; category rows use the shared element header text.
			if (this.mItems.get(position).getType() == 2131231006L) {
				holder.text.setText((int) this.mItems.get(position)
						.getType());
			} else {
				holder.text.setText(R.string.parameters_backup_element_header);
			}
			return convertView;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(final int location) {
			return this.mItems.get(location);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(final int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// The holder field is set again on every call, from the new view or from the recycled
			// view's tag, so it refers to the row being bound.
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.backup_element, null);
				TextView gridText = (TextView) convertView
						.findViewById(R.id.grid_item_text);
				TextView gridSubText = (TextView) convertView
						.findViewById(R.id.grid_item_subtext);

				this.holder = new ViewHolder();
				this.holder.setTv(gridText);
				this.holder.setSv(gridSubText);
				convertView.setTag(this.holder);
			} else {
				this.holder = (ViewHolder) convertView.getTag();
			}
			// Status picks the title colour: 1 is dark grey, 3 amber, 5 red, and any other value,
			// including 0 and 4, blue.
			if (this.mItems.get(position).getStatus() == 1) {
				this.holder.getTv().setTextColor(
						Color.argb(255, 50, 50, 50));
			} else if (this.mItems.get(position).getStatus() == 3) {
				this.holder.getTv().setTextColor(
						Color.argb(255, 200, 152, 0));
			} else if (this.mItems.get(position).getStatus() == 5) {
				this.holder.getTv().setTextColor(
						Color.argb(255, 200, 0, 0));
			} else {
				this.holder.getTv().setTextColor(
						Color.argb(255, 12, 104, 150));
			}
			this.holder.getTv().setText(this.mItems.get(position).getName());
			this.holder.getSv().setText(
					RestoreActivity.this.getSubText(this.mItems.get(position)));

			return (convertView);
		}

		/**
		 * Checks if is empty.
		 * 
		 * @return true, if is empty
		 */
		@Override
		public boolean isEmpty() {
			return this.mItems == null || this.mItems.isEmpty();
		}

		/**
		 * Removes the restore item.
		 * 
		 * @param location
		 *            the location
		 */
		public void removeRestoreItem(final int location) {
			// Shifts later rows down by one, which is why callers remove from the highest index
			// first.
			this.mItems.remove(location);
		}
	}

	/**
	 * The Class ViewHolder.
	 */
	private class ViewHolder {

		/** The sub text view. */
		private TextView sv;

		/** The text view. */
		private TextView tv;

		/**
		 * Gets the sub text view.
		 * 
		 * @return the sub text view
		 */
		public TextView getSv() {
			return this.sv;
		}

		/**
		 * Gets the text view.
		 * 
		 * @return the text view
		 */
		public TextView getTv() {
			return this.tv;
		}

		/**
		 * Sets the sub text view.
		 * 
		 * @param sv
		 *            the new sub text view
		 */
		public void setSv(final TextView sv) {
			this.sv = sv;
		}

		/**
		 * Sets the text view.
		 * 
		 * @param tv
		 *            the new text view
		 */
		public void setTv(final TextView tv) {
			this.tv = tv;
		}
	}

	/**
	 * The Class HeaderViewHolder.
	 */
	class HeaderViewHolder {

		/** The text. */
		protected TextView text;
	}
}
