/*
 * Lets the user browse a remote folder tree and pick files and folders to upload into a
 * destination passed in the launching intent. A background task fetches each folder's listing and
 * hands it to populateList, which fills the adapter and the fileItems list in the same order,
 * directories first and then files. Taps toggle selection or open a folder by index into that
 * shared order, and a counter of selected rows feeds the action bar. Validating expands the
 * selected folders into their contents, builds parallel name, mime, type and destination arrays,
 * and posts them as one message on the event bus before closing.
 */
package com.belnolix.android.cloudnasfrontend.activities.filechooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.SelectableItem;
import greendroid.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;

public class FileChooserActivity extends RoboSherlockListActivity {

    // Extras
    public static final String EXTRA_DESTINATION = "extra.destination";
    public static final String EXTRA_PINCHECKBYPASS = "extra.pincheckbypass";

    // Constants
    private static final FastDateFormat FASTDATEFORMAT = FastDateFormat.getInstance();
    /**
     * Root path; changePath shows the root label for it, and onBackPressed reduces paths back to
     * it before finishing on the next step.
     */
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";

    // Parameters
    protected FileListItem fileItems = new FileListItem();
    @Inject
    protected SharedPreferences sharedPreferences;
    @Inject
    protected DaoConnection webDavConnection;
    @Inject
    protected DaoContext daoContext;
    @Inject
    protected PinCodeManager pinCodeManager;
    @Inject
    protected DaoFactory daoFactory;
    /**
     * Obtained in onCreate from the injected factory, only after the DAO context is set; the list
     * download task uses it.
     */
    protected DaoManager daoManager;

    // Application context
    protected int currentElement;
    protected int currentMime;
    /**
     * Count of selected rows, changed one at a time by selectElement or replaced by the bulk
     * operations in selection; the options menu shows it.
     */
    protected int nbElementSelected;
    /**
     * Upload destination read from EXTRA_DESTINATION; stays null when the intent carries no
     * extras.
     */
    protected String currentDestination;
    /**
     * Set only when a listing download starts, so it tracks the folder being shown and drives both
     * back navigation and the name trimming in uploadFiles.
     */
    protected String currentPath;

    // Components
    protected ItemAdapter adapter;

    public FileChooserActivity() {
    }

    /**
     * Emptying fileItems before calling getFileList forces a new download rather than a redraw of
     * the cached list. The selection count restarts at zero because the new listing replaces the
     * old one.
     */
    private void changePath(String path) {
        adapter.clear();
        nbElementSelected = 0;
        fileItems.getFileItem().clear();

        if (DEFAULT_INITIAL_DIRECTORY.equals(path)) {
            ActivityUtils.setSubtitle(this, getResources().getString(R.string.fileexplorer_root));
        } else {
            // Below the root, the subtitle shows only the last path element.
            ActivityUtils.setSubtitle(this, StringUtils.splitToLastElement(path));

        }
        getFileList(this, new String[]{path, "false"});
    }

    /**
     * Order matters: prepareLayout creates the adapter that the initial listing fills, and
     * initializeParameters sets the destination later used by uploads.
     */
    private static void create(final FileChooserActivity activity) {
        prepareLayout(activity);
        initializeParameters(activity);
        initializeFileList(activity);
    }

    /**
     * The button is enabled in both cases; the flag only chooses the text color, opaque cyan-blue
     * when true and opaque black when false.
     */
    public static void displayButton(Button button, boolean enabled) {
        button.setEnabled(true);

        if (enabled) {
            button.setTextColor(Color.argb(255, 30, 200, 220));
        } else {
            button.setTextColor(Color.argb(255, 0, 0, 0));
        }
    }

    private void expand(List<FileItem> listItems, List<FileItem> listExpandedItems) {
        for (FileItem fileItem : listItems) {
            if (fileItem.getFullPath() != null) {
                if (fileItem.isDir()) {
                    listExpandedItems.addAll(InternalFileUtils.expandFolders(fileItem.getFullPath(), fileItem.getFullPath()));
                }
            }
        }

    }

