/*
 * Moves work in two steps that share activityTask.movedItems. moveMultiple adds the selected
 * entries to that list, and pasteMovedItems, called later from the destination folder, turns the
 * list into source and destination paths for MultipleCopyMoveActivity. The paths travel through
 * FilesParameterSingleton, and the multiple-selection mode is cancelled once the activity has been
 * launched.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.content.Intent;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleCopyMoveActivity;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.util.ArrayList;
import java.util.List;

public class OpMoveDelegate {

	protected OpMoveDelegate() {

	}

	/**
	 * movedItems is appended to and not cleared first, so entries from an earlier call that was
	 * not pasted stay in the list.
	 */
	protected static void moveMultiple(final FileExplorerActivity fileExplorerActivity) {
		// Move multiple (add in the list)
		List<FileItem> listMoves = fileExplorerActivity.activityTask.movedItems.getFileItem();
		// Add the selected items in the list to move
		boolean hasFolder = false;
		for (FileItem entry : fileExplorerActivity.currentItems.getFileItem()) {
			if (entry.isSelected()) {
				listMoves.add(entry);
				if (entry.isDir()) {
					hasFolder = true;
					// The loop stops at the first selected folder, so later selected entries are
					// not added; the list is cleared just below in any case.
					break;
				}
			}
		}
		if (!listMoves.isEmpty() && !hasFolder) {
			// The count is the size of the whole movedItems list, so it includes entries left from
			// earlier calls.
			ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_move_title), listMoves.size() + " " + fileExplorerActivity.getResources().getString(R.string.fileexplorer_move_subtitle));
		} else if (!listMoves.isEmpty() && hasFolder) {
			// Folders are not supported yet
			listMoves.clear();
			ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_cantdownloadfoldersyet);
		}
	}

	protected static void pasteMovedItems(final FileExplorerActivity fileExplorerActivity) {
		// Paste, if needed
		List<String> listSources = new ArrayList<String>();
		List<String> listDests = new ArrayList<String>();
		// Every queued item gets the same destination, currentPath, which is the folder shown when
		// paste is pressed.
		for (FileItem item : fileExplorerActivity.activityTask.movedItems.getFileItem()) {
			listSources.add(item.getFullPath());
			listDests.add(fileExplorerActivity.currentPath);
			// Remove from the pending list
			for (int itemInList = fileExplorerActivity.pendingItems.getFileItem().size() - 1; itemInList >= 0; itemInList--) {
				if (fileExplorerActivity.pendingItems.getFileItem().get(itemInList).getFullPath().equals(item.getFullPath())) {
					fileExplorerActivity.pendingItems.getFileItem().remove(itemInList);
					break;
				}
			}
		}
		if (!listSources.isEmpty()) {
			// Launch the activity
			Intent myIntent = new Intent(fileExplorerActivity, MultipleCopyMoveActivity.class);
			FilesParameterSingleton.getInstance().setFilesItemsName(listSources);
			FilesParameterSingleton.getInstance().setFilesItemsDestination(listDests);
			// The operation string is fixed text that the receiving activity reads from the
			// singleton.
			FilesParameterSingleton.getInstance().setFilesItemsOperation("MultipleCopyActivity.Operation.Move");
			// Results come back under request code 16. cancelMultiple runs right after the launch,
			// without waiting for the result.
			fileExplorerActivity.startActivityForResult(myIntent, 16);
			// Cancel the multiple operation
			OperationDelegate.cancelMultiple(fileExplorerActivity);
		}
		
	}
}
