/*
 * Lists the files of one media type (photos, videos or music, chosen by backupType) stored under a
 * backup on the server, lets the user tick some of them, and hands the ticked files to a restore
 * service. initializeContent starts DownloadFilesListTask on the backup path joined with the type
 * folder. The task reports back through the async callbacks, and onComplete fills the adapter with
 * RestoreItems and reapplies any selection kept across a recreation. onValidate copies the ticked
 * rows into FilesParameterSingleton, starts SolveliaRestoreIntentService, then writes backupItem,
 * backupContainer and backupType to shared preferences before finishing with RESULT_OK.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.service.SolveliaRestoreIntentService;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Whether a row is ticked is held in its RestoreItem.status flag. The tick count decides whether
 * onValidate proceeds and is also shown through ActivityUtils.setNumbers.
 */
public class RestoreFilesActivity extends RestoreCommonActivity implements AdapterView.OnItemClickListener {

    /**
     * Set by launchIntentService each time the restore service is started.
     */
    private Intent mServiceIntent;
    /**
     * The first three keys name the shared-preference entries that saveContainerAndType writes.
     */
    public static final String SOLVELIA_RESTORE_ITEM = "solveliaRestoreItem";
    public static final String SOLVELIA_RESTORE_CONTAINER = "solveliaRestoreContainer";
    public static final String SOLVELIA_RESTORE_TYPE = "solveliaRestoreType";
    public static final String SOLVELIA_RESTORE_PROGRESS = "solveliaRestoreProgress";
    /**
     * Adapter positions that were ticked before a recreation. restoreSelection reads them from the
     * saved state, and onComplete applies them once the list has loaded. It stays null when
     * nothing was saved.
     */
    private int[] selection;

