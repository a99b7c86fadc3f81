/*
 * Builds download requests and posts them as a FileTaskMessage on the shared event bus, where a
 * subscriber does the actual transfer. A single download opens a progress dialog and stores it on
 * activityTask, then sends one-element arrays for the entry at currentElement, with the current
 * folder as the destination. A multiple download collects every selected entry into parallel lists
 * of path, size and MIME type, and sends them with the connection's default URI as the
 * destination. Any selected folder cancels the multiple download and shows a toast instead.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dialogs.FileDownloadDialog;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.util.ArrayList;
import java.util.List;

public class OpDownloadDelegate {

    protected OpDownloadDelegate() {

    }

    /**
     * Download the selected file
     */
    protected static void downloadFile(final FileExplorerActivity fileExplorerActivity, final String path, final int position, final long id) {

        // The flag and the dialog reference are kept on activityTask so other code can find and
        // manage the open download dialog.
        fileExplorerActivity.activityTask.isInDownloadDialog = true;
        FileDownloadDialog cdd = new FileDownloadDialog(fileExplorerActivity);
        cdd.show();
        fileExplorerActivity.activityTask.downloadDialog = cdd;

        // Get the entry
        FileItem entry = fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement);
        // Every field of the message is a parallel array, and here each holds one element. The
        // entry comes from currentItems at currentElement.
        String[] itemsName = new String[] { entry.getFullPath() };
        String[] itemsSize = new String[] { Long.toString(entry.getSize()) };
        String[] itemsMime = new String[] { Integer.toString(entry.getMimeType()) };
        // The type is the resource id of the operation string, written as a decimal number, not
        // the localized text.
        String[] itemType = { String.valueOf(R.string.operation_download) };
        // A single download targets the folder currently shown.
        String[] itemDest = { fileExplorerActivity.currentPath };

        FileTaskMessage ftm = new FileTaskMessage();
        ftm.setDirection(2);
        ftm.setItemName(itemsName);
        ftm.setItemMime(itemsMime);
        ftm.setItemType(itemType);
        ftm.setItemSize(itemsSize);
        ftm.setItemDest(itemDest);

        // Posting returns at once; the dialog stays open until whatever handles the message closes
        // it.
        BusProvider.getInstance().post(ftm);
    }

    /**
     * The three lists are parallel: index i of each describes the same selected entry, so they
     * must have equal length.
     */
    private static void downloadList(final FileExplorerActivity fileExplorerActivity, final boolean hasFolder, final List<String> listToDownload, final List<String> listTotalFileSizes, final List<String> listMimeType) {
        // An empty selection falls through both branches, so nothing is posted and no toast is
        // shown.
        if (!listToDownload.isEmpty() && !hasFolder) {

            String[] arrayToDownload = new String[listToDownload.size()];
            listToDownload.toArray(arrayToDownload);

            String[] arrayFileSize = new String[listTotalFileSizes.size()];
            listTotalFileSizes.toArray(arrayFileSize);

            String[] arrayMimeType = new String[listMimeType.size()];
            listMimeType.toArray(arrayMimeType);

            String[] arrayType = new String[listToDownload.size()];
            String[] arrayDest = new String[listToDownload.size()];

            for (int i = 0; i < arrayToDownload.length; i++) {
                arrayType[i] = String.valueOf(R.string.operation_download);
                // Unlike the single download, every item in a batch goes to the connection's
                // default URI, not to currentPath.
                arrayDest[i] = fileExplorerActivity.daoConnection.getDefaultUri();
            }

            FileTaskMessage ftm = new FileTaskMessage();
            ftm.setDirection(2);
            ftm.setItemName(arrayToDownload);
            ftm.setItemMime(arrayMimeType);
            ftm.setItemType(arrayType);
            ftm.setItemSize(arrayFileSize);
            ftm.setItemDest(arrayDest);

            BusProvider.getInstance().post(ftm);
            // The selection is cleared only after a successful post; on the folder branch it is
            // kept.
            SelectionDelegate.deselectMultiple(fileExplorerActivity);

        } else if (!listToDownload.isEmpty() && hasFolder) {
            // Folders are not supported yet
            ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_cantdownloadfoldersyet);
        }
    }

    protected static void downloadMultiple(final FileExplorerActivity fileExplorerActivity) {
        // Download multiple
        List<String> listToDownload = new ArrayList<String>();
        List<String> listTotalFileSizes = new ArrayList<String>();
        List<String> listMimeType = new ArrayList<String>();

        boolean hasFolder = false;
        // Folders are still added to the lists and only flagged. downloadList then rejects the
        // whole batch if any flag is set.
        for (FileItem entry : fileExplorerActivity.currentItems.getFileItem()) {
            if (entry.isSelected()) {
                // Download it
                listToDownload.add(entry.getFullPath());
                listTotalFileSizes.add(Long.toString(entry.getSize()));
                listMimeType.add(Integer.toString(entry.getMimeType()));
                // Check if this is a folder
                if (entry.isDir()) {
                    hasFolder = true;
                }
            }
        }
        // Download the list
        downloadList(fileExplorerActivity, hasFolder, listToDownload, listTotalFileSizes, listMimeType);
    }

}
