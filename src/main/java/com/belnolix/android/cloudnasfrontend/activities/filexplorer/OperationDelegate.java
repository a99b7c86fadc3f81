/*
 * Chooses and runs the explorer's file-operation menu from the selection count and the pending
 * copy and move lists on activityTask. filesOperations picks one of three dialogs. Select and
 * deselect are offered when nothing is selected or pending. The full operation list appears when
 * items are selected but nothing is pending. Paste or cancel is offered as soon as either
 * copiedItems or movedItems holds items. Each dialog maps click positions to the selection,
 * delete, copy, move, download and paste delegates.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.StreamActivity;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

import java.util.List;

public class OperationDelegate {

  protected OperationDelegate() {
  }

  /**
   * Empties both pending lists, so the next filesOperations call no longer offers paste, then
   * clears the selection.
   */
  protected static void cancelMultiple(FileExplorerActivity fileExplorerActivity) {
    fileExplorerActivity.activityTask.movedItems.getFileItem().clear();
    fileExplorerActivity.activityTask.copiedItems.getFileItem().clear();
    SelectionDelegate.deselectMultiple(fileExplorerActivity);
  }

  public static void filesOperations(final FileExplorerActivity fileExplorerActivity) {
    List<FileItem> copyArray = fileExplorerActivity.activityTask.copiedItems.getFileItem();
    List<FileItem> moveArray = fileExplorerActivity.activityTask.movedItems.getFileItem();
    // For example, two selected items with both lists empty give the full menu, while one item
    // waiting in movedItems gives the paste menu even with zero selected.
    if (fileExplorerActivity.activityTask.nbElementSelected == 0 && copyArray.isEmpty() && moveArray.isEmpty()) {
      operationWithoutSelection(fileExplorerActivity);
    } else if (copyArray.isEmpty() && moveArray.isEmpty()) {
      operationWithSelection(fileExplorerActivity);
    } else {
      operationAfterSelection(fileExplorerActivity);
    }
  }

  private static void operationAfterSelection(final FileExplorerActivity fileExplorerActivity) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(fileExplorerActivity);
    dialog.setTitle(R.string.fileexplorer_files);
    dialog.setItems(R.array.fileexplorer_files_suboperations, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Position 0 pastes and position 1 cancels; any other position does nothing.
        if (which == 0) {
          pasteMultiple(fileExplorerActivity);
        } else {
          if (which == 1) {
            cancelMultiple(fileExplorerActivity);
          }
        }
      }
    });
    AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * Shown when the selection count is non-zero and neither pending list holds items.
   */
  private static void operationWithSelection(final FileExplorerActivity fileExplorerActivity) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(fileExplorerActivity);
    dialog.setTitle(R.string.fileexplorer_files);
    dialog.setItems(R.array.fileexplorer_files_operations, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Positions 0 to 5 map to deleteMultiple, selectMultiple, deselectMultiple, copyMultiple,
        // moveMultiple and downloadMultiple in the order of fileexplorer_files_operations.
        if (which == 0) {
          OpDeleteDelegate.deleteMultiple(fileExplorerActivity);
        } else if (which == 1) {
          SelectionDelegate.selectMultiple(fileExplorerActivity);
        } else if (which == 2) {
          SelectionDelegate.deselectMultiple(fileExplorerActivity);
        } else if (which == 3) {
          OpCopyDelegate.copyMultiple(fileExplorerActivity);
        } else if (which == 4) {
          OpMoveDelegate.moveMultiple(fileExplorerActivity);
        } else if (which == 5) {
          OpDownloadDelegate.downloadMultiple(fileExplorerActivity);
        }
      }
    });
    AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * Shown when nothing is selected and nothing is pending, so only selection actions are offered.
   */
  private static void operationWithoutSelection(final FileExplorerActivity fileExplorerActivity) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(fileExplorerActivity);
    dialog.setTitle(R.string.fileexplorer_files);
    dialog.setItems(R.array.fileexplorer_files_operations_without, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only positions 0 and 1 act; other positions are ignored.
        if (which == 0) {
          SelectionDelegate.selectMultiple(fileExplorerActivity);
        } else if (which == 1) {
          SelectionDelegate.deselectMultiple(fileExplorerActivity);
        }
      }
    });
    AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * Pending moves come first: when movedItems is non-empty, only those are pasted, and copiedItems
   * is left for a later call.
   */
  protected static void pasteMultiple(FileExplorerActivity fileExplorerActivity) {
    List<FileItem> moveArray = fileExplorerActivity.activityTask.movedItems.getFileItem();
    List<FileItem> copyArray = fileExplorerActivity.activityTask.copiedItems.getFileItem();
    if (!moveArray.isEmpty()) {
      OpMoveDelegate.pasteMovedItems(fileExplorerActivity);
    } else if (!copyArray.isEmpty()) {
      OpCopyDelegate.pasteCopiedItems(fileExplorerActivity);
    }
  }

  /**
   * Opens StreamActivity with the item's full path under the "filePath" extra.
   */
  protected static void streamFile(FileExplorerActivity fileExplorerActivity, FileItem fileItem) {
    Intent mediaList = new Intent(fileExplorerActivity, StreamActivity.class);
    mediaList.putExtra("filePath", fileItem.getFullPath());
    fileExplorerActivity.startActivity(mediaList);
  }
}