    /**
     * Callback given to DownloadFilesListTask. Only postExecuteFileList and postError do any work.
     * isCancelled always answers false, so this callback never asks the task to stop.
     */
    protected ASyncTaskExplorer<FileItem> async = new ASyncTaskExplorer<FileItem>() {

        @Override
        public void postExecuteFileList(List<FileItem> result) {
            // onComplete posts its view changes through runOnUiThread itself, so this call needs
            // no thread switch.
            RestoreFilesActivity.this.onComplete(result);
        }

        @Override
        public void postExecuteDownload(String file) {
            // Nothing on this activity
        }

        @Override
        public void postExecuteActivate() {
        }

        @Override
        public void postError(Exception e) {

            // Go back to the start screen when no account is left
            if (e instanceof DeletedAccountException) {

                AccountManager accountManager = AccountManager.get(RestoreFilesActivity.this);
                // Lists the accounts of the "com.solvelia.v1" type still on the device. The check
                // below acts only when none are left.
                Account[] accounts = accountManager.getAccountsByType("com.solvelia.v1");

                // Only when no "com.solvelia.v1" account is left does this clear the WebDAV
                // connection and return to StartActivity. Otherwise the error is dropped.
                if (accounts == null || accounts != null && accounts.length == 0) {
                    Intent intent = new Intent(RestoreFilesActivity.this, StartActivity.class);
                    RestoreFilesActivity.this.daoConnection.cleanWebDavConnection();
                    RestoreFilesActivity.this.startActivity(intent);
                    RestoreFilesActivity.this.finish();
                }
            } else {
                // Any error other than a deleted account shows the error view. It is posted to the
                // UI thread because this callback does not switch threads itself.
                RestoreFilesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        RestoreFilesActivity.this.showErrorView();
                    }
                });
            }

        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setProgress(Integer max, Integer progress) {
        }

        @Override
        public void postExecutePublish(LocalPublicationUrl result) {
        }
    };

    /**
     * get the server file folder for backup type
     *
     * @return the server file folder for backup type
     */
    private String getElementFolder() {
        String path;
        // backupType 0, 1 and 2 select the photo, video and music folders. Any other value gives
        // null, and initializeContent then starts no download.
        switch (backupType) {
            case 0:
                path = "/Photos";
                break;

            case 1:
                path = "/Videos";
                break;

            case 2:
                path = "/Musics";
                break;

            default:
                path = null;
        }

        return path;
    }

    /**
     * get the length of the directory
     *
     * @return Length of the directory to backup
     */
    private int getElementFolderLenght() {
        int length;
        // Returns the length of the same folder string that getElementFolder picks, which is 7 for
        // each of the three, or 0 otherwise. Callers add it to indexOf of the folder to skip past
        // it: in "/b/Photos/a/x.jpg", indexOf gives 2, and 2 + 7 = 9 leaves "/a/x.jpg".
        switch (backupType) {
            case 0:
                length = "/Photos".length();
                break;

            case 1:
                length = "/Videos".length();
                break;

            case 2:
                length = "/Musics".length();
                break;

            default:
                length = 0;
        }

        return length;
    }

    /**
     * @return the mime type for backup type
     */
    private int getMimeType() {
        int mimeType;
        // The codes are written as strings into the mime list by
        // selectionToFilesParameterSingleton. Any backupType other than 0 to 2 yields 6.
        switch (backupType) {
            case 0:
                mimeType = 1;
                break;

            case 1:
                mimeType = 7;
                break;

            case 2:
                mimeType = 5;
                break;

            default:
                mimeType = 6;
        }

        return mimeType;
    }

    /**
     * Launch the restore loading process
     */
    private void launchIntentService() {
        // The intent carries no extras. onValidate fills FilesParameterSingleton with the selected
        // files before calling this.
        mServiceIntent = new Intent(this, SolveliaRestoreIntentService.class);
        startService(mServiceIntent);
    }

    /**
     * called when the file list has been downloaded
     */
    private void onComplete(List<FileItem> list) {

        // Clearing first makes a refresh replace the list rather than add to it.
        getAdapter().clear();

        if (list != null && !list.isEmpty()) {

            RestoreCommonActivity.RestoreItem ri;
            for (FileItem item : list) {

                // Items that are not visible get no row.
                if (!item.isFileVisible()) {
                    continue;
                }
                ri = new RestoreCommonActivity.RestoreItem();

                // Provisional value only; it is replaced further down by the partly decoded path.
                ri.value = item.getFullPath();

                Log.d("solveLia", "VALUE = " + ri.value);
                try {
                    // Uses the name decoded as UTF-8 by StringUtils.decode. If decoding fails, the
                    // raw name is kept.
                    ri.name = StringUtils.decode(item.getName().toCharArray(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("solveLia", "Error Decoding = " + ri.name, e);
                    ri.name = item.getName();
                }
                Log.d("solveLia", "NAME = " + ri.name);

                // Keeps the part of the path after the type folder. With backupType 0,
                // "/b/Photos/a/x.jpg" gives "/a/x.jpg", which is shown in the row's info line.
                String relativePath = item.getFullPath().substring(item.getFullPath().indexOf(getElementFolder()) + getElementFolderLenght());

                // Decode name
                try {
                    relativePath = StringUtils.decode(relativePath.toCharArray(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("solveLia", "Error Decoding = " + ri.name, e);
                    ri.name = item.getName();
                }

                // Only the directory part goes through StringUtils.decode. The last segment, with
                // its leading slash, is appended unchanged. For "/x/y/f.jpg", parentPath is "/x/y" and
                // fileName is "/f.jpg".
                String fileName = item.getFullPath().substring(item.getFullPath().lastIndexOf('/'));
                String parentPath = item.getFullPath().substring(0, item.getFullPath().lastIndexOf('/'));
                // Decode name
                try {
                    parentPath = StringUtils.decode(parentPath.toCharArray(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("solveLia", "Error Decoding = " + parentPath, e);
                }
                // The stored value is the decoded directory plus the raw last segment.
                // selectionToFilesParameterSingleton later uses this value both as the item name
                // and to derive the destination.
                ri.value = parentPath + fileName;

                Log.d("solveLia", "RESTORE = Restore File Activity = " + relativePath);

                // Info line example: a size formatted by sizeToKoMoGo, then " - /a/x.jpg".
                ri.infos = StringUtils.sizeToKoMoGo(item.getSize()) + " - " + relativePath;

                // Only photo rows get a thumbnail URL. It is built from the encoded path with a
                // 96x96 cropped size query.
                if (backupType == 0) {
                    ri.thumb = item.getFullPathEncoded() + "?size=96x96&crop=yes";
                }
                ri.size = item.getSize();
                getAdapter().addRestoreItems(ri);
            }
            // Sorting happens after every row is added. Saved selection positions therefore refer
            // to the sorted order.
            getAdapter().sort();
        } else {
            Log.e("solveLia", "Error reading file for restoration : file not found");
        }

        // Hides the progress spinner and the loading view. When no row was added it swaps the
        // error-empty view for the really-empty one.
        runOnUiThread(new Runnable() {
            public void run() {

                getSherlock().setProgressBarIndeterminateVisibility(
                        false);
                if (getAdapter().isEmpty()) {
                    RestoreFilesActivity.this.findViewById(R.id.error_empty).setVisibility(View.GONE);
                    RestoreFilesActivity.this.findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
                }
                RestoreFilesActivity.this.findViewById(R.id.just_loading)
                        .setVisibility(View.GONE);

                // Saved positions at or past the current count are skipped. The displayed count is
                // refreshed after each position that is ticked.
                if (selection != null && selection.length > 0) {
                    for (int pos : selection) {
                        if (getAdapter() != null && getAdapter().getCount() > pos) {
                            ((RestoreCommonActivity.RestoreItem) getAdapter().getItem(pos)).status = true;
                            ActivityUtils.setNumbers(RestoreFilesActivity.this, getAdapter().getSelectedCount());
                        }
                    }
                }

                getAdapter().notifyDataSetChanged();

            }
        });

        // Refresh the stopped views after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after onComplete, once the UI runnable above has been posted.
                updateStoppedViews();
            }
        }, 300);
    }

    /**
     * Restore the selection saved before screen rotation
     *
     * @param instance saved instance state
     */
    private void restoreSelection(Bundle instance) {
        // The selection is kept only if the adapter already exists when onCreate calls this.
        if (instance != null && instance.getIntArray("selection") != null && getAdapter() != null) {
            selection = instance.getIntArray("selection");
        }
    }

    /**
     * save current container in shared preference, and current backup
     */
    private void saveContainerAndType() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Only the count for the current type is updated. For any other backupType the
            // container is saved as it stands.
            switch (backupType) {
                case 0:
                    backupContainer.setPhotos(getAdapter().getSelectedCount());
                    break;
                case 1:
                    backupContainer.setVideos(getAdapter().getSelectedCount());
                    break;
                case 2:
                    backupContainer.setMusics(getAdapter().getSelectedCount());
                    break;
            }

            // Both objects are serialized before the editor is opened. If Jackson throws, the
            // exception is only logged and no preference is written.
            String jsonItem = mapper.writeValueAsString(backupItem);
            String jsonCont = mapper.writeValueAsString(backupContainer);
            SharedPreferences.Editor preferenceEditor = getSharedPreferences().edit();
            preferenceEditor.putString(SOLVELIA_RESTORE_ITEM, jsonItem);
            preferenceEditor.putString(SOLVELIA_RESTORE_CONTAINER, jsonCont);
            preferenceEditor.putInt(SOLVELIA_RESTORE_TYPE, backupType);
            // apply queues the write to disk without blocking the caller.
            preferenceEditor.apply();
        } catch (JsonGenerationException e) {
            Log.d("solveLia", "JsonGenerationException during persistance of backup container", e);
        } catch (JsonMappingException e) {
            Log.d("solveLia", "JsonMappingException during persistance of backup container", e);
        } catch (IOException e) {
            Log.d("solveLia", "IOException during persistance of backup container", e);
        }
    }

    /**
     * Add selected files into a singleton in order to restore them later
     */
    private void selectionToFilesParameterSingleton() {
        List<String> items = new ArrayList<String>();
        List<String> destination = new ArrayList<String>();
        List<String> mime = new ArrayList<String>();
        List<String> size = new ArrayList<String>();

        RestoreCommonActivity.RestoreItem ri;

        // Rows are scanned in adapter order. Only those with status set are added.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (((RestoreCommonActivity.RestoreItem) getAdapter().getItem(i)).status) {
                ri = (RestoreCommonActivity.RestoreItem) getAdapter().getItem(i);
                // The destination is the path below the type folder, worked out the same way as
                // relativePath in onComplete. The four lists stay parallel, so index i describes the same
                // file in each.
                destination.add(ri.value.substring((ri.value.indexOf(getElementFolder()) + getElementFolderLenght())));
                Log.d("solveLia", "ri.value === " + ri.value);
                items.add(ri.value);
                // Every entry gets the same code, because getMimeType depends only on backupType.
                mime.add(Integer.toString(getMimeType()));
                size.add(Long.toString(ri.size));
            }
        }
        FilesParameterSingleton.getInstance().setFilesItemsName(items);
        FilesParameterSingleton.getInstance().setFilesItemsDestination(destination);
        FilesParameterSingleton.getInstance().setFilesItemsMime(mime);
        FilesParameterSingleton.getInstance().setFilesItemsSize(size);

    }

    @Override
    protected void initializeContent() {

        String targetFilePath = getElementFolder();

        if (targetFilePath != null) {

            // The first argument joins the backup path with the type folder, so a path "/b" with
            // type 0 gives "/b/Photos". Two "true" strings follow it.
            String[] args = {backupItem.getPath() + targetFilePath, Boolean.toString(true),
                    Boolean.toString(true)};
            new DownloadFilesListTask(getApplicationContext(), daoManager, async).execute(args);
        }
    }

    // ============================
    // Overriden methods
    // ============================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the activity stays on the bus for its
        // whole lifetime.
        BusProvider.getInstance().register(this);
        // This runs after super.onCreate. That order matters because restoreSelection keeps the
        // saved positions only when getAdapter is non-null at this point.
        restoreSelection(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Collects the positions of ticked rows into an int array under "selection". If the
        // adapter is null or empty nothing is saved, and selection stays null after recreation.
        if (getAdapter() != null && getAdapter().getCount() > 0) {

            List<Integer> indexesList = new ArrayList<Integer>();
            for (int i = 0; i < getAdapter().getCount(); i++) {
                if (((RestoreCommonActivity.RestoreItem) getAdapter().getItem(i)).status) {
                    indexesList.add((Integer) i);
                }
            }

            int[] indexes = new int[indexesList.size()];
            int j = 0;
            for (Integer i : indexesList) {
                indexes[j++] = i;
            }
            outState.putIntArray("selection", indexes);
        }
    }

    @Override
    protected void onValidate() {
        // Needs at least one ticked row. Otherwise only a toast is shown and the activity stays
        // open.
        if (getAdapter() != null && getAdapter().getSelectedCount() > 0) {

            selectionToFilesParameterSingleton();

            launchIntentService();

            // Called after the service start, so the stored count is the one that was just handed
            // over.
            saveContainerAndType();

            setResult(Activity.RESULT_OK, getIntent());
            finish();

        } else {
            ToastMessage.toast(this, R.string.generic_nothingselected);
        }
    }

    // ============================
    // Button's actions
    // ============================

    /**
     * called when user click on "Refresh" button
     *
     * @param v the clicked view
     */
    public void refreshPath(View v) {
        // Reloads the list from the server. onComplete clears the adapter and reapplies the
        // selection field again, since that field is never reset.
        this.initializeContent();
    }
}
