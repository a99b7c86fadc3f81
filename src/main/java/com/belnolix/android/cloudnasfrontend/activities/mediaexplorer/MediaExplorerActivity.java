/*
 * Shows the images and visible folders under a remote path as a grid of thumbnails, and lets the
 * user move into folders and open images in a viewer. When the activity is created, the layout,
 * the DAO manager, the intent path and the grid are set up, and then a DownloadFilesListTask lists
 * the current path. The task reports back through the async callback object, which filters the
 * result into a MediaLoader. The grid adapter and the ImageFetcher share that MediaLoader. Each
 * folder change, refresh or back step resets currentPath and starts a new listing, and
 * displayInProgress switches the loading views and the menu state.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.imageviewer.ImageViewerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Also acts as the grid's click listener, so folder and image taps come back to this activity.
 */
public class MediaExplorerActivity extends RoboSherlockActivity implements AdapterView.OnItemClickListener {
    /**
     * Name of the thumbnail cache passed to ImageCacheParams in initializeGrid.
     */
    public static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Intent extra holding the path to open first; it is read once in initializeParameters.
     */
    public static final String EXTRA_DESTINATION = "extra.destination";
    @Inject
    protected SharedPreferences sharedPreferences;
    /**
     * Path currently listed; launchImagesRetrieval replaces null or "" with the connection's
     * default URI, and back navigation trims it one segment at a time.
     */
    protected String currentPath;
    /**
     * Mirrors the last value given to displayInProgress; both menu callbacks hide the refresh and
     * file-explorer items while it is true.
     */
    protected boolean isLoading;
    protected ImageFetcher mImageWorker;
    protected ImageAdapter mAdapter;
    /**
     * Pixel sizes from dimension resources, set in prepareLayout and needed by initializeGrid and
     * the column computation.
     */
    protected int mImageThumbSize;
    protected int mImageThumbSpacing;
    protected MenuItem refreshItem;
    protected MenuItem fileExplorerItem;
    @Inject
    protected PinCodeManager pinCodeManager;
    @Inject
    protected SavedAccountManager accountManager;
    @Inject
    protected DaoFactory daoFactory;
    @Inject
    protected DaoContext daoContext;
    protected DaoManager daoManager;
    @Inject
    protected DaoConnection daoConnection;
    /**
     * Holds the filtered listing that the adapter and the image fetcher both read.
     */
    protected MediaLoader mMediaLoader;
    /**
     * Kept so onBackPressed can cancel a listing that is still running.
     */
    protected DownloadFilesListTask currentFileTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On DaoContextException the error is only logged and daoManager stays null, and that
            // null is then passed on to ImageFetcher and the listing task.
            daoContext.setContext(3);
            daoManager = daoFactory.getInstance(this.getApplication());
        } catch (DaoContextException e) {
            Log.e("solveLia", "Error Initializing the daoManager", e);
        }

        // Order matters: prepareLayout sets the content view and the thumbnail sizes that
        // initializeGrid reads, and initializeGrid creates mMediaLoader and mAdapter, which the
        // listing callback fills.
        prepareLayout(this);
        initializeParameters(this);
        initializeGrid();
        displayInProgress(true);
        launchImagesRetrieval();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.mediaexplorer_menu, menu);

        refreshItem = menu.findItem(R.id.refresh_sure);
        fileExplorerItem = menu.findItem(R.id.fileexplorer_mode);
        // The menu can be created before any listing state exists; visibility follows isLoading.
        if (refreshItem != null) {
            if (isLoading) {
                refreshItem.setVisible(false);
                fileExplorerItem.setVisible(false);
            } else {
                refreshItem.setVisible(true);
                fileExplorerItem.setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Receives the results of the listing task; only the error and file-list callbacks do any
     * work.
     */
    protected ASyncTaskExplorer<FileItem> async = new ASyncTaskExplorer<FileItem>() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void postError(Exception e) {
            // Ends the loading state, which leaves the "really_empty" view shown.
            displayInProgress(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void postExecuteActivate() {
            // nothing
        }

        @SuppressWarnings("deprecation")
        @Override
        public void postExecutePublish(LocalPublicationUrl url) {
            // nothing
        }

        @SuppressWarnings("deprecation")
        @Override
        public void postExecuteDownload(String destination) {
            // nothing
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setProgress(Integer progress, Integer max) {
            // nothing
        }

        @SuppressWarnings("deprecation")
        @Override
        public void postExecuteFileList(List<FileItem> fileList) {
            // displayInProgress(false) shows "really_empty" first, and below it an empty filtered
            // result switches to "nothing_here" instead.
            displayInProgress(false);
            // addItemsCollection replaces the previous contents instead of appending to them.
            mMediaLoader.addItemsCollection(filteredResults(fileList));
            if (mMediaLoader.getItems().size() == 0) {
                findViewById(R.id.just_loading).setVisibility(View.GONE);
                findViewById(R.id.nothing_here).setVisibility(View.VISIBLE);
                findViewById(R.id.really_empty).setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Splits a listing into folders (media type 3, size and date -1) followed by images (media
     * type 1, with size and modification time in milliseconds). Each group is sorted by
     * MediaElement's own ordering. For example, [img b, dir z, dir a, img a] becomes [dir a, dir
     * z, img a, img b] if that ordering is by location.
     */
    protected final List<MediaElement> filteredResults(List<FileItem> list) {
        List<MediaElement> results = new ArrayList<MediaElement>();
        List<MediaElement> directories = new ArrayList<MediaElement>();
        List<MediaElement> images = new ArrayList<MediaElement>();

        for (FileItem file : list) {
            // A mime-type-1 file of size 20971520 or more goes to the else branch and is kept only
            // if it is also a visible directory. Every other entry is dropped.
            if (file.getMimeType() == 1 && file.getSize() < 20971520L) {
                images.add(new MediaElement(file.getFullPath(), 1, file.getSize(), file.getLastModifiedDate().getTimeInMillis()));
            } else {
                if (file.isDir() && file.isDirVisible()) {
                    directories.add(new MediaElement(file.getFullPath(), 3, -1L, -1L));
                }
            }
        }

        Collections.sort(directories);
        Collections.sort(images);
        results.addAll(directories);
        results.addAll(images);
        return results;
    }

    private void initializeGrid() {
        ImageCacheParams cacheParams = new ImageCacheParams(IMAGE_CACHE_DIR);
        Log.i("solveLia", "initializeGrid ImageCacheParams " + cacheParams.getMemCacheSize());
        Log.i("solveLia", "initializeGrid ImageThumbSize " + mImageThumbSize);

        // The fetcher gets the same MediaLoader that the adapter shows, so a thumbnail position
        // matches a grid position.
        mImageWorker = new ImageFetcher(this, daoManager, mImageThumbSize, mImageThumbSize);
        mMediaLoader = new MediaLoader(this);
        mImageWorker.setAdapter(mMediaLoader);
        mImageWorker.setImageCache(new ImageCache(this, cacheParams));
        mAdapter = new ImageAdapter(this, mImageWorker);

        final StickyGridHeadersGridView mGridView = (StickyGridHeadersGridView) findViewById(R.id.gridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setAreHeadersSticky(true);
        mGridView.setOnItemClickListener(this);
        // The inflated "start" layout is laid over the full content area, and the grid shows it
        // whenever the adapter is empty.
        final View emptyView = LayoutInflater.from(this).inflate(R.layout.start, null);
        mGridView.setEmptyView(emptyView);
        this.addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The column count can only be worked out once the grid has a width. The check runs on
        // every layout but acts only while the column count is 0. For example, a width of 1080
        // with size 200 and spacing 16 gives floor(1080/216) = 5 columns and a height of 1080/5 -
        // 16 = 200. A width of 0 gives 0 columns, so the check runs again on the next layout.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mAdapter.getNumColumns() == 0) {
                    final int numColumns = (int) Math.floor((double) mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                    mAdapter.setNumColumns(numColumns);
                    if (numColumns > 0) {
                        final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                        mAdapter.setItemHeight(columnWidth);
                    }
                }
            }
        });
    }

    private void initializeParameters(MediaExplorerActivity mediaExplorerActivity) {
        // Without an intent or extras, currentPath stays null and later falls back to the default
        // URI.
        if ((mediaExplorerActivity.getIntent() != null) && (mediaExplorerActivity.getIntent().getExtras() != null)) {
            currentPath = mediaExplorerActivity.getIntent().getExtras().getString(EXTRA_DESTINATION);
        }
    }

    private void launchImagesRetrieval() {
        if ((currentPath == null) || ("".equals(currentPath))) {
            currentPath = daoConnection.getDefaultUri();
        }
        // The title is updated before the task starts, so the subtitle already names the new
        // folder while it loads.
        processTitle();
        displayInProgress(true);
        // A new task is made on every call, because an AsyncTask can only be executed once; the
        // second argument is the string "false".
        currentFileTask = new DownloadFilesListTask(getApplicationContext(), daoManager, async);
        currentFileTask.execute(currentPath, Boolean.FALSE.toString());
    }

    private static void prepareLayout(MediaExplorerActivity mediaExplorerActivity) {
        // Android requires window features to be requested before setContentView.
        mediaExplorerActivity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mediaExplorerActivity.setContentView(R.layout.mediaexplorer_grid);

        mediaExplorerActivity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        mediaExplorerActivity.mImageThumbSize = mediaExplorerActivity.getResources().getDimensionPixelSize(com.belnolix.android.cloudnasfrontend.R.dimen.ex_image_thumbnail_size);
        mediaExplorerActivity.mImageThumbSpacing = mediaExplorerActivity.getResources().getDimensionPixelSize(com.belnolix.android.cloudnasfrontend.R.dimen.ex_image_thumbnail_spacing);
        mediaExplorerActivity.getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(mediaExplorerActivity.getResources(), R.drawable.gradient_top, null));
        mediaExplorerActivity.getSupportActionBar().setHomeButtonEnabled(true);
        mediaExplorerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mediaExplorerActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        mediaExplorerActivity.getSupportActionBar().setCustomView(R.layout.custom_ab);
        mediaExplorerActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        ActivityUtils.setTitle(mediaExplorerActivity, mediaExplorerActivity.daoConnection.getEmail());
        ActivityUtils.setSubtitle(mediaExplorerActivity, mediaExplorerActivity.getResources().getString(com.belnolix.android.cloudnasfrontend.R.string.mediaexplorer_subtitle));

        // The list is attached to the action bar, but the navigation mode set above is standard,
        // and the listener ignores selections by returning false.
        ArrayAdapter list = ArrayAdapter.createFromResource(mediaExplorerActivity, com.belnolix.android.cloudnasfrontend.R.array.error_report_categories, R.layout.sherlock_spinner_dropdown_item);
        mediaExplorerActivity.getSupportActionBar().setListNavigationCallbacks(list, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                return false;
            }
        });
    }


    /**
     * At the default URI the subtitle is the fixed string resource. Otherwise, a trailing "//" is
     * cut off, StringUtils.stripLastSlash is applied, and the subtitle is the text after the last
     * '/'. For example, "/share/photos//" becomes "/share/photos", which gives "photos" if
     * stripLastSlash leaves it unchanged.
     */
    private void processTitle() {
        if (currentPath.equals(daoConnection.getDefaultUri())) {
            ActivityUtils.setSubtitle(this, getResources().getString(R.string.mediaexplorer_subtitle));
        } else {
            String tmpUrl = StringUtils.stripLastSlash(currentPath.endsWith("//") ? currentPath.substring(0, currentPath.length() - 2) : currentPath);
            ActivityUtils.setSubtitle(this, tmpUrl.substring(tmpUrl.lastIndexOf('/') + 1));
        }
    }

    @SuppressWarnings("deprecation")
    public final void cancel(View v) {
        Log.i("solveLia", "FileTaskActivity onBackPressed ");
        mImageWorker.setExitTasksEarly(true);
    }

    @SuppressWarnings("deprecation")
    public final void displayInProgress(boolean onOff) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] mockAccounts = accountManager.getAccountsByType("com.solvelia.v1");
        if ((mockAccounts == null) || ((mockAccounts != null) && (mockAccounts.length == 0))) {
            Intent intent = new Intent(this, StartActivity.class);
            daoConnection.cleanWebDavConnection();
            startActivity(intent);
            this.finish();
        } else {
            try {
                // isLoading is set before supportInvalidateOptionsMenu, because that call leads to
                // onPrepareOptionsMenu, which reads it.
                isLoading = onOff;
                if (onOff) {
                    getSherlock().setProgressBarIndeterminateVisibility(true);
                    findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.nothing_here).setVisibility(View.GONE);
                    findViewById(R.id.really_empty).setVisibility(View.GONE);
                } else {
                    getSherlock().setProgressBarIndeterminateVisibility(false);
                    findViewById(R.id.just_loading).setVisibility(View.GONE);
                    findViewById(R.id.nothing_here).setVisibility(View.GONE);
                    findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
                }
                supportInvalidateOptionsMenu();
            } catch (IllegalStateException e) {
                Log.e("solveLia", "Display in progress Exception ", e);
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on an empty grid, or before the adapter exists, are ignored.
        if ((mAdapter == null) || ((mAdapter != null) && (mAdapter.isEmpty()))) {
            // No results? Nothing to do
            return;
        }

        final MediaElement element = mAdapter.getItem(position);
        if (element.getMediaType() == 3) {
            // Clearing and notifying first empties the grid while the next folder loads.
            mMediaLoader.clear();
            mAdapter.notifyDataSetChanged();
            currentPath = element.getMediaLocation();
            launchImagesRetrieval();
        } else if (element.getMediaType() == 1) {
            startImageViewer(position);
        }
    }

    @Override
    public final void onPause() {
        // Thumbnail work stops while paused, and the bus registration is removed to match the
        // register call in onResume.
        super.onPause();
        mImageWorker.setExitTasksEarly(true);
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh_sure);
        // fileExplorerItem is the one stored by onCreateOptionsMenu; only refreshItem is looked up
        // again here.
        if (isLoading) {
            refreshItem.setVisible(false);
            fileExplorerItem.setVisible(false);
        } else {
            refreshItem.setVisible(true);
            fileExplorerItem.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Thumbnail work restarts. The bus is registered even when finish() is called for a
        // missing email.
        mImageWorker.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
        if (daoConnection.getEmail() == null) {
            finish();
        }

        BusProvider.getInstance().register(this);
    }

    @Override
    public final boolean onSearchRequested() {
        // Returning false disables the search request on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.refresh_sure:
                // A refresh lists currentPath again without clearing the grid first.
                launchImagesRetrieval();
                break;
            case R.id.fileexplorer_mode:
                cancel(null);
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Click handler for a view, with the same effect as the refresh menu item.
     */
    public final void refreshPath(View view) {
        launchImagesRetrieval();
    }

    /**
     * Passes the image list to the viewer through FilesParameterSingleton rather than intent
     * extras, so the parallel lists and the index must be set before startActivity. The index
     * counts images only. For grid [dirA, dirB, img1, img2], tapping position 3 (img2) gives index
     * 1.
     */
    private void startImageViewer(int position) {

        final Intent viewIntent = new Intent(this, ImageViewerActivity.class);

        final MediaElement currentMedia = mAdapter.getItem(position);
        final List<String> names = new ArrayList<String>();
        final List<String> sizes = new ArrayList<String>();
        final List<String> mime = new ArrayList<String>();
        int i = 0;
        for (MediaElement elt : mMediaLoader.getItems()) {
            // The same type and size test as filteredResults, so only images that were listed as
            // images are included.
            if ((elt.getMediaType() == 1) && (elt.getMediaSize() < 20971520L)) {
                Log.d("solveLia", "Preparing image previsulatisation = " + elt.getMediaLocation());
                names.add(elt.getMediaLocation());
                // Every size entry is the fixed string "20971519", and every mime entry is "1".
                sizes.add(Long.toString(20971519L));
                mime.add(Integer.toString(1));
                if (elt.getMediaLocation().equals(currentMedia.getMediaLocation())) {
                    FilesParameterSingleton.getInstance().setFileIndex(i);
                }
                i++;
            }
        }

        FilesParameterSingleton.getInstance().setFilesItemsMime(mime);
        FilesParameterSingleton.getInstance().setFilesItemsSize(sizes);
        FilesParameterSingleton.getInstance().setFilesItemsName(names);
        this.startActivity(viewIntent);
    }

    /**
     * Always enables the button; the flag only chooses between the colored and the black text.
     */
    public static void displayButton(Button b, boolean enabled) {
        b.setEnabled(true);
        if (enabled) {
            b.setTextColor(Color.argb(255, 30, 200, 220));
        } else {
            b.setTextColor(Color.argb(255, 0, 0, 0));
        }
    }

    /**
     * Disables the button and shows its text as translucent black, alpha 50.
     */
    public static void hideButton(Button b) {
        b.setEnabled(false);
        b.setTextColor(Color.argb(50, 0, 0, 0));
    }

    @Override
    public final void onBackPressed() {
        // Stops a listing that is still running so that it does not report into the level being
        // left.
        if ((currentFileTask != null) && (currentFileTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            currentFileTask.cancel(true);
        }

        // The same normalization as processTitle. If the result differs from the default URI, the
        // last segment is removed, so "/share/photos" becomes "/share". At the default URI the
        // activity closes instead.
        String tmpUrl = StringUtils.stripLastSlash(currentPath.endsWith("//") ? currentPath.substring(0, currentPath.length() - 2) : currentPath);
        if (!tmpUrl.equals(daoConnection.getDefaultUri())) {
            tmpUrl = tmpUrl.substring(0, tmpUrl.lastIndexOf('/'));
            currentPath = tmpUrl;
            launchImagesRetrieval();
        } else {
            cancel(null);
            finish();
        }
    }
}
