/*
 * Base restore screen that starts and binds a background operation service, shows a sticky-header
 * list of restorable items, and lets the user toggle, bulk-select and validate them. onCreate lays
 * out the window, sets up data access and the adapter, then binds the service; only when the
 * binding completes does it call the subclass's initializeContent. Selection lives in each
 * RestoreItem's status flag, and each change is followed by a refresh of the action-bar counter
 * and of the list. Headers group rows by the parent folder of an https value or by the name's
 * first letter, and scrolling to rest reloads the visible thumbnails. Errors passed to
 * receiveError either send the user back to the start screen or replace the list with an error
 * view.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.ScrollState;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.RestoreContainer;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationServiceBinder;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.Views;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Common base of the restore screens: lists the restorable items and lets the user select them
 */
public abstract class RestoreCommonActivity extends RoboSherlockActivity implements AdapterView.OnItemClickListener {

    public final static int OP_RESTORE_PHOTOS = 1;
    public final static int OP_RESTORE_VIDEOS = 2;
    public final static int OP_RESTORE_MUSICS = 3;
    /**
     * These three are static, so one value is shared by every restore screen and outlives any
     * single activity instance.
     */
    protected static RestoreContainer backupContainer;
    protected static RestoreContainer backupItem;
    protected static int backupType;
    /**
     * Set only in onServiceConnected, so it is null from onCreate until the binding completes;
     * subclass code should use it from initializeContent onward.
     */
    protected SolveliaOperationService service;
    /**
     * Kept so that onDestroy can unbind the same connection it was bound with.
     */
    protected ServiceConnection connection;
    /**
     * Loopers of the worker threads that validations start. Each serves what its thread shows until
     * onDestroy quits it.
     */
    protected final List<Looper> workerLoopers = Collections.synchronizedList(new ArrayList<Looper>());
    @Inject
	protected SharedPreferences sharedPreferences;
    @Inject
    protected DaoFactory daoFactory;
    /**
     * Stays null when initializeDao catches a DaoContextException, because that error is only
     * logged.
     */
    protected DaoManager daoManager;
    @Inject
    protected DaoContext daoContext;
    @Inject
    protected DaoConnection daoConnection;
    @Inject
    protected PinCodeManager pinCodeManager;
    /**
     * Created in onCreate before the menu callbacks or the service callback can reach it, which is
     * why those callbacks use it without a null check.
     */
    private RestoreAdapter mAdapter;

    /**
	 * Combines the values of the string's characters, taking their order into account
	 */
	private long getLongValue(final String val) {
        // Folds the char codes in order, so "AB" and "BA" get different values; null or empty
        // gives 0.
        long ret = 0;
        if (val != null && val.length() > 0) {
            for (int i = 0; i < val.length(); i++) {
                // Multiplies the running value by 1000003 before adding each char, so the result
                // depends on order: "AB" gives 65*1000003+66 = 65000261 and "BA" gives
                // 66*1000003+65 = 66000263. Long strings wrap around under Java long arithmetic
                // but stay deterministic.
                ret = ret * 1000003L + val.charAt(i);
            }
        }
        return ret;
    }

    /**
     * get the second last folder element
     */
    private CharSequence getParentPath(final String path) {
        CharSequence val = null;
        if (path != null && path.lastIndexOf('/') > 0) {
            int last = path.lastIndexOf('/');
            String sub = path.substring(0, last);
            int secondlast = sub.lastIndexOf('/');
            val = path.substring(secondlast + 1, last);
        }
        return val;
    }

