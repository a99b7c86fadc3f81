package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.content.Intent;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filopeartions.MultipleCopyMoveActivity;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains method operation about copy/move files and folders.
 *
 */
public class OpCopyDelegate {
	protected OpCopyDelegate() {}

	/**
	 * Add a file/dir to copy/move in the list.
	 */
	protected static void copyMultiple(FileExplorerActivity fileExplorerActivity) {
		// Selected items are appended to the list already held; it is not cleared first, so
		// earlier copies stay.
		List<FileItem> copiedItems = fileExplorerActivity.activityTask.copiedItems.getFileItem();
		boolean isDir = false;
		List<FileItem> currentItems = fileExplorerActivity.currentItems.getFileItem();
		for(FileItem item : currentItems){
			if(item.isSelected()){							//Filtering
				copiedItems.add(item);						//If the item is selected, add to the list of copied items.
				// Stops at the first selected directory; the whole list, earlier entries included,
				// is then emptied below.
				if(item.isDir()){
					isDir = true;
					break;
				}
			}
		}
		if(!copiedItems.isEmpty() && !isDir){				//If items are selected and none is a directory..
			// The count shown is the size of the whole copied list, earlier entries included.
			ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_copy_title), 
					copiedItems.size() + " " + fileExplorerActivity.getResources().getString(R.string.fileexplorer_copy_subtitle));
		}
		else if (!copiedItems.isEmpty() && isDir){	
			copiedItems.clear();							//Directories can't be copied.
			ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_cantdownloadfoldersyet);
		}
	}
	
	/**
	 * Paste the copied items.
	 */
	protected static void pasteCopiedItems(FileExplorerActivity fileExplorerActivity) {
		List<String> items = new ArrayList<String>();
		// Parallel to items: entry i is the destination of item i, always the current path.
		List<String> destination = new ArrayList<String>();
		List<FileItem> copiedItemsList = fileExplorerActivity.activityTask.copiedItems.getFileItem();
		//Get the full path for each item an copy it into a list.
		for(FileItem item : copiedItemsList){
			items.add(item.getFullPath());
			destination.add(fileExplorerActivity.currentPath);
		}
		// FileItems list is not empty
		if(!items.isEmpty()){
			Intent intent = new Intent(fileExplorerActivity, MultipleCopyMoveActivity.class);
			// Paths travel through the singleton, not the intent; the operation is a literal
			// string.
			FilesParameterSingleton.getInstance().setFilesItemsName(items);
			FilesParameterSingleton.getInstance().setFilesItemsDestination(destination);
			FilesParameterSingleton.getInstance().setFilesItemsOperation("MultipleCopyActivity.Operation.Copy");
			fileExplorerActivity.startActivityForResult(intent, 16);
			// Selection is cancelled right after the copy screen is started with request code 16.
			OperationDelegate.cancelMultiple(fileExplorerActivity);
		}
	}
}
