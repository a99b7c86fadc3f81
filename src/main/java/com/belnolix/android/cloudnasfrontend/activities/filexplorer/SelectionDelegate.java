/*
 * Keeps three things in step: the selected flag of the FileItems in currentItems, the
 * nbElementSelected counter on activityTask, and the adapter rows. Each change swaps a row by
 * removing the adapter item at a position and inserting, at the same position, a row rebuilt by
 * ListViewDelegate.getThumbnailItem, so adapter row i is rebuilt from item i of currentItems. The
 * adapter is then notified. The thumbnail preference, which defaults to true, and the publications
 * map are read once per call and reused for every rebuilt row.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import greendroid.widget.item.CheckableThumbnailItem;

import java.util.Map;

public class SelectionDelegate {

  protected SelectionDelegate() {
  }

  /**
   * Does nothing when activityTask is null. The counter drops to zero at once, while only
   * non-directory items have their flag cleared.
   */
  protected static void deselectMultiple(FileExplorerActivity fileExplorerActivity) {
    if (fileExplorerActivity.activityTask != null) {
      fileExplorerActivity.activityTask.nbElementSelected = 0;
      int i = 0;
      boolean mThumbnailthb =
        fileExplorerActivity.prefs.getBoolean("parametersDisplayThumbnails", true);
      Map<String, Long> publications = ListViewDelegate.getPublications(fileExplorerActivity);
      for (FileItem fileItem : fileExplorerActivity.currentItems.getFileItem()) {
        if (!fileItem.isDir()) {
          fileItem.setSelected(false);
        }
        // Items beyond the adapter's count have no row to rebuild, so only their flag changes.
        if(i  < fileExplorerActivity.activityTask.adapter.getCount()){
        CheckableThumbnailItem item = (CheckableThumbnailItem) fileExplorerActivity.activityTask.adapter.getItem(i);
        fileExplorerActivity.activityTask.adapter.remove(item);
        fileExplorerActivity.activityTask.adapter.insert(ListViewDelegate.getThumbnailItem(fileItem, publications, fileExplorerActivity.getResources(), mThumbnailthb, fileExplorerActivity.scrollState, fileExplorerActivity.daoConnection.getEmail(), fileExplorerActivity.daoConnection.getPassword()), i);
        }
        i++;
      }
      fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Toggles the item at currentElement; segmented items are left as they are.
   */
  protected static void selectElement(FileExplorerActivity fileExplorerActivity) {
    if (!fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).isSegmented()) {
      boolean mThumbnailthb =
        fileExplorerActivity.prefs.getBoolean("parametersDisplayThumbnails", true);
      // The old row is removed before the flag changes, and a row rebuilt from the updated item is
      // inserted back at currentElement.
      CheckableThumbnailItem item = (CheckableThumbnailItem) fileExplorerActivity.activityTask.adapter.getItem(fileExplorerActivity.currentElement);
      fileExplorerActivity.activityTask.adapter.remove(item);
      fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
      Map<String, Long> publications = ListViewDelegate.getPublications(fileExplorerActivity);
      FileItem fileItem;

      if (fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).isSelected()) {
        fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).setSelected(false);
        fileExplorerActivity.activityTask.nbElementSelected--;
      } else {
        fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement).setSelected(true);
        fileExplorerActivity.activityTask.nbElementSelected++;
        // The toast appears only when the count goes from 0 to 1; selecting a second item, which
        // brings the count to 2, shows nothing.
        if (fileExplorerActivity.activityTask.nbElementSelected == 1) {
          ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_selected_sub);
        }
      }
      fileItem = fileExplorerActivity.currentItems.getFileItem().get(fileExplorerActivity.currentElement);
      fileExplorerActivity.activityTask.adapter.insert(ListViewDelegate.getThumbnailItem(fileItem, publications, fileExplorerActivity.getResources(), mThumbnailthb, fileExplorerActivity.scrollState, fileExplorerActivity.daoConnection.getEmail(), fileExplorerActivity.daoConnection.getPassword()), fileExplorerActivity.currentElement);
      fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Selects every visible item whose status is not 2 and that is not segmented. The count is
   * increased once per matching item not already selected.
   */
  protected static void selectMultiple(FileExplorerActivity fileExplorerActivity) {
    // i is the adapter position paired with the current item in the loop.
    int i = 0;
    boolean mThumbnailthb = fileExplorerActivity.prefs.getBoolean("parametersDisplayThumbnails", true);
    Map<String, Long> publications = ListViewDelegate.getPublications(fileExplorerActivity);
    for (FileItem fileItem : fileExplorerActivity.currentItems.getFileItem()) {
      if (fileItem.isFileVisible() && fileItem.getStatus() != 2 && !fileItem.isSegmented() && !fileItem.isSelected()) {
        fileItem.setSelected(true);
        fileExplorerActivity.activityTask.nbElementSelected++;
      }
      // Every row the adapter shows is rebuilt, matched or not, with position i of currentItems
      // paired with adapter item i.
      if (i < fileExplorerActivity.activityTask.adapter.getCount()) {
      CheckableThumbnailItem item = (CheckableThumbnailItem) fileExplorerActivity.activityTask.adapter.getItem(i);
      fileExplorerActivity.activityTask.adapter.remove(item);
      fileExplorerActivity.activityTask.adapter.insert(ListViewDelegate.getThumbnailItem(fileItem, publications, fileExplorerActivity.getResources(), mThumbnailthb, fileExplorerActivity.scrollState, fileExplorerActivity.daoConnection.getEmail(), fileExplorerActivity.daoConnection.getPassword()), i);
      }
      i++;
    }
    // A single notify after all the swaps refreshes the list once.
    fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
  }

}