    private void initService() {
        // Starting the service before binding it keeps it running after onDestroy unbinds this
        // activity.
        Intent iSolveliaService = new Intent(this, SolveliaOperationService.class);
        this.startService(iSolveliaService);
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }

            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                service = ((SolveliaOperationServiceBinder) binder).getService();
                service.setNotifiying(false);
                service.setSessionId(daoConnection.getAccessToken());
                // Content loading waits until the service is set and has the session token.
                // Subclasses therefore get a ready service inside initializeContent, which runs on
                // the main thread after onCreate has returned.
                initializeContent();
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not yet running; onServiceConnected is
        // called later, not during this call.
        this.bindService(iSolveliaService, connection, Context.BIND_AUTO_CREATE);
    }

    private void initializeAdapterAndList() {
        mAdapter = new RestoreAdapter(getApplicationContext());
        // The restore layout must contain a StickyListHeadersListView with the android.R.id.list
        // id, or this cast and the calls that follow fail.
        StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(android.R.id.list);
        stickyList.setAdapter(mAdapter);
        stickyList.setOnItemClickListener(this);
        // Setting the scroll state
        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Each change is reported to ScrollState. Only when the list comes to rest are the
                // thumbnails of the rows now visible reloaded, so no reload happens mid-fling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ScrollState.changeScrollState(false);
                    updateStoppedViews();
                } else {
                    ScrollState.changeScrollState(true);
                }
            }
        });

    }

    private void initializeDao() {
        try {
            daoContext.setContext(3);
            daoManager = daoFactory.getInstance(getApplication());
        } catch (DaoContextException e1) {
            // The failure is only logged; the screen keeps loading with daoManager left null.
            Log.e("solveLia", "Error Initializing the daoManager", e1);
        }
    }

    private void prepareLayout() {
        // Indeterminate progress feature
        requestWindowFeature(5L);
        // Must come after requestWindowFeature: Android rejects window features requested once the
        // content view is set.
        setContentView(R.layout.restore);

        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_top, null));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // DISPLAY_SHOW_CUSTOM is what makes custom_ab visible; setTitle and setSubtitle below read
        // their TextViews from that custom view.
        int options = ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP;
        getSupportActionBar().setDisplayOptions(options);
        getSupportActionBar().setCustomView(R.layout.custom_ab);

        ActivityUtils.setTitle(this, getResources().getString(R.string.parameters_separator_restore));
        ActivityUtils.setSubtitle(this, getResources().getString(R.string.parameters_separator_restore_subtitle));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.error_report_categories, R.layout.sherlock_spinner_dropdown_item);

        getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
                return false;
            }
        });

        // The screen starts in the loading state, with the spinner on and only the loading view
        // shown, until a subclass or showErrorView changes it.
        getSherlock().setProgressBarIndeterminateVisibility(true);
        findViewById(R.id.really_empty).setVisibility(View.GONE);
        findViewById(R.id.error_empty).setVisibility(View.GONE);
        findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
    }
	
	/*---------------*/
	/*    Methods    */
	/*---------------*/

	/**
	 * Appends a separator and the given string when the count is positive
	 */
    public final void addElementSubText(final StringBuilder contentCount, final int count, final int stringId) {
        // Zero or negative counts append nothing. With a count of 2 and a builder holding "x", it
        // becomes "x | " followed by the resource text.
        if (count > 0) {
            contentCount.append(" | ");
            contentCount.append(getResources().getString(stringId));
        }
    }

	/**
	 * Properly manage the back button pressed
	 */
    public final void back() {
        // A confirmation dialog is shown only while the restore service is running. OK finishes
        // the activity, Cancel only closes the dialog, and otherwise the activity finishes at
        // once.
        boolean restore = isServiceRunning();
        if (restore) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.fileexplorer_pickfile).setTitle(R.string.fileexplorer_delete_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            RestoreCommonActivity.this.finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        } else {
            finish();
        }
    }
	
	/*--------------------------------*/
	/*     Getters and Setters        */
	/*--------------------------------*/

	/**
	 * Gets the items adapter
	 * 
	 * @return The adapter
	 */
    protected final RestoreAdapter getAdapter() {
        return mAdapter;
    }

    /**
	 * Gets the shared Preferences
	 * 
	 * @return The sharedPreferences
	 */
    protected final SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
	
	/*-------------------------------*/
	/*     Methods to override       */
	/*-------------------------------*/

    /**
     * Initializes the content once the service is connected
     */
    protected abstract void initializeContent();
	
	/*------------------*/
	/*     Utils        */
	/*------------------*/

	/**
	 * Checks if the SolveliaRestoreIntentService is already running
	 */
    protected boolean isServiceRunning() {
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name string, so renaming or moving that service
            // class would make this check always false.
            if ("com.belnolix.android.cloudnasfrontend.service.SolveliaRestoreIntentService".equals(service.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }
	
	/*-------------*/
	/*    Events   */
	/*-------------*/

	/**
	 * Back button pressed
	 */
    @Override
    public final void onBackPressed() {
        back();
    }

    /**
	 * Activity created: all is initialized here
	 */
    @Override
    public void onCreate(final Bundle savedInstance) {
        // The order matters: the window feature and layout come first, the DAO is set up next, and
        // the adapter must exist before binding, so getAdapter() is non-null when
        // initializeContent runs.
        super.onCreate(savedInstance);

        this.prepareLayout();
        this.initializeDao();

        this.initializeAdapterAndList();

        this.initService();
    }

    /**
	 * Sets the actionbar menu
	 */
    @Override
    public final boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.filechooser_menu, menu);
        // The counter is drawn right after the menu is inflated, so it shows the current selection
        // from the start.
        ActivityUtils.setNumbers(this, mAdapter.getSelectedCount());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy avoids leaking the connection. The service itself was
        // started, so it keeps running afterwards.
        if (connection != null) {
            this.unbindService(connection);
        }
        // Iterating a synchronized list needs the list's own lock held. Each looper is quit, so
        // its worker thread can end once this screen is gone.
        synchronized (workerLoopers) {
            for (Looper looper : workerLoopers) {
                looper.quit();
            }
        }
        super.onDestroy();
    }

    /**
	 * Toggles the selection of the clicked item
	 */
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Positions at or past the item count are ignored. A valid click flips that item's status
        // flag, then refreshes the counter and redraws the list so the check mark follows.
        if (mAdapter != null && mAdapter.getCount() > position) {
            ((RestoreItem) mAdapter.getItem(position)).status = !((RestoreItem) mAdapter.getItem(position)).status;
            ActivityUtils.setNumbers(this, mAdapter.getSelectedCount());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
	 * Manages the click on a menu item
	 */
    @Override
    public final boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        // Handle item selection
        boolean ret = true;
        // Select opens the bulk-selection dialog, validate hands the current selection to the
        // subclass, and the home icon behaves like the back key. Any other id goes to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
        case R.id.select:
            // The view argument is not read by selection, so null is passed.
            this.selection(null);
            break;
        case R.id.validate:
            this.onValidate();
            break;
        case android.R.id.home: // up button
            back();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
	 * Refreshes the selection counter before the menu is shown
	 */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        ActivityUtils.setNumbers(this, mAdapter.getSelectedCount());
        return super.onPrepareOptionsMenu(menu);
    }

	/*---------------------*/
    /*     Search Manager  */
	/*---------------------*/

	/**
	 * Manages the search nav
	 * Currently deactivated
	 */
    @Override
    public final boolean onSearchRequested() {
        // Returning false means no search UI is started.
        return false;
    }

    // Validated the selection done
    protected abstract void onValidate();
	
	/*-----------------------------------*/
	/*    Error and message management   */
	/*-----------------------------------*/

	/**
	 * The FileErrorMessage are sent for global error management
	 */
    public void receiveError(final FileErrorMessage event) {
        // May be called from any thread; dialogs, activity switches and view changes are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getError() instanceof DeletedAccountException) {
                    AccountManager accountManager = AccountManager.get(RestoreCommonActivity.this);
                    final Account[] accountsByType = accountManager.getAccountsByType("com.solvelia.v1");
                    // The start screen is opened only when no account of that type is left, after
                    // the stored connection is cleared. If such an account still exists, the event
                    // is dropped without any change.
                    if (accountsByType == null || (accountsByType != null && accountsByType.length == 0)) {
                        Intent intent = new Intent(RestoreCommonActivity.this, StartActivity.class);
                        daoConnection.cleanWebDavConnection();
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Any other error is logged with the file's name and destination, and the list
                    // area switches to the error view.
                    Log.d("solveLia", "FileDownloadDialog Received Error event" + event.getCurrentName() + "--" + event.getCurrentDestination() + " -- " + event.getError() + ")");
                    showErrorView();
                }
            }
        });
    }

    /** Ends loading and shows the error view instead of the list; to be run on the UI thread. */
    protected final void showErrorView() {
        // Mirrors the loading state set in prepareLayout: the spinner stops, and of the three
        // state views only the error one stays visible.
        getSherlock().setProgressBarIndeterminateVisibility(false);
        findViewById(R.id.really_empty).setVisibility(View.GONE);
        findViewById(R.id.error_empty).setVisibility(View.VISIBLE);
        findViewById(R.id.just_loading).setVisibility(View.GONE);
    }

    /**
	 * A dialog showing selection options is shown
	 */
    public final void selection(final View v) {
        // Nothing is shown when the list is empty or the adapter does not exist yet.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.mediachooser_selection);
            builder.setItems(R.array.mediachooser_selectionoptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int item) {
                    switch (item) {
                    case 0: // None
                        mAdapter.deselectAll();
                        break;
                    case 1: // All
                        mAdapter.selectAll();
                        break;
                    case 2: // Inverse
                        mAdapter.invertSelection();
                        break;
                    }
                    // The redraw updates the check marks, and invalidating the menu runs
                    // onPrepareOptionsMenu, which refreshes the selection counter.
                    mAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

	/*--------------------------------*/
	/*     Getters and Setters        */
	/*--------------------------------*/

	/**
	 * Sets the Subtitle
	 * 
	 * @param subtitle
	 *     The subtitle to set
	 */
    protected final void setSubtitle(final String subtitle) {
        // Set the subtitle
        ActionBar actionBar = getSupportActionBar();
        // Relies on the custom action-bar view set in prepareLayout. Before that view exists,
        // getCustomView() returns null.
        TextView subtitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
        subtitleTextView.setText(subtitle);
    }

    /**
	 * Sets the Title
	 * 
	 * @param title
	 *     The title to set
	 */
    protected final void setTitle(final String title) {
         // Set the title
        ActionBar actionBar = getSupportActionBar();
        // This overload takes a String, so calls with a String argument land here rather than in
        // Activity.setTitle(CharSequence), and they write into the custom view.
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
        titleTextView.setText(title);
    }

    /**
     * Refreshes the thumbnails of the visible rows once the scrolling has stopped
     */
    protected final void updateStoppedViews() {
        // Posted to the UI thread so it can be called from anywhere; it only touches rows the list
        // currently holds as child views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(android.R.id.list);
                    if (stickyList != null) {
                        // A ListView keeps child views only for rows on screen, so this loop
                        // covers the visible rows and not the whole data set.
                        int childCount = stickyList.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = stickyList.getChildAt(i);
                            // Walks two levels, the row and then each non-empty child group.
                            // Within each such group every AsyncImageView descendant is reloaded,
                            // which covers rows wrapped in an extra container.
                            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                                ViewGroup row = (ViewGroup) child;
                                for (int j = 0; j < row.getChildCount(); j++) {
                                    View subChild = row.getChildAt(j);
                                    if (subChild instanceof ViewGroup && ((ViewGroup) subChild).getChildCount() > 0) {
                                        for (Object found : Views.find((ViewGroup) subChild, AsyncImageView.class)) {
                                            ((AsyncImageView) found).reload(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
	
	/*-----------------------------------*/
	/*    Sub classes                    */
	/*-----------------------------------*/

    /**
	 * Sub-sub class
	 * Used for improved performances
	 */
    private class ViewHolder {

        /**
         * The views of one row are cached on the row's tag, so getView does not have to look them
         * up again when the row is recycled.
         */
        private TextView tv;
        private TextView sv;
        private AsyncImageView iv;

        public AsyncImageView getIv() {
            return iv;
        }

        public TextView getSv() {
            return sv;
        }

        public TextView getTv() {
            return tv;
        }

        public void setIv(final AsyncImageView ivParam) {
            this.iv = ivParam;
        }

        public void setSv(final TextView svParam) {
            this.sv = svParam;
        }

        public void setTv(final TextView tvParam) {
            this.tv = tvParam;
        }
    }

    /**
	 * Class defining one item of the list of files
	 */
    protected class RestoreItem implements Comparable<RestoreItem> {

        /**
         * Shown as the row's title, and used for sorting and headers when value is not an https
         * URL.
         */
        protected String name;
        /**
         * When non-null, this is the URL the row's AsyncImageView loads; when null, the row hides
         * its image.
         */
        protected String thumb;
        /**
         * Text of the row's second line.
         */
        protected String infos;
        /**
         * True when the item is selected; every selection method of the adapter reads or writes
         * only this flag.
         */
        protected boolean status;
        protected String value;
        protected long size;

        @Override
        public final int compareTo(final RestoreItem that) {

            int val;
            // The key is chosen from this item alone. An https value compares by the whole value
            // ignoring case, which groups items by folder path; otherwise the names are compared
            // ignoring case.
            if (this.value != null && this.value.startsWith("https://")) {
                val = this.value.compareToIgnoreCase(that.value);
            } else {
                val = this.name.compareToIgnoreCase(that.name);
            }
            return val;
        }
    }

    /**
	 * Class defining the list of files
	 */
    protected class RestoreAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private final Context mContext;
        private final LayoutInflater inflater;
        /**
         * Null until the first add or clear. Each reader of the list either checks for null or
         * assumes it is filled.
         */
        private List<RestoreItem> mItems;

        /**
         * Shared by all rows and overwritten on each getView call; it is only valid during that
         * call.
         */
        private ViewHolder holder;

        /**
		 * Constructor keeping the context and its inflater
		 */
        public RestoreAdapter(final Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        // Adds an item to the list
        public final void addRestoreItems(final RestoreItem item) {
            // Creates the list on first use. The list is not redrawn here, so callers must call
            // notifyDataSetChanged afterwards.
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            mItems.add(item);
        }

        public void clear() {
            // Leaves an empty list rather than null, so later getItem calls fail on bounds, not on
            // null.
            if (mItems == null) {
                mItems = new ArrayList<>();
            } else {
                mItems.clear();
            }
        }

        // Deselect all items
        public final void deselectAll() {
            if (mItems != null) {
                for (RestoreItem item : mItems) {
                    item.status = false;
                }
            }
        }

        @Override
        // The count of items in the list
        public final int getCount() {
            return (mItems == null ? 0 : mItems.size());
        }

        @Override
        public final long getHeaderId(final int position) {
            // Rows that get the same id are shown under one header, and sorting puts such rows
            // next to each other. The id is taken from the same value that getHeaderView displays,
            // so text and grouping agree.
            long val = 0;
            // the header id is derived from the parent folder or the first character of the name, as the headers are
            if (mItems.get(position).name != null && mItems.get(position).value != null && mItems.get(position).value.startsWith("https://")
                && getParentPath(mItems.get(position).value) != null) {
                val = getLongValue(getParentPath(mItems.get(position).value).toString());
            } else if (mItems.get(position).name != null) {
                // Only the first char of the name is used, upper-cased, so "apple" and "Avocado"
                // both get getLongValue("A") = 65.
                val = getLongValue(mItems.get(position).name.substring(0, 1).toUpperCase());
            } else {
                // Rows with no name all share the id getLongValue(" "), which is 32.
                val = getLongValue(" ");
            }
            return val;
        }

        @Override
        public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            HeaderViewHolder holder;
            // Header views are recycled like rows: the TextView is looked up once and kept on the
            // view's tag.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                view = inflater.inflate(R.layout.stickyheader, parent, false);
                holder.text = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }
            // set header text as parent folder or first char in name
            if (mItems.get(position).name != null && mItems.get(position).value != null && mItems.get(position).value.startsWith("https://")
                && getParentPath(mItems.get(position).value) != null) {
                holder.text.setText(getParentPath(mItems.get(position).value));
            } else if (mItems.get(position).name != null) {
                holder.text.setText(mItems.get(position).name.substring(0, 1).toUpperCase());
            } else {
                holder.text.setText(" ");
            }

            return view;
        }

        @Override
        // Gets a specific item
        public final Object getItem(final int position) {
            return mItems.get(position);
        }

        @Override
        // Gets the id of a specific item
        public final long getItemId(final int position) {
            // The position doubles as the id, so an id is only meaningful until the list changes.
            return position;
        }

        // The count of selected items in the list
        public final int getSelectedCount() {
            int ret = 0;
            if (mItems != null) {
                for (RestoreItem item : mItems) {
                    if (item.status) {
                        ret++;
                    }
                }
            }
            return ret;
        }

        @Override
        // Builds the row view of an item
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            // A new row is inflated only when no recycled view is offered, and its child views are
            // cached in a fresh holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.restore_element, null);
                TextView tv = (TextView) view.findViewById(R.id.grid_item_text);
                TextView sv = (TextView) view.findViewById(R.id.grid_item_subtext);
                AsyncImageView aiv = (AsyncImageView) view.findViewById(R.id.gd_thumbnail);
                holder = new ViewHolder();
                holder.setTv(tv);
                holder.setSv(sv);
                holder.setIv(aiv);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Both branches set the color and the text, and the thumbnail branches set visibility
            // both ways. This reset is needed because a recycled row still shows the previous
            // item's state.
            if (mItems.get(position).status) {
                holder.getTv().setTextColor(Color.argb(255, 0x0C, 0x68, 0x96));
                holder.getTv().setText("\u2714 " + mItems.get(position).name);
            } else {
                holder.getTv().setTextColor(Color.argb(255, 50, 50, 50));
                holder.getTv().setText(mItems.get(position).name);
            }
            holder.getSv().setText(mItems.get(position).infos);
            // The image view receives the account's login and password from daoConnection before
            // its URL, so it can fetch the thumbnail with those credentials.
            if (mItems.get(position).thumb != null) {
                holder.getIv().setVisibility(View.VISIBLE);
                holder.getIv().setDefaultImageResource(R.drawable.xico_image);
                holder.getIv().setLogin(daoConnection.getEmail());
                holder.getIv().setPassword(daoConnection.getPassword());
                holder.getIv().setUrl(mItems.get(position).thumb);
            } else {
                holder.getIv().setVisibility(View.GONE);
            }
            return view;
        }

        // Invert the selection
        public final void invertSelection() {
            if (mItems != null) {
                for (RestoreItem item : mItems) {
                    item.status = !item.status;
                }
            }
        }

        @Override
        public final boolean isEmpty() {
            return (mItems == null || mItems.isEmpty());
        }

        // Selects all items
        public final void selectAll() {
            if (mItems != null) {
                for (RestoreItem item : mItems) {
                    item.status = true;
                }
            }
        }

        public final void sort() {
            // Sorting is skipped for zero or one item; it orders the list by
            // RestoreItem.compareTo, which keeps rows with the same header id next to each other.
            if (mItems != null && mItems.size() > 1) {
                Collections.sort(mItems);
            }
        }
    }

    /**
	 * Class of the view holder for the header of the files
	 */
    class HeaderViewHolder {
        protected TextView text;
    }
}