    /**
     * Downloads only when fileItems is empty and records args[0] as the current path. Otherwise it
     * redraws the cached items, with selection flags cleared.
     */
    private static void getFileList(final FileChooserActivity activity, final String[] args) {
        if (activity.fileItems.getFileItem().size() == 0) {
            activity.currentPath = args[0];
            new DownloadFilesListTask(activity.getApplicationContext(),
                    activity.daoManager, activity.async)
                    .execute(args);
        } else {
            populateList(activity, activity.fileItems.getFileItem(), true);
        }
    }

    /**
     * Directories get an empty detail line. Files get their size, formatted by
     * StringUtils.sizeToKoMoGo, plus the last-modified time in the default FastDateFormat pattern,
     * or an empty date when none is known. The row's checked state copies the item's selected
     * flag.
     */
    protected static SelectableItem getThumbnailItem(FileItem item, Resources resources,
                                                           boolean isFile, String email, String password) {
        String fileDetails = "";
        if (item.getLastModifiedDate() != null) {
            fileDetails = FASTDATEFORMAT.format(item.getLastModifiedDate().getTime());
        }

        SelectableItem actionItem;
        if (item.isDir()) {
            actionItem = new SelectableItem(item.getName(), "", item
                    .getMimeTypeIcon(), item.isSelected());
        } else {
            String details = resources.getString(R.string.fileexplorer_thumbnailinfo,
                    StringUtils.sizeToKoMoGo(item.getSize()), fileDetails);

            actionItem = new SelectableItem(item.getName(), details,
                    item.getMimeTypeIcon(), item.isSelected());
        }

        return actionItem;
    }

    /**
     * A disabled button gets black text at alpha 50 of 255, so it looks greyed out.
     */
    public static void hideButton(Button button) {
        button.setEnabled(false);
        button.setTextColor(Color.argb(50, 0, 0, 0));
    }

    private static void initializeFileList(final FileChooserActivity activity) {
        getFileList(activity, new String[]{DEFAULT_INITIAL_DIRECTORY, "false"});
    }

