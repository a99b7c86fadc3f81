/*
 * Sets up the file explorer screen by writing views, dialogs, listeners and retained state into
 * fields of the FileExplorerActivity it is given; every member here is static. onCreate drives it:
 * it sends the user back to login when there is no connection or email. Otherwise it fills a
 * path/root pair and a title, then builds the layout. It restores what a previous instance
 * retained, handles share intents, starts the operation service, and then loads or redraws the
 * file list and builds the drawer. The call order matters, because later steps read the
 * ActivityTask, adapter, dialog and current items that earlier steps create or restore.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.login.GreetingsDelegate;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.activities.parameters.ParametersPreferencesActivity;
import com.belnolix.android.cloudnasfrontend.dialogs.FileDownloadDialog;
import com.belnolix.android.cloudnasfrontend.dialogs.FileQuickAction;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationServiceBinder;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import greendroid.widget.ItemAdapter;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.itemview.CheckableThumbnailItemView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;


/**
 * Utility class for file explorer controller {@link FileExplorerActivity}.
 */
public class CreationDelegate {

	/**
	 * Static, so it is shared by every explorer instance in the process: it is set true once the
	 * upload popup is shown, and cleared by the popup's OK button or dismiss listener.
	 */
	private static boolean isUploadPopupDisplayed = false;

	/**
	 * The constructor does nothing; callers use the static methods with the activity as the first
	 * argument.
	 */
	protected CreationDelegate() {
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing StartActivity, and
	 * finish drops this explorer so Back does not return to a screen with no session.
	 */
	private static void backToLogin(final FileExplorerActivity fileExplorerActivity) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(fileExplorerActivity, StartActivity.class);
		fileExplorerActivity.startActivity(intent);
		fileExplorerActivity.finish();
	}

