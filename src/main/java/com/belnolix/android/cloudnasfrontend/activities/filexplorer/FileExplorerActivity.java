/*
 * Runs the screen that browses a remote file store as a list. It wires up menus, a navigation
 * drawer, pull-to-refresh, quick-action popups and event-bus handlers, and hands nearly every
 * action to static delegate classes, passing itself in. The delegates and this class share state
 * through the protected fields: the item lists, the selected index `currentElement`, the mode
 * flags, and `activityTask`. Bus messages are moved onto the UI thread before they reach the
 * delegates. Background listing and upload callbacks go through `ASyncTaskDelegate`.
 * `activityTask` is handed to the next instance on a configuration change through
 * `onRetainNonConfigurationInstance`.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.HelpActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediaexplorer.MediaExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MediaPlayerActivity;
import com.belnolix.android.cloudnasfrontend.activities.parameters.ParametersPreferencesActivity;
import com.belnolix.android.cloudnasfrontend.activities.publications.PublicationsActivity;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskFileUpload;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileCancelMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileChangePathMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileProgressMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.FileSortDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Event;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaUIAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

import greendroid.widget.ItemAdapter;
import greendroid.widget.QuickActionWidget;

import java.util.List;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as a media-scanner client so that `currentFile` is scanned once the scanner connects. Acts
 * as a pull-to-refresh listener so that a swipe reloads the current path.
 */
