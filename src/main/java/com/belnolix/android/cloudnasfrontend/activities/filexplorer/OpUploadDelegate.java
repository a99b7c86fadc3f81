/*
 * Starts uploads into the current folder and cancels pending ones. uploadFile checks the
 * activity's launch intent. Shared content under EXTRA_STREAM goes through multiUpload, which
 * resolves each Uri to a local path with the content resolver and fills parallel arrays of path,
 * mime type, operation type and destination; startMultiUpload then posts them as one
 * FileTaskMessage on the bus. Without shared content the user picks between the media and file
 * choosers. cancelUpload asks for confirmation, calls the service's cancel on a worker thread,
 * removes the item from pendingItems and currentItems, and redraws the list when the current
 * folder is affected.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filechooser.FileChooserActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediachooser.MediaChooserActivity;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

public class OpUploadDelegate {

  protected OpUploadDelegate() {
  }

  /**
   * The name and key are read when the dialog opens, so the message text and the cancel call both
   * use those values.
   */
  public static void cancelUpload(final FileExplorerActivity fileExplorerActivity, FileItem fileSelected) {
    final String name = fileSelected.getName();
    final String fileItemKey = fileSelected.getKey();
    AlertDialog.Builder dialog = new AlertDialog.Builder(fileExplorerActivity);
    dialog.setTitle(R.string.fileexplorer_cancel);
    dialog.setMessage(fileExplorerActivity.getResources().getString(R.string.fileexplorer_cancelconfirm, name));
    dialog.setNegativeButton(R.string.filetask_back, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogback, int which) {
        dialogback.dismiss();
      }
    });
    dialog.setPositiveButton(R.string.filetask_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogModify, int which) {
        // The service call runs on its own thread, so the click handler does not wait for it, and
        // the list updates below run without waiting for the cancel to finish.
        Thread workThread = new Thread(new Runnable() {
          public void run() {
            fileExplorerActivity.service.cancelOperations(fileItemKey);
          }
        });
        workThread.start();

        // redraw becomes true when any pending item, not only the cancelled one, lies in the
        // current folder; both sides are compared with the last slash stripped.
        boolean redraw = false;
        String currentPathtrim = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
        // Runs from the end, so removing an entry does not shift the entries still to visit.
        for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
          FileItem fileitem = fileExplorerActivity.pendingItems.getFileItem().get(i);
          if (fileitem.getPathWithoutLastSlash().equals(currentPathtrim)) {
            redraw = true;
          }
          // The matching item is removed from both lists, each removal under a lock on its own
          // list, and the item is then given status 4.
          if (fileSelected.getFullPath().equals(fileitem.getFullPath())) {
            synchronized (fileExplorerActivity.pendingItems) {
              fileExplorerActivity.pendingItems.getFileItem().remove(fileitem);
            }
            synchronized (fileExplorerActivity.currentItems) {
              fileExplorerActivity.currentItems.getFileItem().remove(fileitem);
            }
            fileitem.setStatus(4);
          }
        }
        if (redraw) {
          // No redraw happens while the task is waiting; otherwise the list is rebuilt from
          // currentItems.
          if (!fileExplorerActivity.activityTask.isWaiting) {
            ListViewDelegate
                .populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
          }
        }
      }
    });
    // Remember, create doesn't show the dialog
    AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * Resolves one shared Uri into slot 0 of the four arrays. The Uri is queried through the content
   * resolver and the DATA column is read from the first row; if there is no cursor, the Uri's own
   * path is used. A missing DATA column shows an error dialog, and a cursor with no rows gives no
   * path; in both cases the arrays are left untouched.
   */
  private static void extractFileElementFromParcelable(final FileExplorerActivity fileExplorerActivity, String[] srcFile, String[] itemType, String[] destFolder, String[] mimeTypes, Parcelable parcelable) {
    String filepath = null;
    Uri u = (Uri) parcelable;
    Cursor c = fileExplorerActivity.getContentResolver().query(u, null, null, null, null);
    if (c != null) {
      boolean hasRow = c.moveToFirst();
      int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
      if (index >= 0) {
        filepath = hasRow ? c.getString(index) : null;
      } else {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(fileExplorerActivity);
        dialog.setTitle(R.string.fileexplorer_cancel);
        dialog.setMessage(fileExplorerActivity.getResources().getString(R.string.fileexplorer_errormessage_runtime));
        dialog.setNegativeButton(R.string.filetask_back, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogback, int which) {
            dialogback.dismiss();
          }
        });
        dialog.create().show();
      }
      c.close();
    } else {
      filepath = u.getPath();

    }
    if (filepath != null) {
      srcFile[ 0] = filepath;
      mimeTypes[ 0] = InternalFileUtils.getMimeFromPath(filepath);
      // The type slot holds the resource id of operation_upload as a string, and every file is
      // sent to currentPath.
      itemType[ 0] = String.valueOf(R.string.operation_upload);
      destFolder[ 0] = fileExplorerActivity.currentPath;
    }
  }

  /**
   * Resolves each Uri in the list the same way as extractFileElementFromParcelable, writing from
   * startIndex on. The index advances only when a path is found, so unresolved Uris leave nulls at
   * the end: with three Uris and the second unresolved, slots 0 and 1 are filled and slot 2 stays
   * null.
   */
  private static void extractFileListFromParcelable(final FileExplorerActivity fileExplorerActivity, String[] srcFile, String[] itemType, String[] destFolder, String[] mimeTypes, java.util.List<Parcelable> parcelList, int startIndex) {
    for (Parcelable parcelable : parcelList) {
      String filepath = null;
      Uri u = (Uri) parcelable;
      Cursor c = fileExplorerActivity.getContentResolver().query(u, null, null, null, null);
      if (c != null) {
        boolean hasRow = c.moveToFirst();
        int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (index >= 0) {
          filepath = hasRow ? c.getString(index) : null;
        } else {
          android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(fileExplorerActivity);
          dialog.setTitle(R.string.fileexplorer_cancel);
          dialog.setMessage(fileExplorerActivity.getResources().getString(R.string.fileexplorer_errormessage_runtime));
          dialog.setNegativeButton(R.string.filetask_back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogback, int which) {
              dialogback.dismiss();
            }
          });
          dialog.create().show();
        }
        c.close();
      } else {
        filepath = u.getPath();
      }
      if (filepath != null) {
        srcFile[startIndex] = filepath;
        mimeTypes[startIndex] = InternalFileUtils.getMimeFromPath(filepath);
        itemType[startIndex] = String.valueOf(R.string.operation_upload);
        destFolder[startIndex] = fileExplorerActivity.currentPath;
        startIndex++;
      }
    }

  }

  private static void multiUpload(final FileExplorerActivity fileExplorerActivity, Bundle extras) {
    String[] itemType;
    String[] destFolder;
    String[] mimeTypes;
    String[] srcFile;
    // The list form of EXTRA_STREAM is used when it is non-empty; otherwise the single-Uri form is
    // used.
    java.util.List<Parcelable> parcelList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
    Parcelable parcelable = extras.getParcelable(Intent.EXTRA_STREAM);

    if (parcelList != null && !parcelList.isEmpty()) {
      srcFile = new String[parcelList.size()];
      mimeTypes = new String[parcelList.size()];
      itemType = new String[parcelList.size()];
      destFolder = new String[parcelList.size()];
      extractFileListFromParcelable(fileExplorerActivity, srcFile, itemType, destFolder, mimeTypes, parcelList, 0);
    } else if (parcelable != null) {
      srcFile = new String[1];
      mimeTypes = new String[1];
      itemType = new String[1];
      destFolder = new String[1];
      extractFileElementFromParcelable(fileExplorerActivity, srcFile, itemType, destFolder, mimeTypes, parcelable);
    } else {
      // When neither form is present, all arrays are null, which startMultiUpload treats as
      // nothing to send.
      srcFile = null;
      mimeTypes = null;
      itemType = null;
      destFolder = null;
    }

    startMultiUpload(srcFile, itemType, destFolder, mimeTypes);
  }

  /**
   * Posts only when the path, type and destination arrays are all non-null; mime types are passed
   * on without a check. Direction is set to 1, and no sizes are set on this message.
   */
  private static void startMultiUpload(String[] srcFiles, String[] itemtype, String[] destFolders, String[] mimetypes) {
    if (srcFiles != null && itemtype != null && destFolders != null) {
      FileTaskMessage message = new FileTaskMessage();
      message.setDirection(1);
      message.setItemName(srcFiles);
      message.setItemMime(mimetypes);
      message.setItemType(itemtype);
      message.setItemDest(destFolders);
      BusProvider.getInstance().post(message);
    }
  }

  protected static void uploadFile(final FileExplorerActivity fileExplorerActivity) {
    SelectionDelegate.deselectMultiple(fileExplorerActivity);
    Bundle extras = fileExplorerActivity.getIntent().getExtras();
    String action = fileExplorerActivity.getIntent().getAction();
    // ACTION_SEND and ACTION_SEND_MULTIPLE take the same path here; multiUpload decides between
    // the single and list forms.
    if (extras != null && extras.containsKey(Intent.EXTRA_STREAM) && Intent.ACTION_SEND.equals(action)) {
      multiUpload(fileExplorerActivity, extras);
      fileExplorerActivity.isSharing = false;
      fileExplorerActivity.displayInProgress(false);
      // Removing the extra from the activity's own intent means a later call finds no EXTRA_STREAM
      // and shows the picker instead of sending the same content again.
      fileExplorerActivity.getIntent().removeExtra(Intent.EXTRA_STREAM);
    } else if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)
      && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      multiUpload(fileExplorerActivity, extras);
      fileExplorerActivity.isSharing = false;
      fileExplorerActivity.displayInProgress(false);
      fileExplorerActivity.getIntent().removeExtra(Intent.EXTRA_STREAM);
    } else {
      fileExplorerActivity.isSharing = false;
      fileExplorerActivity.getIntent().removeExtra(Intent.EXTRA_STREAM);
      AlertDialog.Builder dialog = new AlertDialog.Builder(fileExplorerActivity);
      dialog.setTitle(R.string.fileexplorer_pickfile);
      // Position 0 opens the media chooser and any other position opens the file chooser; both
      // receive currentPath as "extra.destination".
      dialog.setItems(R.array.fileexplorer_pickfilelistupload, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == 0) {
            Intent mediaList = new Intent(fileExplorerActivity, MediaChooserActivity.class);
            mediaList.putExtra("extra.destination", fileExplorerActivity.currentPath);
            fileExplorerActivity.startActivity(mediaList);
          } else {
            Intent mediaList = new Intent(fileExplorerActivity, FileChooserActivity.class);
            mediaList.putExtra("extra.destination", fileExplorerActivity.currentPath);
            fileExplorerActivity.startActivity(mediaList);
          }
        }
      });
      AlertDialog alert = dialog.create();
      alert.show();
    }
  }
}
