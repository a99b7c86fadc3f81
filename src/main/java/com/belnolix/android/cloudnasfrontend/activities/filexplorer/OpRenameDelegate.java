/*
 * Turns a rename of the item at currentElement into a move message or a background task.
 * renameFile shows a FileNameDialog with request code 2. On confirmation it posts a
 * FileTaskMessage that moves the file's full path to currentPath plus the encoded new name.
 * renameFolder uses request code 3: it clears the list, drops the folder from pendingItems and
 * from its publications, then runs a RenameTask itself. Both listeners read currentElement when
 * the dialog reports back, not when it opens.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dialogs.FileNameDialog;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.task.RenameTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class OpRenameDelegate {

  protected OpRenameDelegate() {
  }

  protected static void renameFile(final FileExplorerActivity fileExplorerActivity, String fileName) {
    final FileNameDialog renameFileDialog = new FileNameDialog(fileExplorerActivity,
      R.string.fileexplorer_rename, 2, fileExplorerActivity.currentPath,
      new FileNameDialog.ReadyListener() {

        @Override
        public void ready(String name, int requestCode) {
          // The code given to the dialog constructor comes back here, so only a callback carrying
          // this dialog's code 2 does any work.
          if (requestCode == 2) {
            // Each field is a one-element array because FileTaskMessage carries parallel per-item
            // arrays; index 0 is the renamed file.
            String[] itemName = new String[1];
            String[] itemDest = new String[1];
            String[] mimeType = new String[1];
            String[] size = new String[1];
            itemName[0] = fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement)
              .getFullPath();
            mimeType[0] =
              Integer.toString(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement)
                .getMimeType());
            size[0] =
              Long.toString(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement)
                .getSize());
            try {
              // The new name is encoded and appended to currentPath, so with currentPath "/docs/"
              // the destination is "/docs/" followed by the encoded name, in the same folder as
              // the source.
              itemDest[0] =
                fileExplorerActivity.currentPath
                  + StringUtils.encode(name, StringUtils.ALLOWED_WITHIN_PATH, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              Log.e("solveLia", "UnsupportedEncodingException", e);
              ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_errormessage);
              // On either failure the destination stays null, and the message below is still built
              // and posted.
              itemDest[0] = null;
            } catch (ParseException e) {
              Log.e("solveLia", "ParseException", e);
              ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_errormessage);
              itemDest[0] = null;
            }
            FileTaskMessage message = new FileTaskMessage();
            message.setItemName(itemName);
            message.setItemDest(itemDest);
            message.setItemMime(mimeType);
            message.setItemSize(size);
            // A rename is sent as a move. The type field holds the resource id of operation_move
            // written as a decimal string, not its text.
            message.setItemType(new String[] { String.valueOf(R.string.operation_move) });
            BusProvider.getInstance().post(message);
          }
        }
      }, fileName);
    renameFileDialog.show();
  }

  protected static void renameFolder(final FileExplorerActivity fileExplorerActivity, String folderName) {
    FileNameDialog renameFolderDialog = new FileNameDialog(fileExplorerActivity, R.string.fileexplorer_rename,
      3, fileExplorerActivity.currentPath, new FileNameDialog.ReadyListener() {
        @Override
        public void ready(String name, int requestCode) {
          if (requestCode == 3) {
            fileExplorerActivity.activityTask.adapter.clear();
            fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
            fileExplorerActivity.displayInProgress(true);
            // Walks pendingItems from the end and removes only the first entry found from the back
            // whose full path equals the renamed folder's.
            for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
              if (fileExplorerActivity.pendingItems.getFileItem().get(i).getFullPath()
                .equals(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement)
                  .getFullPath())) {
                fileExplorerActivity.pendingItems.getFileItem().remove(i);
                break;
              }
            }
            // Publications under the old path are dropped here. This step and the two above run
            // before the name is encoded, so an encoding failure leaves them in effect.
            OpPublicationDelegate.deletePublicationIndirect(fileExplorerActivity,
              fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).getFullPath());
            try {
              // Both paths end with a slash. For a folder "/docs/old" under currentPath "/docs/",
              // the source is "/docs/old/" and the destination is "/docs/" plus the encoded name
              // plus "/".
              String destFolder =
                fileExplorerActivity.currentPath
                  + StringUtils.encode(name, StringUtils.ALLOWED_WITHIN_PATH, "UTF-8") + "/";
              String srcFolder =
                fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).getFullPath()
                  + "/";
              RenameTask renameTask = new RenameTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.daoManager);
              renameTask.execute(srcFolder, destFolder, Integer.toString(fileExplorerActivity.currentItems
                .getFileItem().get(fileExplorerActivity.currentElement).getMimeType()), Long
                .toString(fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement)
                  .getSize()));
            } catch (UnsupportedEncodingException e) {
              Log.e("solveLia", "UnsupportedEncodingException", e);
              ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_errormessage);
            } catch (ParseException e) {
              Log.e("solveLia", "UnsupportedEncodingException", e);
              ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_errormessage);
            }
          }
        }
      }, folderName);
    renameFolderDialog.show();
  }
}