public class FileExplorerActivity extends RoboSherlockListActivity
        implements MediaScannerConnection.MediaScannerConnectionClient, PullToRefreshAttacher.OnRefreshListener {

    protected CharSequence mTitle;
    protected CharSequence mDrawerTitle;
    protected String[] mPlanetTitles;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Used for one file at a time: `onMediaScannerConnected` scans `currentFile` and
     * `onScanCompleted` disconnects.
     */
    protected MediaScannerConnection mMs;
    @Inject
    protected CloudnasProxy cloudnasProxy;
    @Inject
    protected ApplicationsCommonProxy applicationCommon;
    @Inject
    protected Event event;
    @Inject
    protected SharedPreferences prefs;
    @Inject
    protected DaoContext daoContext;
    /**
     * Not injected, unlike the DAO fields around it, so it stays null until something assigns it.
     */
    protected DaoManager daoManager;
    @Inject
    protected DaoFactory daoFactory;
    @Inject
    protected DaoConnection daoConnection;

    protected QuickActionWidget menuGrid;

    /**
     * `itemMenuClick` shows this popup for files and for container entries.
     */
    protected QuickActionWidget fileGrid;

    /**
     * `itemMenuClick` shows this popup only for directories that are not containers.
     */
    protected QuickActionWidget dirGrid;

    protected ItemAdapter adapter;

    protected ServiceConnection connection;

    protected SolveliaOperationService service;

    protected ProgressDialog progressDialog;

    protected MenuItem addItem;
    protected MenuItem refreshItem;
    protected MenuItem filesItem;
    protected MenuItem validateItem;

    protected PullToRefreshAttacher mPullToRefreshAttacher;

    protected ScrollState scrollState;

    /**
     * Index and top offset of the list view, kept with a reposition flag. The sort dialog's
     * validate callback clears the flag just before it refreshes.
     */
    protected int currentListViewIndex;
    protected int currentListViewTop;
    protected boolean currentListViewReposition;

    // State retained across configuration changes
    protected class ActivityTask {
        // State data for the current task
        protected SolveliaUIAsyncTask<?, ?, ?> currentTask;
        /**
         * Set in `onRetainNonConfigurationInstance` only when the current listing is non-empty.
         */
        protected String currentPath;
        /**
         * This field and `pendingitems` receive the activity's `currentItems` and `pendingItems`
         * when the task is retained.
         */
        protected FileListItem webdavitems;
        protected FileListItem pendingitems;
        protected ItemAdapter adapter;
        protected boolean isInProgress = false;
        protected boolean isInUpload = false;
        protected boolean isCanceled = false;
        protected boolean isInDialog = false;
        protected boolean isInStartPublishDialog = false;
        protected boolean isInProgressPublishDialog = false;
        protected boolean isInDisplayPublishDialog = false;
        protected boolean isInActivatePublishDialog = false;
        protected Dialog operationDialog;
        protected Dialog downloadDialog;
        protected ProgressDialog progressDialog;
        protected FileListItem copiedItems;
        protected FileListItem movedItems;
        protected int currentStartPublishItem;
        /**
         * Set and cleared by `displayInProgress`. The menu callbacks read it to hide refresh,
         * create and select while work is running.
         */
        protected boolean isWaiting = false;
        protected int nbElementSelected = 0;
        /**
         * When true, `onRetainNonConfigurationInstance` dismisses `downloadDialog`, so that dialog
         * must be non-null whenever this flag is set.
         */
        protected boolean isInDownloadDialog = false;
    }

    protected ActivityTask activityTask;

    /**
     * `itemMenuClick` indexes this by `currentElement` to pick a popup, so it must line up with
     * the adapter positions.
     */
    protected FileListItem currentItems = new FileListItem();
    /**
     * Its items are counted by `EventOperationDelegate.getNumberOfOpInProgress` to set the number
     * shown next to the menu.
     */
    protected FileListItem pendingItems = new FileListItem();
    /**
     * Decides what the home button does: go up one level when true, open or close the drawer when
     * false.
     */
    protected boolean isSubFolder = false;
    protected boolean isFileOpening = false;
    protected boolean isUploading = false;
    /**
     * In sharing mode the menu shows only refresh and validate. Validate routes to `uploadFile`,
     * and create and select are hidden.
     */
    protected boolean isSharing = false;
    protected boolean isContainerLevel = false;
    protected String currentPath = null;
    /**
     * Filled from the tag of the clicked row view, which must be an `Integer` or the cast throws.
     */
    protected int currentElement = 0;

    /**
     * Key under which a path is passed between components.
     */
    public static final String PATH = "FileExplorer.PATH";

    /**
     * Same value as the literal 12 that `parameters()` uses as its request code.
     */
    public static final int REQUESTCODE_PARAMETER = 12;
    public static final String REQUESTCODE_PARAMETER_FINISH = "requestCodeParameterFinish";
    public static final int REQUESTCODE_MULTIPLE = 16;
    public static final int REQUESTCODE_TAKE_PHOTO = 18;
    public static final int REQUESTCODE_TAKE_VIDEO = 20;
    public static final int REQUESTCODE_REFRESH = 22;
    public static final int REQUESTCODE_MEDIAPLAYER = 28;

    public static final String TEMPFILE = "file.tmp";

    protected boolean hasUpdatePopupBeenShown = false;

    public static final String PHOTO_FILE = ".jpg";
    public static final String VIDEO_FILE = ".3gp";

    /**
     * Path handed to the media scanner in `onMediaScannerConnected`.
     */
    protected String currentFile = null;
    protected int currentMime = 0;


    /**
     * Content shared from another app arrives as `ACTION_SEND` or `ACTION_SEND_MULTIPLE` carrying
     * `EXTRA_STREAM`. In that case the method shows the over-quota dialog instead of creating a
     * file, then returns. Any other intent goes straight to `OpCreateDelegate.createFile`.
     */
    public void createFile(View v) {
        // detect shared content
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String action = getIntent().getAction();
            if ((bundle != null) && (bundle.containsKey(Intent.EXTRA_STREAM))) {
                if (Intent.ACTION_SEND.equals(action)) {
                    // Handles a single Message with an attachment
                    bundle.clear();
                    // The action is switched to `ACTION_VIEW` so the shared-content branch does
                    // not fire again. For example, a first call under `ACTION_SEND` shows the
                    // dialog, and a second call matches neither branch and reaches `createFile`.
                    getIntent().setAction(Intent.ACTION_VIEW);
                    CreationDelegate.restoreControls(this);
                    OpCreateDelegate.displayOverQuotaDialog(this, daoConnection, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    return;
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // Handles a single message with multiple attachment
                    bundle.clear();
                    getIntent().setAction(Intent.ACTION_VIEW);
                    CreationDelegate.restoreControls(this);
                    OpCreateDelegate.displayOverQuotaDialog(this, daoConnection, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    return;
                }
            }
        }

        OpCreateDelegate.createFile(this);
    }

    public void uploadFile(View v) {
        OpUploadDelegate.uploadFile(this);
    }

    public void refreshPath(View v) {
        ListViewDelegate.refreshPath(this, true);
    }

    public void backPath(View v) {
        ListViewDelegate.backPath(this, true);
    }

    public void filesOperation(View v) {
        OperationDelegate.filesOperations(this);
    }

    /**
     * Forces the list to redraw three ways: `invalidate`, `invalidateViews` and `postInvalidate`.
     * Only after that does it record the tapped row's index and let `SelectionDelegate` toggle its
     * selection.
     */
    public void itemCheckClick(View v) {
        getListView().invalidate();
        getListView().invalidateViews();
        getListView().postInvalidate();
        currentElement = (Integer) v.getTag();
        SelectionDelegate.selectElement(this);
    }

    /**
     * Shows a popup for the tapped row. Nothing is shown when there is no task or adapter, when
     * the adapter count is below the index, or when the item's status is 2.
     */
    public void itemMenuClick(View v) {
        // Feed element information
        currentElement = (Integer) v.getTag();

        // check if disable before Menu display
        boolean displayed = true;
        if (activityTask == null || activityTask.adapter == null
                || activityTask.adapter.getCount() < currentElement) {
            displayed = false;
        } else if (currentItems.getFileItem().get(currentElement)
                .getStatus() == 2) {
            displayed = false;
        }

        if (displayed) {
            // Only directories that are not containers get the directory popup. Containers and
            // plain files both get the file popup.
            if (currentItems.getFileItem().get(currentElement).isDir()
                    && !currentItems.getFileItem().get(currentElement).isContainer()) {// Directory
                dirGrid.show(v);
            } else {// File
                fileGrid.show(v);
            }
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Each connection serves a single scan, so it is closed as soon as the scan finishes.
        mMs.disconnect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Passing a null MIME type lets the scanner infer the type from the file extension.
        mMs.scanFile(currentFile, null);
    }

    /**
     * Callbacks for listing, activation, publishing and download work. Each one forwards to
     * `ASyncTaskDelegate` with this activity, so result handling lives there.
     */
    protected ASyncTaskExplorer<FileItem> async = new ASyncTaskExplorer<FileItem>() {
        @Override
        public void setProgress(Integer nb, Integer max) {
            // Listing reports a single progress stream, so the position is always 0. Upload
            // progress instead passes its own position.
            ASyncTaskDelegate.setProgressPercent(FileExplorerActivity.this, 0, nb,
                    max);
        }

        @Override
        public void postExecuteFileList(List<FileItem> list) {
            ASyncTaskDelegate.postExecuteFileList(FileExplorerActivity.this, list);
        }

        @Override
        public void postExecuteActivate() {
            ASyncTaskDelegate.postExecuteActivate(FileExplorerActivity.this);
        }

        @Override
        public void postExecutePublish(LocalPublicationUrl result) {
            ASyncTaskDelegate.postExecutePublish(FileExplorerActivity.this, result);
        }

        @Override
        public void postExecuteDownload(String path) {
            ASyncTaskDelegate.postExecuteDownload(FileExplorerActivity.this, path);
        }

        @Override
        public boolean isCancelled() {
            // Cancellation is decided by the delegate from the activity's state, not by the task
            // itself.
            return ASyncTaskDelegate.isCancelled(FileExplorerActivity.this);
        }

        @Override
        public void postError(Exception exception) {
            ASyncTaskDelegate.postError(FileExplorerActivity.this, exception);
        }
    };

    /**
     * Upload callbacks. The index of a completed upload and the position of a failed one are
     * dropped when forwarding, so the delegate sees only the result or the exception.
     */
    protected ASyncTaskFileUpload asyncUpload = new ASyncTaskFileUpload() {
        @Override
        public void setProgress(int position, long nb, long max) {
            ASyncTaskDelegate.setProgressPercent(FileExplorerActivity.this, position, nb, max);
        }

        @Override
        public void postExecuteUpload(int i, FileItem result) {
            ASyncTaskDelegate.postExecuteUpload(FileExplorerActivity.this, result);
        }

        @Override
        public void postError(int position, Exception exception) {
            ASyncTaskDelegate.postError(FileExplorerActivity.this, exception);
        }
    };


    //bus
    @Subscribe
    public void receiveProgress(final FileProgressMessage event) {
        // Add event in OP
        this.runOnUiThread(new Runnable() {
            // Otto calls subscribers on the thread that posted the message. Progress is therefore
            // re-posted to the UI thread before `EventOperationDelegate` handles it.
            public void run() {
                EventOperationDelegate.receiveProgress(FileExplorerActivity.this, event);
            }
        });
    }

    /**
     * Operation messages are moved to the UI thread in the same way as progress messages.
     */
    @Subscribe
    public void receiveOperation(final FileTaskMessage event) {
        // Add event in OP
        this.runOnUiThread(new Runnable() {
            public void run() {
                EventOperationDelegate.receiveOperation(FileExplorerActivity.this, event);
            }
        });
    }

    /**
     * A path-change message navigates to its full path through `OpNavigateDelegate`, on the UI
     * thread.
     */
    @Subscribe
    public void receiveChangePath(final FileChangePathMessage event) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                OpNavigateDelegate.changePath(FileExplorerActivity.this, event.getFullPath());
            }
        });
    }

    /**
     * Completion is handled on the UI thread.
     */
    @Subscribe
    public void receiveComplete(final FileCompleteMessage event) {
        // Add event in OP
        this.runOnUiThread(new Runnable() {
            public void run() {
                EventOperationDelegate.receiveComplete(FileExplorerActivity.this, event);
            }
        });
    }

    /**
     * Errors are handled on the UI thread.
     */
    @Subscribe
    public void receiveError(final FileErrorMessage event) {
        // Add event in OP
        this.runOnUiThread(new Runnable() {
            public void run() {
                EventOperationDelegate.receiveError(FileExplorerActivity.this, event);
            }
        });
    }

    /**
     * Unlike the other bus handlers, cancellation is handled directly on whatever thread posted
     * it, with no `runOnUiThread`.
     */
    @Subscribe
    public void receiveCanceled(final FileCancelMessage event) {
        // Add event in OP
        EventOperationDelegate.receiveCanceled(FileExplorerActivity.this, event);
    }


    /**
     * Maps drawer rows to screens: 1 opens publications, 2 opens parameters, 3 starts the upgrade.
     * Row 0 and any other position only close the drawer.
     */
    protected class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            Log.d("solveLia", "DrawerItemClickListener select " + position + " / " + id);
            // The drawer is closed and the toggle icon re-synced before the chosen screen is
            // launched.
            FileExplorerActivity.this.mDrawerLayout.closeDrawer(FileExplorerActivity.this.mDrawerList);
            FileExplorerActivity.this.mDrawerToggle.syncState();
            switch (position) {
                case 1: {
                    publications();
                    break;
                }
                case 2: {
                    parameters();
                    break;
                }
                case 3: {
                    upgrade();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }


    //lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            // Registering first means bus messages can reach this instance while the creation
            // delegates run. `onDestroy` balances this with `unregister`.
            BusProvider.getInstance().register(this);

            CreationDelegate.prepareContent(this);

            CreationDelegate.onCreate(this, savedInstanceState);
        } catch (DaoContextException e) {
            ErrorReporter.getInstance().reportException(e);
            Log.e("solveLia", "Error Initializing the daoManager", e);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregister event bus
        BusProvider.getInstance().unregister(this);

        // Unbind service
        if (connection != null) {
            // The service is unbound only if a connection was stored. Unbinding a connection that
            // was never bound throws.
            unbindService(connection);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    /**
     * Inflates the menu and keeps references to four items. Their visibility is set only when the
     * refresh item exists and a task is present. Waiting hides refresh, create and select;
     * otherwise the sharing flag picks between validate and create/select.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.fileexplorer_menu, menu);

        refreshItem = menu.findItem(R.id.refresh_sure);
        addItem = menu.findItem(R.id.create);
        filesItem = menu.findItem(R.id.select);
        validateItem = menu.findItem(R.id.validate);

        if (refreshItem != null && activityTask != null) {
            if (activityTask.isWaiting) {
                refreshItem.setVisible(false);
                addItem.setVisible(false);
                filesItem.setVisible(false);
            } else {
                refreshItem.setVisible(true);
                if (isSharing) {
                    validateItem.setVisible(true);
                    addItem.setVisible(false);
                    filesItem.setVisible(false);
                } else {
                    validateItem.setVisible(false);
                    addItem.setVisible(true);
                    filesItem.setVisible(true);
                }
            }
        }

        // Shows the number of pending operations still in progress.
        ActivityUtils.setNumbers(this,
                EventOperationDelegate.getNumberOfOpInProgress(pendingItems.getFileItem()));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs before each menu display and re-reads the four items, because menu item objects can
     * change between inflations. It applies the same rules as `displayInProgress`, and while
     * waiting it also hides validate.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh_sure);
        addItem = menu.findItem(R.id.create);
        filesItem = menu.findItem(R.id.select);
        validateItem = menu.findItem(R.id.validate);

        if (activityTask != null && activityTask.isWaiting) {
            refreshItem.setVisible(false);
            addItem.setVisible(false);
            filesItem.setVisible(false);
            validateItem.setVisible(false);
        } else {
            refreshItem.setVisible(true);
            if (isSharing) {
                validateItem.setVisible(true);
                addItem.setVisible(false);
                filesItem.setVisible(false);
            } else {
                validateItem.setVisible(false);
                addItem.setVisible(true);
                filesItem.setVisible(true);
            }
        }

        ActivityUtils.setNumbers(this,
                EventOperationDelegate.getNumberOfOpInProgress(pendingItems.getFileItem()));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting search on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.select:
                OperationDelegate.filesOperations(this);
                break;
            case R.id.validate:
                uploadFile(null);
                break;
            case R.id.refresh_sure:
                refreshPath(null);
                break;
            case R.id.create:
                createFile(null);
                break;
            case R.id.sort:
                // The list is redrawn before the sort dialog opens. Confirming a sort clears the
                // reposition flag and reloads the path.
                getListView().invalidate();
                getListView().invalidateViews();
                getListView().postInvalidate();

                new FileSortDialog(this, new FileSortDialog.FileSortListener() {

                    public void validate() {
                        currentListViewReposition = false;
                        refreshPath(null);
                    }
                }).show();
                break;
            case R.id.help:
                displayHelp();
                break;
            case R.id.parameters:
                parameters();
                break;
            case R.id.upgrade:
                upgrade();
                break;
            case R.id.mediaexplorer_mode:
                // Opens the media explorer at the current path, which can still be null before the
                // first listing.
                startActivity(new Intent(this, MediaExplorerActivity.class).putExtra(MediaExplorerActivity.EXTRA_DESTINATION, currentPath));
                break;
            case R.id.mediaplayer:
                startMediaPlayer();
                break;
            case android.R.id.home:
                // In a sub-folder the home button acts as "up". At the root it toggles the drawer.
                if (isSubFolder) {
                    backPath(null);
                } else {
                    if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                    } else {
                        mDrawerLayout.openDrawer(mDrawerList);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called when the activity is about to be recreated. Open dialogs are dismissed so they do not
     * stay attached to the old window. The task object, with the current lists and path, is
     * returned for the new instance.
     */
    public Object onRetainNonConfigurationInstance() {
        // Close dialogs
        if (activityTask != null && activityTask.isInDownloadDialog) {
            activityTask.downloadDialog.dismiss();
        }
        if (activityTask != null && activityTask.operationDialog != null
                && activityTask.operationDialog.isShowing()) {
            activityTask.operationDialog.dismiss();
        }

        activityTask.webdavitems = this.currentItems;
        activityTask.pendingitems = this.pendingItems;
        // The path is kept only for a non-empty listing. After an empty folder, the retained task
        // keeps whatever path it held before.
        if (currentItems != null && currentItems.getFileItem() != null && !currentItems.getFileItem().isEmpty()) {
            activityTask.currentPath = currentPath;
        }
        return activityTask;
    }


    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent means later `getIntent()` calls, such as the share check in
        // `createFile`, see the new one.
        setIntent(intent);

        // The new intent's extras decide whether the screen enters upload mode.
        CreationDelegate.uploadMode(this, intent.getExtras());
    }

    //UI
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code, including parameters and media-player results, is dispatched by
        // `EventUIDelegate`.
        EventUIDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row taps go to `EventUIDelegate`. The per-row check and menu buttons use
        // `itemCheckClick` and `itemMenuClick` instead.
        EventUIDelegate.onListItemClick(this, l, v, position, id);
    }

    /**
     * Pull-to-refresh reuses the refresh button path.
     */
    @Override
    public void onRefreshStarted(View view) {
        // Called by the pull to refresh library when the user swipes to refresh
        refreshPath(null);
    }


    @Override
    public void onBackPressed() {
        // `super.onBackPressed` is never called here, so whether back navigates up or leaves the
        // screen is up to `EventUIDelegate`.
        EventUIDelegate.onBackPressed(this);
    }

    //navigation

    public void parameters() {
        // Started for a result with code 12, so the outcome comes back through `onActivityResult`.
        startActivityForResult(new Intent(this, ParametersPreferencesActivity.class), 12);
    }

    public void publications() {
        startActivity(new Intent(this, PublicationsActivity.class));
    }

    public void displayHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void startMediaPlayer() {
        startActivity(new Intent(this, MediaPlayerActivity.class));
    }

    //ui
    public void displayInProgress(boolean display) {
        // Shows or hides the busy state. It sets `activityTask.isWaiting` for the menu callbacks,
        // toggles the indeterminate progress bar, and adjusts the menu items once they exist.
        // `activityTask` must be non-null before this is called.
        try {
            if (display) {
                activityTask.isWaiting = true;
                getSherlock().setProgressBarIndeterminateVisibility(true);
                if (refreshItem != null) {
                    refreshItem.setVisible(false);
                    addItem.setVisible(false);
                    filesItem.setVisible(false);
                    validateItem.setVisible(false);
                }
                // While loading, the loading view replaces the empty-list view. Clearing the busy
                // state swaps them back.
                findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
                findViewById(R.id.really_empty).setVisibility(View.GONE);
            } else {
                activityTask.isWaiting = false;
                getSherlock().setProgressBarIndeterminateVisibility(false);
                if (refreshItem != null) {
                    refreshItem.setVisible(true);
                    if (isSharing) {
                        validateItem.setVisible(true);
                        addItem.setVisible(false);
                        filesItem.setVisible(false);
                    } else {
                        validateItem.setVisible(false);
                        addItem.setVisible(true);
                        filesItem.setVisible(true);
                    }
                }
                findViewById(R.id.just_loading).setVisibility(View.GONE);
                findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            Log.e("solveLia", "Display in progress Exception ", e);
        }
    }

    //upgrade
    public void upgrade() {
        // Reached from both the overflow menu and drawer row 3.
        UpgradeDelegate.upgrade(this);
    }
}