	/**
	 * Action order fixes the position passed to EventUIDelegate.onQuickActionClicked: here 0 is
	 * open, 1 publish, 2 delete and 3 rename; inserting or reordering entries shifts what each
	 * position does.
	 */
	private static void createDirGrid(final FileExplorerActivity fileExplorerActivity) {
		fileExplorerActivity.dirGrid = new QuickActionBar(fileExplorerActivity);
		fileExplorerActivity.dirGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_eye,
				R.string.fileexplorer_open));
		fileExplorerActivity.dirGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_share,
				R.string.fileexplorer_publish));
		fileExplorerActivity.dirGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_trashcan,
				R.string.fileexplorer_delete));
		fileExplorerActivity.dirGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.empty,
				R.string.fileexplorer_rename));
	}

	/**
	 * The file bar uses 0 download, 1 publish, 2 delete, 3 rename and 4 open, so position 0 means
	 * open in the directory bar but download here; the handler gets the widget to tell the two
	 * bars apart.
	 */
	private static void createFileGrid(final FileExplorerActivity fileExplorerActivity) {
		fileExplorerActivity.fileGrid = new QuickActionBar(fileExplorerActivity);
		fileExplorerActivity.fileGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_export,
				R.string.fileexplorer_download));
		fileExplorerActivity.fileGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_share,
				R.string.fileexplorer_publish));
		fileExplorerActivity.fileGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_trashcan,
				R.string.fileexplorer_delete));
		fileExplorerActivity.fileGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.empty,
				R.string.fileexplorer_rename));
		fileExplorerActivity.fileGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.gd_action_bar_eye,
				R.string.fileexplorer_open));
	}

	/**
	 * Holds help, parameters and disconnect at positions 0 to 2; prepareLayout attaches its click
	 * listener only to the file and directory bars, not to this grid.
	 */
	private static void createMenuGrid(final FileExplorerActivity fileExplorerActivity) {
		fileExplorerActivity.menuGrid = new QuickActionGrid(fileExplorerActivity);
		fileExplorerActivity.menuGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.empty,
				R.string.fileexplorer_help));
		fileExplorerActivity.menuGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.empty,
				R.string.fileexplorer_parameters));
		fileExplorerActivity.menuGrid.addQuickAction(new FileQuickAction(fileExplorerActivity, R.drawable.empty,
				R.string.parameters_disconnect_title));
	}

	/**
	 * The navigation drawer entry items.
	 */
	public static List<DrawerAdapter.DrawerItem> createNavigationDrawer(final FileExplorerActivity c) {
		List<DrawerAdapter.DrawerItem> items = new ArrayList<DrawerAdapter.DrawerItem>(5);
		// The first entry shows the account email with a subtitle built as usage, " / ", then
		// total space, both formatted by ParametersPreferencesActivity from the connection. The
		// other entries are fixed resource strings, and the adapter shows all of them in list
		// order.
		items.add(new DrawerAdapter.DrawerItem(c.daoConnection.getEmail(), ParametersPreferencesActivity.getNasUsage(
				c.daoConnection, c.getResources()) + " / "
				+ ParametersPreferencesActivity.getTotalSpace(c.daoConnection, c.getResources())));
		items.add(new DrawerAdapter.DrawerItem(c.getResources().getString(R.string.fileexplorer_publish), c.getResources()
				.getString(R.string.fileexplorer_publish_details)));
		items.add(new DrawerAdapter.DrawerItem(c.getResources().getString(R.string.parameters_separator_backup), c.getResources()
				.getString(R.string.parameters_separator_backup_subtitle)));
		items.add(new DrawerAdapter.DrawerItem(c.getResources().getString(R.string.fileexplorer_account), c.getResources().getString(
				R.string.fileexplorer_account_details)));
		return items;
	}

	private static void createProgressDialog(final FileExplorerActivity fileExplorerActivity) {
		// Runs when the user backs out of or taps outside the cancellable dialog.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Cleared even when no task is running, so a recreated activity does not reopen
				// the dialog in restoreFromObject.
				fileExplorerActivity.activityTask.isInProgress = false;
				if ((fileExplorerActivity.activityTask.currentTask != null)
						&& fileExplorerActivity.activityTask.currentTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					// cancel(true) may interrupt the worker, and a cancelled AsyncTask does not
					// deliver its result to onPostExecute.
					fileExplorerActivity.activityTask.currentTask.cancel(true);
					if ((fileExplorerActivity.activityTask.progressDialog != null)
							&& fileExplorerActivity.activityTask.progressDialog.isShowing()) {
						fileExplorerActivity.activityTask.progressDialog.dismiss();
					}
					// The list is redrawn from the cached items instead, because no new listing
					// will arrive from the cancelled task.
					ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
				}
			}
		};
		// The dialog is stored on the activity; restoreFromObject then copies it into the
		// ActivityTask so a retained task drives this instance's dialog.
		fileExplorerActivity.progressDialog = new ProgressDialog(fileExplorerActivity);
		fileExplorerActivity.progressDialog.setTitle(R.string.fileexplorer_progresstitle);
		fileExplorerActivity.progressDialog.setMessage(fileExplorerActivity.getResources().getString(
				R.string.fileexplorer_progressmessage));
		fileExplorerActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		fileExplorerActivity.progressDialog.setCancelable(true);
		fileExplorerActivity.progressDialog.setIndeterminate(false);
		fileExplorerActivity.progressDialog.setOnCancelListener(cancelListener);
	}

	/**
	 * Fills the two-element infos array that getFileList passes to DownloadFilesListTask: infos[0]
	 * is the path to list, and infos[1] is "false" for a path from the intent or "true" for the
	 * account root. It returns the initial action bar title.
	 */
	protected static String createTitle(final FileExplorerActivity fileExplorerActivity, final Bundle extras,
			final String[] infos) {
		String initialTitle;
		// A path from the "FileExplorer.PATH" extra is used exactly as given, with no slash
		// appended. refreshTitle compares it with the slashed base URI, so with base "/dav" an
		// extra of "/dav" counts as a subfolder while "/dav/" does not.
		if ((extras != null) && (extras.getString("FileExplorer.PATH") != null)) {
			fileExplorerActivity.currentPath = extras.getString("FileExplorer.PATH");
			infos[0] = fileExplorerActivity.currentPath;
			infos[1] = "false";
			initialTitle = refreshTitle(fileExplorerActivity);
		} else {
			String defaultPath = fileExplorerActivity.daoConnection.getDefaultUri();
			// A trailing slash is added so the root path matches refreshTitle's slashed base:
			// "/dav" becomes "/dav/".
			if (!defaultPath.endsWith("/")) {
				defaultPath = defaultPath + "/";
			}
			fileExplorerActivity.currentPath = defaultPath;
			infos[0] = defaultPath;
			infos[1] = "true";
			fileExplorerActivity.isSubFolder = false;
			initialTitle = fileExplorerActivity.daoConnection.getEmail();
		}
		return initialTitle;
	}

	/**
	 * The static flag keeps repeated shares from stacking popups. It is cleared when the popup is
	 * dismissed, and ignored when the activity is recreated after a configuration change.
	 */
	private static void displayUploadPopup(final FileExplorerActivity fileExplorerActivity) {
		// A retained non-configuration instance means this is a recreated activity, so the popup
		// is shown again even if the static flag is still true from the previous window.
		if (!isUploadPopupDisplayed || (fileExplorerActivity.getLastNonConfigurationInstance() != null)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fileExplorerActivity)
					.setTitle(R.string.multipleupload_title).setMessage(
							fileExplorerActivity.getResources().getString(R.string.multipleupload_message));

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					isUploadPopupDisplayed = false;
				}

			});

			AlertDialog uploadDialog = builder.create();
			uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					isUploadPopupDisplayed = false;
				}
			});
			uploadDialog.show();
			// The flag is set after show, so a second share arriving while this popup is up sees
			// true and skips.
			isUploadPopupDisplayed = true;
		}
	}

	private static void getFileList(final FileExplorerActivity fileExplorerActivity, final String[] infos) {
		FileItem.switchIcons(DisplayResources.thumbSelection);
		// Nothing is listed or redrawn while an upload is in progress.
		if (!fileExplorerActivity.activityTask.isInUpload) {
			// currentItems may already hold the previous instance's list, copied by
			// restoreFromObject; that is why onCreate calls restoreFromObject first, so a
			// recreated screen redraws without a new download.
			if (fileExplorerActivity.currentItems.getFileItem().size() == 0) {
				// The ping runs on its own thread, and the listing is an AsyncTask, so neither
				// blocks the UI thread here.
				ping(fileExplorerActivity);
				(new DownloadFilesListTask(fileExplorerActivity.getApplicationContext(),
						fileExplorerActivity.daoManager, fileExplorerActivity.async)).execute(infos);
			} else {
				ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
			}
		}
	}

	private static void initDrawer(final FileExplorerActivity fileExplorerActivity) {
		// Both titles start as the current activity title; the drawer toggle switches the action
		// bar between them on close and open.
		fileExplorerActivity.mTitle = fileExplorerActivity.mDrawerTitle = fileExplorerActivity.getTitle();
		fileExplorerActivity.mPlanetTitles = fileExplorerActivity.getResources().getStringArray(
				R.array.error_report_categories);
		fileExplorerActivity.mDrawerLayout = (DrawerLayout) fileExplorerActivity.findViewById(R.id.drawer_layout);
		fileExplorerActivity.mDrawerList = (ListView) fileExplorerActivity.findViewById(R.id.left_drawer);

		// The drawer is only wired when the layout contains left_drawer; without it neither the
		// adapter nor mDrawerToggle is assigned here.
		if (fileExplorerActivity.mDrawerList != null) {
			DrawerAdapter adapter = new DrawerAdapter(fileExplorerActivity, createNavigationDrawer(fileExplorerActivity));
			fileExplorerActivity.mDrawerList.setAdapter(adapter);

			fileExplorerActivity.mDrawerList
					.setOnItemClickListener(fileExplorerActivity.new DrawerItemClickListener());

			fileExplorerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			fileExplorerActivity.getSupportActionBar().setHomeButtonEnabled(true);
			// Per ActionBarDrawerToggle, the two string resources are the accessibility
			// descriptions for the open and closed states, and the drawable is the drawer
			// indicator icon.
			fileExplorerActivity.mDrawerToggle = new ActionBarDrawerToggle(fileExplorerActivity,
					fileExplorerActivity.mDrawerLayout, R.drawable.ic_navigation_drawer,
					R.string.parameters_separator_backup_subtitle, R.string.parameters_backup_start) {
				/** Called when a drawer has settled in a completely closed state. */
				@Override
				public void onDrawerClosed(final View view) {
					fileExplorerActivity.getSupportActionBar().setTitle(fileExplorerActivity.mTitle);
					fileExplorerActivity.supportInvalidateOptionsMenu(); // creates
																			// call
																			// to
																			// onPrepareOptionsMenu()
				}

				/** Called when a drawer has settled in a completely open state. */
				@Override
				public void onDrawerOpened(final View drawerView) {
					fileExplorerActivity.getSupportActionBar().setTitle(fileExplorerActivity.mDrawerTitle);
					fileExplorerActivity.supportInvalidateOptionsMenu(); // creates
																			// call
																			// to
																			// onPrepareOptionsMenu()
				}
			};
			// Registering the toggle as the drawer listener is what makes onDrawerOpened and
			// onDrawerClosed run.
			fileExplorerActivity.mDrawerLayout.setDrawerListener(fileExplorerActivity.mDrawerToggle);
		}
	}

	private static void initService(final FileExplorerActivity fileExplorerActivity) {
		// The service is both started and bound: starting lets it keep running apart from this
		// binding, and binding gives direct access to its instance.
		Intent intent = new Intent(fileExplorerActivity, SolveliaOperationService.class);
		fileExplorerActivity.startService(intent);

		fileExplorerActivity.connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder binder) {
				// This callback arrives asynchronously after bindService returns, so the
				// activity's service field is not assigned during onCreate itself.
				fileExplorerActivity.service = ((SolveliaOperationServiceBinder) binder).getService();
				fileExplorerActivity.service.setNotifiying(false);
				// Each new binding hands the service the current access token as its session id,
				// with notifications switched off.
				fileExplorerActivity.service.setSessionId(fileExplorerActivity.daoConnection.getAccessToken());
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {

			}
		};

		// BIND_AUTO_CREATE creates the service if it is not already running.
		fileExplorerActivity.bindService(intent, fileExplorerActivity.connection, Context.BIND_AUTO_CREATE);
	}

	protected static void onCreate(final FileExplorerActivity fileExplorerActivity, final Bundle savedInstanceState)
			throws DaoContextException {
		fileExplorerActivity.daoContext.setContext(3);
		fileExplorerActivity.daoManager = fileExplorerActivity.daoFactory.getInstance(fileExplorerActivity
				.getApplication());
		// Without a connection or an email, nothing else is set up: no layout, service or listing.
		if ((fileExplorerActivity.daoConnection == null) || (fileExplorerActivity.daoConnection.getEmail() == null)) {
			backToLogin(fileExplorerActivity);
		} else {
			Bundle extras = fileExplorerActivity.getIntent().getExtras();
			String[] infos = new String[2];

			// createTitle must run first because it fills infos, used by getFileList.
			// prepareLayout creates the ActivityTask, adapter and progress dialog that
			// restoreFromObject copies. restoreFromObject must precede getFileList so restored
			// items skip the download.
			String initialTitle = createTitle(fileExplorerActivity, extras, infos);
			prepareLayout(fileExplorerActivity, initialTitle);
			restoreFromObject(fileExplorerActivity);
			uploadMode(fileExplorerActivity, extras);
			initService(fileExplorerActivity);
			getFileList(fileExplorerActivity, infos);
			initDrawer(fileExplorerActivity);
			// Check Greetings
			GreetingsDelegate.checkGreetings(fileExplorerActivity, fileExplorerActivity.applicationCommon,
					fileExplorerActivity.prefs);
		}
	}

	private static void ping(final FileExplorerActivity fileExplorerActivity) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The shared event object is tagged "LOGIN" before being passed to
				// applicationCommon.ping.
				fileExplorerActivity.event.setType("LOGIN");
				fileExplorerActivity.applicationCommon.ping(fileExplorerActivity.event);
			}
		});
		thread.start();
	}

	protected static void prepareContent(final FileExplorerActivity fileExplorerActivity) {
		// Android requires requestWindowFeature to be called before setContentView, or it throws.
		fileExplorerActivity.requestWindowFeature(5L);
		fileExplorerActivity.setContentView(R.layout.fileexplorer_list);
		fileExplorerActivity.getSupportActionBar().setBackgroundDrawable(
				ResourcesCompat.getDrawable(fileExplorerActivity.getResources(), R.drawable.gradient_top, null));
		fileExplorerActivity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		fileExplorerActivity.getSupportActionBar().setDisplayOptions(30);
		fileExplorerActivity.getSupportActionBar().setCustomView(R.layout.custom_ab);
	}

	protected static void prepareLayout(final FileExplorerActivity fileExplorerActivity, final String initialTitle) {
		// A non-null value is the ActivityTask retained by the previous instance across a
		// configuration change, carrying its running task, progress flags, item lists and
		// copy/move selections. A fresh start gets a new one with empty copied and moved lists.
		fileExplorerActivity.activityTask = (FileExplorerActivity.ActivityTask) fileExplorerActivity
				.getLastNonConfigurationInstance();
		if (fileExplorerActivity.activityTask == null) {
			fileExplorerActivity.activityTask = fileExplorerActivity.new ActivityTask();
			fileExplorerActivity.activityTask.copiedItems = new FileListItem();
			fileExplorerActivity.activityTask.movedItems = new FileListItem();
		}
		// One listener serves both quick action bars; it forwards the widget so EventUIDelegate
		// can tell which bar the position belongs to.
		QuickActionWidget.OnQuickActionClickListener listener = new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(final QuickActionWidget widget, final int position) {
				EventUIDelegate.onQuickActionClicked(fileExplorerActivity, widget, position);
			}
		};

		ActivityUtils.setTitle(fileExplorerActivity, initialTitle);
		ActivityUtils.setSubtitle(fileExplorerActivity, fileExplorerActivity.getResources().getString(
				R.string.fileexplorer_root));

		createDirGrid(fileExplorerActivity);
		createFileGrid(fileExplorerActivity);
		createMenuGrid(fileExplorerActivity);
		fileExplorerActivity.fileGrid.setOnQuickActionClickListener(listener);
		fileExplorerActivity.dirGrid.setOnQuickActionClickListener(listener);
		// Progress display is switched on until the list arrives; uploadMode switches it off again
		// for share intents.
		fileExplorerActivity.displayInProgress(true);

		fileExplorerActivity.adapter = new ItemAdapter(fileExplorerActivity);
		fileExplorerActivity.setListAdapter(fileExplorerActivity.adapter);

		fileExplorerActivity.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				EventUIDelegate.onListItemLongClick(fileExplorerActivity, fileExplorerActivity.getListView(), view,
						position, id);
				// Returning true consumes the long click, so the list does not also deliver a
				// normal item click.
				return true;
			}
		});
		// The activity is the scanner's client, receiving its connection and scan callbacks.
		fileExplorerActivity.mMs = new MediaScannerConnection(fileExplorerActivity, fileExplorerActivity);

		// The dialog must exist before restoreFromObject hands it to the ActivityTask and may show
		// it.
		createProgressDialog(fileExplorerActivity);

		fileExplorerActivity.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				// ScrollState is flagged while the list moves; when it settles, visible thumbnails
				// that never finished loading are reloaded.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					ScrollState.changeScrollState(false);
					updateStoppedViews(fileExplorerActivity);
				} else {
					ScrollState.changeScrollState(true);
				}
			}

		});

		View listView = fileExplorerActivity.findViewById(android.R.id.list);
		fileExplorerActivity.mPullToRefreshAttacher = PullToRefreshAttacher.get(fileExplorerActivity);
		// The activity is registered as the refresh listener for pulls on the list view.
		fileExplorerActivity.mPullToRefreshAttacher.addRefreshableView(listView, fileExplorerActivity);
	}

	/**
	 * It returns the last path element as the title, or the email when the path equals the base
	 * URI with a trailing slash, and sets isSubFolder to match. For example, with base "/dav" and
	 * path "/dav/", isSubFolder is false and the title is the email.
	 */
	private static String refreshTitle(final FileExplorerActivity fileExplorerActivity) {
		String dir = StringUtils.splitToLastElement(fileExplorerActivity.currentPath);
		String baseUri = fileExplorerActivity.daoConnection.getDefaultUri();
		if (!baseUri.endsWith("/")) {
			baseUri = baseUri + "/";
		}

		if (baseUri.equals(fileExplorerActivity.currentPath)) {
			fileExplorerActivity.isSubFolder = false;
			dir = fileExplorerActivity.daoConnection.getEmail();
		} else {
			fileExplorerActivity.isSubFolder = true;
		}
		return dir;
	}

	protected static void restoreControls(final FileExplorerActivity fileExplorerActivity) {
		// Clears any multiple selection by delegating to SelectionDelegate.
		SelectionDelegate.deselectMultiple(fileExplorerActivity);
	}

	protected static void restoreFromObject(final FileExplorerActivity fileExplorerActivity) {
		// The retained task gets this instance's dialog and adapter, so its later updates reach
		// live views instead of the destroyed activity's.
		fileExplorerActivity.activityTask.progressDialog = fileExplorerActivity.progressDialog;
		fileExplorerActivity.activityTask.adapter = fileExplorerActivity.adapter;
		// The activity's current items and pending items are replaced only when the retained task
		// holds non-null lists, so a fresh start keeps the activity's own values.
		if (fileExplorerActivity.activityTask.webdavitems != null) {
			fileExplorerActivity.currentItems = fileExplorerActivity.activityTask.webdavitems;
		}
		if (fileExplorerActivity.activityTask.pendingitems != null) {
			fileExplorerActivity.pendingItems = fileExplorerActivity.activityTask.pendingitems;
		}
		// The saved path is restored only together with a non-empty item list; otherwise the path
		// chosen by createTitle stays.
		if ((fileExplorerActivity.activityTask.webdavitems != null)
				&& (fileExplorerActivity.activityTask.webdavitems.getFileItem() != null)
				&& !fileExplorerActivity.activityTask.webdavitems.getFileItem().isEmpty()
				&& (fileExplorerActivity.activityTask.currentPath != null)) {
			fileExplorerActivity.currentPath = fileExplorerActivity.activityTask.currentPath;
			// The returned name is discarded; the call is kept for setting isSubFolder, while
			// changeTitle sets the visible title.
			refreshTitle(fileExplorerActivity);

			OpNavigateDelegate.changeTitle(fileExplorerActivity, fileExplorerActivity.currentPath);
		}
		if (fileExplorerActivity.activityTask.isInProgress) {
			// A running operation reopens the dialog from zero progress.
			fileExplorerActivity.activityTask.progressDialog.setProgress(0);
			fileExplorerActivity.activityTask.progressDialog.show();
		}
		// The operation dialog belonged to the destroyed activity's window and cannot be shown again.
		fileExplorerActivity.activityTask.isInDialog = false;
		if (fileExplorerActivity.activityTask.isInDownloadDialog) {
			// A download dialog open before recreation is rebuilt in the new window and stored
			// back in the task.
			FileDownloadDialog downloadDialog = new FileDownloadDialog(fileExplorerActivity);
			downloadDialog.show();
			fileExplorerActivity.activityTask.downloadDialog = downloadDialog;
		}

	}

	protected static void updateStoppedViews(final FileExplorerActivity fileExplorerActivity) {
		// Only the list's attached child views are scanned, so only visible rows get a thumbnail
		// reload; an empty adapter skips the loop.
		if (fileExplorerActivity.adapter.getCount() > 0) {
			int size = fileExplorerActivity.getListView().getChildCount();
			for (int i = 0; i < size; i++) {
				if (fileExplorerActivity.getListView().getChildAt(i) instanceof CheckableThumbnailItemView) {
					CheckableThumbnailItemView view = ((CheckableThumbnailItemView) fileExplorerActivity.getListView()
							.getChildAt(i));
					if (!view.getThumbnailView().isLoaded()) {
						view.getThumbnailView().reload(true);
					}
				}
			}
		}
	}

	/**
	 * Share intents carrying EXTRA_STREAM with ACTION_SEND or ACTION_SEND_MULTIPLE set isSharing,
	 * turn off the progress display and show the upload popup. Any other intent leaves these
	 * untouched.
	 */
	protected static void uploadMode(final FileExplorerActivity fileExplorerActivity, final Bundle extras) {
		if (extras != null) {
			String action = fileExplorerActivity.getIntent().getAction();
			if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM) && Intent.ACTION_SEND.equals(action)) {
				fileExplorerActivity.isSharing = true;
				fileExplorerActivity.displayInProgress(false);
				displayUploadPopup(fileExplorerActivity);
			} else if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM)
					&& Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				fileExplorerActivity.isSharing = true;
				fileExplorerActivity.displayInProgress(false);
				displayUploadPopup(fileExplorerActivity);
			}
		}
	}
}
