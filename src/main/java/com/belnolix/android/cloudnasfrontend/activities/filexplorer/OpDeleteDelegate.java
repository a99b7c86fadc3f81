/*
 * Handles the three delete actions of the file explorer: deleting one file, deleting one folder,
 * and deleting the current multi-selection. Each shows a confirmation dialog first, and only the
 * OK handler changes anything. The single-item paths work directly on the activity's shared state:
 * they drop the entry from pendingItems, from currentItems and from the list adapter. They then
 * remove any publication under the path and start a background delete task. The multiple path only
 * gathers the selected paths, hands them to FilesParameterSingleton and opens
 * MultipleDeleteActivity, which carries out the deletion.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleDeleteActivity;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.task.DeleteFileTask;
import com.belnolix.android.cloudnasfrontend.task.DeleteFolderTask;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class OpDeleteDelegate {

    /**
     * Empty protected constructor; every member is static and takes the activity as its first
     * argument.
     */
    protected OpDeleteDelegate() {

    }


    /**
     * Delete file
     *
     * @param item
     *            file to delete
     */
    protected static void deleteFile(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        // Segmented files get an information dialog only; nothing is removed from the lists and no
        // task is started.
        if (item.isSegmented()) {
            // Display an alert
            new AlertDialog.Builder(fileExplorerActivity).setTitle(R.string.fileexplorer_pickfile).setTitle(R.string.fileexplorer_delete)
                    .setMessage(R.string.fileexplorer_delete_impossible).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK just closes the dialog, so the file stays listed.
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            // Display an alert
            new AlertDialog.Builder(fileExplorerActivity).setTitle(R.string.fileexplorer_pickfile).setTitle(R.string.fileexplorer_delete_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove from the pending list
                            for (int itemInList = fileExplorerActivity.pendingItems.getFileItem().size() - 1; itemInList >= 0; itemInList--) {
                                // The match is against the entry at currentElement, not against
                                // item, so currentElement must still point at this item when OK is
                                // pressed. Scanning from the end and breaking removes only the
                                // last pending entry with that path.
                                if (fileExplorerActivity.pendingItems.getFileItem().get(itemInList).getFullPath().equals(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).getFullPath())) {
                                    fileExplorerActivity.pendingItems.getFileItem().remove(itemInList);
                                    break;
                                }
                            }
                            // Remove from the list
                            fileExplorerActivity.currentItems.getFileItem().remove(fileExplorerActivity.currentElement);
                            // The data list and the adapter are both indexed by currentElement, so
                            // they must hold their rows in the same order, or a different row
                            // disappears from view.
                            fileExplorerActivity.activityTask.adapter.remove((Item) fileExplorerActivity.activityTask.adapter.getItem(fileExplorerActivity.currentElement));
                            // Redraws the list so the removed row disappears before the server
                            // delete has finished.
                            fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
                            // Delete publication
                            OpPublicationDelegate.deletePublicationIndirect(fileExplorerActivity, item);
                            // Launch the deletion in the background
                            new DeleteFileTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.daoManager, fileExplorerActivity.async).execute(item.getFullPath());
                            // The toast shows as soon as the task is queued, so it says deleting
                            // is under way, not that it succeeded. The text is the localized
                            // prefix followed by the item name.
                            ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_deletingfile) + item.getName(), "");
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves every list and the server untouched.
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Delete folder
     *
     * @param item
     *            folder to delete
     */
    protected static void deleteFolder(final FileExplorerActivity fileExplorerActivity, final FileItem item) {
        // Display an alert
        new AlertDialog.Builder(fileExplorerActivity).setTitle(R.string.fileexplorer_pickfile).setTitle(R.string.fileexplorer_delete_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove from the pending list
                        for (int itemInList = fileExplorerActivity.pendingItems.getFileItem().size() - 1; itemInList >= 0; itemInList--) {
                            // As in deleteFile, this compares against the entry at currentElement,
                            // which must be the folder being deleted; only the last matching
                            // pending entry is removed.
                            if (fileExplorerActivity.pendingItems.getFileItem().get(itemInList).getFullPath().equals(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).getFullPath())) {
                                fileExplorerActivity.pendingItems.getFileItem().remove(itemInList);
                                break;
                            }
                        }
                        // Remove from the list
                        fileExplorerActivity.currentItems.getFileItem().remove(fileExplorerActivity.currentElement);
                        // Same index-based removal as for files; the data list and the adapter
                        // must stay in step.
                        fileExplorerActivity.activityTask.adapter.remove((Item) fileExplorerActivity.activityTask.adapter.getItem(fileExplorerActivity.currentElement));
                        fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
                        // Delete publication
                        OpPublicationDelegate.deletePublicationIndirect(fileExplorerActivity, item);
                        // Launch the deletion in the background
                        new DeleteFolderTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.daoManager, fileExplorerActivity.async).execute(item.getFullPath());
                        // The folder task runs in the background, and the toast appears before it
                        // completes.
                        ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_deletingfolder) + item.getName(), "");
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * Delete all selected items
     */
    protected static void deleteMultiple(final FileExplorerActivity fileExplorerActivity) {
        // Check if there is a folder in the selection
        boolean hasFolder = false;
        // A pre-scan of the selection. It stops at the first selected directory, because one
        // folder is enough to refuse the whole batch.
        for (FileItem entry : fileExplorerActivity.currentItems.getFileItem()) {
            if (entry.isSelected() && entry.isDir()) {
                hasFolder = true;
                break;
            }
        }
        // When any selected item is a folder, no dialog is shown and nothing is deleted, not even
        // the selected files.
        if (hasFolder) {
            // Does not support yet
            ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_cantdownloadfoldersyet);
        } else {
            // Display an alert
            new AlertDialog.Builder(fileExplorerActivity).setTitle(R.string.fileexplorer_pickfile).setTitle(R.string.fileexplorer_delete_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Gathers the full paths of every selected entry. Each one is also
                            // dropped from pendingItems so it is no longer treated as pending.
                            List<String> listDeletes = new ArrayList<String>();
                            for (FileItem entry : fileExplorerActivity.currentItems.getFileItem()) {
                                if (entry.isSelected()) {
                                    // Remove from the pending list
                                    for (int itemInList = fileExplorerActivity.pendingItems.getFileItem().size() - 1; itemInList >= 0; itemInList--) {
                                        // The match is by full path against the entry itself,
                                        // unlike the single-item paths, which use currentElement.
                                        if (fileExplorerActivity.pendingItems.getFileItem().get(itemInList).getFullPath().equals(entry.getFullPath())) {
                                            fileExplorerActivity.pendingItems.getFileItem().remove(itemInList);
                                            break;
                                        }
                                    }
                                    // Add in the list to delete
                                    listDeletes.add(entry.getFullPath());
                                }
                            }
                            // If the selection is empty when OK is pressed, nothing is launched.
                            if (!listDeletes.isEmpty()) {
                                // Consider the delete
                                Intent myIntent = new Intent(fileExplorerActivity, MultipleDeleteActivity.class);
                                // The paths travel through the shared FilesParameterSingleton
                                // rather than as Intent extras, so they must be set before
                                // MultipleDeleteActivity starts and reads them.
                                FilesParameterSingleton.getInstance().setFilesItemsName(listDeletes);
                                // The outcome comes back to the activity's onActivityResult under
                                // request code 16.
                                fileExplorerActivity.startActivityForResult(myIntent, 16);
                            }

                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the selection and pendingItems unchanged.
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
