/*
 * Lists the device's images and then its videos from MediaStore, merges them newest first, and
 * lets the user toggle rows before posting an upload request. onCreate reads the destination
 * folder, fills mediaItems through loadMedia, sorts it and builds the adapter rows. mediaItems and
 * the adapter are kept index for index, so a row position is also the FileItem index. Each
 * selection change goes through selectElement or the selection dialog; these update
 * nbElementSelected and invalidate the options menu so the count in the action bar is redrawn.
 * upload collects the selected items into parallel arrays of a FileTaskMessage, posts it on the
 * bus and finishes.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediachooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filechooser.FileChooserActivity;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.SelectableItem;
import greendroid.widget.ItemAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;

/**
 * Local counterpart of FileChooserActivity for the phone's images and videos (MediaStore), newest
 * first. The chosen paths are posted on the bus for upload to the folder given in
 * "extra.destination", as FileChooserActivity does.
 */
public class MediaChooserActivity extends RoboSherlockListActivity {

    /**
     * All media in display order; after the sort in onCreate its indices match the adapter's rows.
     */
    protected FileListItem mediaItems = new FileListItem();
    /**
     * Count of selected items. selectElement keeps it equal to the selected flags in mediaItems,
     * and the bulk selection calls set it through their return values.
     */
    protected int nbElementSelected;
    /**
     * Upload folder taken from the intent extras. It stays null when the intent has no extras and
     * is copied as is into every upload entry.
     */
    protected String currentDestination;
    protected ItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filechooser_list);
        adapter = new ItemAdapter(this);
        setListAdapter(adapter);
        getSupportActionBar().setIcon(R.drawable.gd_action_bar_add);
        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_top, null));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_ab);
        ActivityUtils.setTitle(this, getResources().getString(R.string.filechooser_title));
        ActivityUtils.setSubtitle(this, getResources().getString(R.string.mediaexplorer_subtitle));

        if (getIntent() != null && getIntent().getExtras() != null) {
            currentDestination = getIntent().getExtras().getString(FileChooserActivity.EXTRA_DESTINATION);
        }
        loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Images and videos were appended in two separate runs, so this sort interleaves them.
        // Comparing second to first puts the latest modification date first.
        Collections.sort(mediaItems.getFileItem(), new Comparator<FileItem>() {
            @Override
            public int compare(FileItem first, FileItem second) {
                return second.getLastModifiedDate().compareTo(first.getLastModifiedDate());
            }
        });
        populateList();
    }

    private void loadMedia(Uri uri) {
        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
        // A null cursor leaves this kind of media out of the list.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Columns are read by their place in the projection: 0 path, 1 MIME type, 2 size,
                // 3 modification date. A row without a path is skipped because both the name and
                // the upload path come from it.
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                FileItem item = new FileItem();
                item.setFullPath(path);
                item.setName(StringUtils.splitToLastElementUndecoded(path));
                item.setMime(cursor.getString(1));
                item.setSize(cursor.getLong(2));
                Calendar date = Calendar.getInstance();
                // DATE_MODIFIED is in seconds.
                date.setTimeInMillis(cursor.getLong(3) * 1000L);
                item.setLastModifiedDate(date);
                mediaItems.getFileItem().add(item);
            }
        } finally {
            // Closing in finally frees the cursor even if reading a row throws.
            cursor.close();
        }
    }

    private SelectableItem getThumbnailItem(FileItem item) {
        // Row subtitle built from the formatted size and the short date and time of the last
        // change. The row also carries the MIME icon and the item's current selected flag.
        String details = getResources().getString(R.string.fileexplorer_thumbnailinfo,
                StringUtils.sizeToKoMoGo(item.getSize()),
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(item.getLastModifiedDate().getTime()));
        return new SelectableItem(item.getName(), details, item.getMimeTypeIcon(), item.isSelected());
    }

    private void populateList() {
        adapter.clear();
        // An empty list still has its rows cleared and the menu refreshed; the toast only tells
        // the user there is nothing to pick.
        if (mediaItems.getFileItem().isEmpty()) {
            ToastMessage.toast(this, R.string.fileexplorer_emptyfolder);
        }
        for (FileItem item : mediaItems.getFileItem()) {
            adapter.add(getThumbnailItem(item));
        }
        updateSelectionUI();
    }

    private void selectElement(int position) {
        FileItem item = mediaItems.getFileItem().get(position);
        item.setSelected(!item.isSelected());
        // Moves the count by one toward the new state, so a row toggled twice leaves the count
        // unchanged.
        nbElementSelected += item.isSelected() ? 1 : -1;
        // The row is replaced at the same position rather than edited, because a SelectableItem
        // keeps the selected flag it was built with.
        adapter.remove((SelectableItem) adapter.getItem(position));
        adapter.insert(getThumbnailItem(item), position);
        updateSelectionUI();
    }

    private void updateSelectionUI() {
        adapter.notifyDataSetChanged();
        // Invalidating the menu makes onPrepareOptionsMenu run again, and that writes the new
        // count to the action bar.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        selectElement(position);
    }

    /**
     * The view's tag holds the row position as an Integer.
     */
    public void itemCheckClick(View view) {
        selectElement((Integer) view.getTag());
    }

    public void back(View v) {
        onBackPressed();
    }

    public void cancel(View v) {
        finish();
    }

    /**
     * Options 0, 1 and 2 follow the order of mediachooser_selectionoptions.
     */
    public void selection(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mediachooser_selection);
        builder.setItems(R.array.mediachooser_selectionoptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Each choice replaces the count with the value the bulk call returns;
                        // populateList then rebuilds every row from the new flags.
                        nbElementSelected = mediaItems.deselectAll();
                        break;
                    case 1:
                        nbElementSelected = mediaItems.selectAll();
                        break;
                    case 2:
                        nbElementSelected = mediaItems.invertSelection();
                        break;
                }
                populateList();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts the selected media for upload, as FileChooserActivity does, and closes. Nothing
     * happens when none is selected.
     */
    public void upload(View v) {
        List<FileItem> files = new ArrayList<FileItem>();
        for (FileItem item : mediaItems.getFileItem()) {
            if (item.isSelected()) {
                files.add(item);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        String[] itemName = new String[files.size()];
        String[] itemMime = new String[files.size()];
        String[] itemType = new String[files.size()];
        String[] itemDest = new String[files.size()];
        // The four arrays are parallel: entry i of each one describes the same file, giving its
        // full local path, its MIME type number as a string, the upload operation and the
        // destination.
        for (int i = 0; i < files.size(); i++) {
            itemName[i] = files.get(i).getFullPath();
            itemMime[i] = Integer.toString(files.get(i).getMimeType());
            // The resource id of operation_upload as a decimal string, as the explorer expects.
            itemType[i] = String.valueOf(R.string.operation_upload);
            itemDest[i] = currentDestination;
        }
        FileTaskMessage itemsToUpload = new FileTaskMessage();
        itemsToUpload.setDirection(1);
        itemsToUpload.setItemName(itemName);
        itemsToUpload.setItemMime(itemMime);
        itemsToUpload.setItemType(itemType);
        itemsToUpload.setItemDest(itemDest);
        BusProvider.getInstance().post(itemsToUpload);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.filechooser_menu, menu);
        // Setting the counter as soon as the menu exists makes it correct on first display.
        ActivityUtils.setNumbers(this, nbElementSelected);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActivityUtils.setNumbers(this, nbElementSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The view argument is null here; upload, selection and back do not use it.
            case R.id.validate:
                upload(null);
                return true;
            case R.id.select:
                selection(null);
                return true;
            case android.R.id.home:
                back(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