    /**
     * Without an intent or extras, currentDestination keeps its previous value, null on first
     * creation.
     */
    private static void initializeParameters(final FileChooserActivity activity) {
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            activity.currentDestination = activity.getIntent().getExtras().getString(EXTRA_DESTINATION);
        }
    }

    private static void insertDirectories(final FileChooserActivity activity,
                                   List<FileItem> items, List<FileItem> fileItems) {
        Resources resources = activity.getResources();

        List<FileItem> directories = new ArrayList<FileItem>();
        for (FileItem item : items) {
            if (item.isDir()) {
                // Every directory is kept except those whose name starts with ".thumbnails.solvelia".
                // Names starting with "." are included.
                if (!item.getName().startsWith(".thumbnails.solvelia")) {
                    if (item.getName().startsWith(".")) {
                        directories.add(item);
                    } else if (!item.getName().startsWith(".")) {
                        directories.add(item);
                    }
                }
            }
        }
        // Sorting uses FileItem's natural ordering. Each directory is appended to the adapter and
        // to the output list in the same step, which keeps row positions and list indices aligned.
        Collections.sort(directories);
        for (FileItem item : directories) {
            activity.adapter.add(getThumbnailItem(item, resources, false, activity.webDavConnection.getEmail(), activity.webDavConnection.getPassword()));
            fileItems.add(item);
        }
    }

    private static void insertFiles(final FileChooserActivity activity, List<FileItem> items, List<FileItem> listItems,
                             boolean unselect) {

        // Both branches accept the item, so every non-directory entry is kept whatever its first
        // character.
        List<FileItem> files = new ArrayList<FileItem>();
        for (FileItem item : items) {
            if (!item.isDir()) {
                if (item.getName().startsWith(".")) {
                    files.add(item);
                } else if (!item.getName().startsWith(".")) {
                    files.add(item);
                }
            }
        }
        Collections.sort(files);
        for (FileItem item : files) {
            // A fresh listing clears selection flags, while the redraw after a bulk selection
            // passes false so the new flags stay.
            if (unselect)
                item.setSelected(false);
            activity.adapter.add(getThumbnailItem(item, activity.getResources(), true, activity.webDavConnection.getEmail(), activity.webDavConnection.getPassword()));
            listItems.add(item);
        }
    }

    /**
     * The result always lists every directory before every file, in the same order as the adapter
     * rows, and that order is what the index lookups in selectElement and onListItemClick rely on.
     * Items may be the same list object as fileItems, as in the selection dialog, so the rows are
     * copied into listItems before fileItems is cleared.
     */
    public static void populateList(final FileChooserActivity activity, List<FileItem> items, boolean unselect) {
        FileItem.switchIcons(0);

        List<FileItem> listItems = new ArrayList<FileItem>();

        activity.adapter.clear();
        activity.adapter.notifyDataSetChanged();

        // For null or empty input the user sees an empty-folder toast, and fileItems ends up
        // empty.
        if (items == null || items.isEmpty()) {
            ToastMessage.toast(activity, R.string.fileexplorer_emptyfolder);
        } else {
            insertDirectories(activity, items, listItems);
            insertFiles(activity, items, listItems, unselect);
        }
        activity.fileItems.getFileItem().clear();
        activity.fileItems.getFileItem().addAll(listItems);
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Builds the list screen and action bar. The adapter must exist before any listing arrives.
     */
    private static void prepareLayout(final FileChooserActivity activity) {
        activity.setContentView(R.layout.filechooser_list);
        activity.getSupportActionBar().setIcon(R.drawable.gd_action_bar_add);
        activity.adapter = new ItemAdapter(activity);
        activity.setListAdapter(activity.adapter);
        activity.getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.gradient_top, null));
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        activity.getSupportActionBar().setCustomView(R.layout.custom_ab);
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        ActivityUtils.setTitle(activity, activity.getResources().getString(R.string.filechooser_title));
        ActivityUtils.setSubtitle(activity, activity.getResources().getString(R.string.fileexplorer_root));
        activity.getSupportActionBar()
                .setListNavigationCallbacks(
                        ArrayAdapter.createFromResource(
                                activity,
                                R.array.error_report_categories,
                                R.layout.sherlock_spinner_dropdown_item
                        ),
                        new ActionBar.OnNavigationListener() {
                            @Override
                            public boolean onNavigationItemSelected(int pos, long id) {
                                return false;
                            }
                        });
    }

    /**
     * Continues filling the arrays from index i, after the directly selected items. Each expanded
     * entry goes to the destination plus its subfolder, such as destination "/up/" with subfolder
     * "pics" giving "/up/pics/". Returns the next free index.
     */
    private int processExpandedFileListToItem(String[] itemName, String[] itemMime, String[] itemType, String[] itemDest,
                                                   List<FileItem> listExpandedItems, int i) {

        for (FileItem fileItem : listExpandedItems) {
            if (fileItem.getFullPath() != null) {
                itemName[i] = fileItem.getFullPath();
                itemMime[i] = Integer.toString(fileItem.getMimeType());
                itemType[i] = String.valueOf(R.string.operation_upload);

                itemDest[i] = currentDestination + fileItem.getSubFolder() + "/";
                i++;
            }
        }
        return i;
    }

    /**
     * Writes each selected item with a non-null full path into slot i of the four parallel arrays,
     * all bound for currentDestination, and returns the next free index for the expanded entries.
     */
    private int processFileListToItem(List<FileItem> listItems, String[] itemName, String[] itemMime, String[] itemType,
                                       String[] itemDest, int i) {
        for (FileItem fileItem : listItems) {
            if (fileItem.getFullPath() != null) {
                itemName[i] = fileItem.getFullPath();
                itemMime[i] = Integer.toString(fileItem.getMimeType());
                itemType[i] = String.valueOf(R.string.operation_upload);

                itemDest[i] = currentDestination;
                i++;
            }
        }
        return i;
    }

    /**
     * Runs only when currentElement indexes both the adapter and fileItems. The row is removed and
     * a rebuilt one is inserted at the same position, so its checked state follows the toggled
     * flag.
     */
    private void selectElement() {
        if (!(currentElement >= adapter.getCount()) && currentElement < fileItems.getFileItem().size()) {
            SelectableItem actionItem = (SelectableItem) adapter.getItem(currentElement);
            adapter.remove(actionItem);

            if (fileItems.getFileItem().get(currentElement).isSelected()) {
                fileItems.getFileItem().get(currentElement).setSelected(false);
                nbElementSelected--;
            } else {
                fileItems.getFileItem().get(currentElement).setSelected(true);
                nbElementSelected++;
            }

            FileItem item = fileItems.getFileItem().get(currentElement);

            adapter.insert(
                    getThumbnailItem(item, getResources(), false, webDavConnection.getEmail(), webDavConnection.getPassword()),
                    currentElement
            );

            updateSelectionUI();
        }
    }

    private void updateSelectionUI() {
        adapter.notifyDataSetChanged();
        // Invalidating the menu makes onPrepareOptionsMenu run again and refresh the displayed
        // count.
        supportInvalidateOptionsMenu();
    }

    /**
     * Arrays are sized to hold the selected items plus everything their folders expand to. For
     * example, one file and one folder that expands to three entries give five slots: the first
     * two hold the selected items, and the last three hold the expanded entries.
     */
    private void uploadFiles(List<FileItem> listItems) {
        int i = 0;

        String[] itemName = null;
        String[] itemMime = null;
        String[] itemType = null;
        String[] itemDest = null;
        List<FileItem> listExpandedItems = new ArrayList<FileItem>();

        if (listItems != null && !listItems.isEmpty()) {
            expand(listItems, listExpandedItems);

            itemName = new String[listItems.size() + listExpandedItems.size()];
            itemMime = new String[listItems.size() + listExpandedItems.size()];
            itemType = new String[listItems.size() + listExpandedItems.size()];
            itemDest = new String[listItems.size() + listExpandedItems.size()];

            i = processFileListToItem(listItems, itemName, itemMime, itemType, itemDest, i);

            processExpandedFileListToItem(itemName, itemMime, itemType, itemDest, listExpandedItems, i);
        }

        if ((itemName != null) && (itemType != null) && (itemDest != null)) {
            for (i = 0; i < itemDest.length; i++) {
                // Only entries whose mime code is "4" are rewritten. The current folder prefix is
                // removed from the name, so with currentPath "/docs/" the name "/docs/photos"
                // becomes "photos", and a leftover leading slash is dropped.
                if (itemMime[i].equals(Integer.toString(4))) {
                    Log.d("solveLia", "Adjusting item name and destination ");
                    Log.d("solveLia", "Adjusting item name = " + itemName[i]);
                    Log.d("solveLia", "Adjusting item destination  = " + itemDest[i]);

                    // Strip the current directory prefix literally (path may contain regex characters)
                    itemName[i] = itemName[i].replace(currentPath, "");
                    if (itemName[i].startsWith("/")) {
                        itemName[i] = itemName[i].substring(1);
                    }
                }
            }

            FileTaskMessage itemsToUpload = new FileTaskMessage();
            itemsToUpload.setDirection(1);
            itemsToUpload.setItemName(itemName);
            itemsToUpload.setItemMime(itemMime);
            itemsToUpload.setItemType(itemType);
            itemsToUpload.setItemDest(itemDest);

            // Subscribers receive the whole batch as one message, and the chooser then closes.
            BusProvider.getInstance().post(itemsToUpload);
            finish();
        }
    }

    /**
     * Goes through the overridden onBackPressed, so it moves up one folder instead of leaving the
     * screen.
     */
    public void back(View v) {
        onBackPressed();
    }

    /**
     * Calls the superclass directly, which skips the folder step-up and leaves the chooser.
     */
    public void cancel(View v) {
        super.onBackPressed();
        Log.i("solveLia", "FileTaskActivity onBackPressed ");
        finish();
    }

    public void itemCheckClick(View view) {
        // The row's check view must carry its position as an Integer tag.
        currentElement = (Integer) view.getTag();
        this.selectElement();
    }

    /**
     * Steps up one folder. For example, "/docs/sub/" is trimmed to "/docs/sub", and everything up
     * to and including the last slash gives "/docs/". "/docs/" becomes "/", and "/" trims to "",
     * where the lastIndexOf check fails and the screen finishes. A doubled trailing slash is
     * removed first.
     */
    @Override
    public void onBackPressed() {
        String currentDirectory = currentPath;
        Log.i("solveLia", "FileChooserActivity onBackPressed on " + currentDirectory);

        if (currentDirectory.endsWith("//")) {
            currentDirectory = currentDirectory.substring(0, currentDirectory.length() - 2);
        }

        if (currentDirectory.endsWith("/")) {
            currentDirectory = currentDirectory.substring(0, currentDirectory.length() - 1);
        }

        if (currentDirectory.lastIndexOf('/') >= 0) {
            changePath(currentDirectory.substring(0, currentDirectory.lastIndexOf('/')) + "/");
        } else if ("".equals(currentDirectory)) {
            finish();
        }
    }

    /**
     * The DAO context must be set before the manager is obtained. If that throws, create() is
     * skipped and the screen finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            daoContext.setContext(0);
            daoManager = daoFactory.getInstance(getApplication());

            create(this);
        } catch (DaoContextException e) {
            Log.e("solveLia", "Error Initializing the daoManager", e);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.filechooser_menu, menu);
        ActivityUtils.setNumbers(this, nbElementSelected);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes fileItems directly, which is valid because populateList keeps
        // fileItems in adapter order. A directory row opens that folder, and a file row toggles
        // its selection.
        currentElement = position;

        if (adapter != null && !adapter.isEmpty()) {
            int mime = fileItems.getFileItem().get(position).getMimeType();
            currentElement = position;
            currentMime = mime;
            if (fileItems.getFileItem().get(position).isDir()) {
                changePath(fileItems.getFileItem().get(position).getFullPath());
            } else {
                this.selectElement();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            // The three handled menu entries reuse the same methods as the on-screen buttons,
            // passing a null view.
            case R.id.validate:
                upload(null);
                break;
            case R.id.select:
                selection(null);
                break;
            case android.R.id.home:
                back(null);
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActivityUtils.setNumbers(this, nbElementSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered on the event bus only between onResume and onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void selection(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mediachooser_selection);
        // Options 0, 1 and 2 clear, set and invert every flag. The counter is taken from each
        // FileListItem call's return value, and the list is redrawn with unselect false so the new
        // flags show.
        builder.setItems(R.array.mediachooser_selectionoptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        nbElementSelected = fileItems.deselectAll();

                        populateList(FileChooserActivity.this, fileItems.getFileItem(), false);
                        updateSelectionUI();
                        break;
                    case 1:
                        nbElementSelected = fileItems.selectAll();

                        populateList(FileChooserActivity.this, fileItems.getFileItem(), false);
                        updateSelectionUI();
                        break;
                    case 2:
                        nbElementSelected = fileItems.invertSelection();
                        populateList(FileChooserActivity.this, fileItems.getFileItem(), false);
                        updateSelectionUI();
                        break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * asynctask to download the file list
     */
    protected ASyncTaskExplorer<FileItem> async = new ASyncTaskExplorer<FileItem>() {

        @Override
        public void setProgress(Integer current, Integer total) {
        }

        @Override
        public void postExecutePublish(LocalPublicationUrl publicationUrl) {
        }

        @Override
        public void postExecuteFileList(List<FileItem> fileList) {
            // A finished listing is shown with all selection flags cleared. The field is
            // initialized when the activity is constructed, so it already exists when onCreate
            // starts the first download.
            populateList(FileChooserActivity.this, fileList, true);
        }

        @Override
        public void postExecuteDownload(String fileName) {
        }

        @Override
        public void postExecuteActivate() {
        }

        @Override
        public void postError(Exception e) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Gathers the selected entries from fileItems, files and folders alike, and starts an upload
     * only when at least one is selected.
     */
    public void upload(View v) {
        final List<FileItem> files = new ArrayList<FileItem>();
        for (FileItem listItem : fileItems.getFileItem()) {
            if (listItem.isSelected()) {
                files.add(listItem);
            }
        }

        if (!files.isEmpty()) {
            uploadFiles(files);
        }
    }
}
