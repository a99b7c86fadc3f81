package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filechooser.FileChooserActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediachooser.MediaChooserActivity;
import com.belnolix.android.cloudnasfrontend.bus.FileCreateFolderBusOperation;
import com.belnolix.android.cloudnasfrontend.dialogs.CancelPersistentToast;
import com.belnolix.android.cloudnasfrontend.dialogs.FileNameDialog;
import com.belnolix.android.cloudnasfrontend.dialogs.PersistentToast;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.util.List;

/**
 * Contains method operation about adding files and folders.
 *
 */
public class OpCreateDelegate {

	protected OpCreateDelegate() {}

	/**
	 * Displays a dialog asking for creating options where you pick files/folders.
	 */
	protected static void createFile(final FileExplorerActivity fileExplorerActivity) {
		// Any multiple selection is dropped before the creation dialog.
		SelectionDelegate.deselectMultiple(fileExplorerActivity);
	
		// When over quota, OK on the warning continues to the creation dialog and Cancel stops.
		if(isOverQuota(fileExplorerActivity.daoConnection)){
			displayOverQuotaDialog(fileExplorerActivity, fileExplorerActivity.daoConnection, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					displayCreateDialog(fileExplorerActivity);
				}
			});
		}
		else {
			displayCreateDialog(fileExplorerActivity);
		}	
	}

	/**
	 * Displays a name dialog which asks the user to input a folder name, then creates the folder.
	 */
	protected static void createFolder(final FileExplorerActivity fileExplorerActivity) {
		FileNameDialog newFolderDialog = new FileNameDialog(fileExplorerActivity, R.string.fileexplorer_createfolder, 1,
				fileExplorerActivity.currentPath, new FileNameDialog.ReadyListener() {	
			
			@Override
			public void ready(String filename, int typeDialog) {
				// A null name does nothing.
				if(filename != null){
					// typeDialog 1 is the value this dialog was built with. A name that already
					// exists but fits the limit is ignored without a message.
					if(typeDialog == 1 && !isPresent(fileExplorerActivity, filename)
							&& isWhithinLimit(fileExplorerActivity.currentPath, filename)) {
						FileCreateFolderBusOperation createFolderMessage = 
								new FileCreateFolderBusOperation(fileExplorerActivity.daoManager, 
										fileExplorerActivity.getApplicationContext(), filename, fileExplorerActivity.currentPath);
						//Queue the folder creation and show the new folder item.
						fileExplorerActivity.service.addAndExecute(createFolderMessage);
						EventOperationDelegate.addFolderItem(fileExplorerActivity, filename, fileExplorerActivity.currentPath);
					} else if(!isWhithinLimit(fileExplorerActivity.currentPath, filename)) {
					    
                        String message = fileExplorerActivity.getResources().getString(R.string.fileexplorer_toolongerror);
                        PersistentToast persistentToast = PersistentToast.makeText(fileExplorerActivity, message, 
                                new PersistentToast.Style(Color.WHITE, R.color.neutral), R.layout.persistent_toast_sticky);
                        persistentToast.setLayoutGravity(Gravity.BOTTOM);
                        View view = persistentToast.getView();
                        View button = view.findViewById(R.id.remove_btn);
                        button.setOnClickListener(new CancelPersistentToast(persistentToast));
                        persistentToast.show();
					}
				}
			}
		});
		newFolderDialog.show();
	}

	/**
	 * Displays a dialog to create a folder or to pick media or files to upload.
	 */
	protected static void displayCreateDialog(final FileExplorerActivity fileExplorerActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fileExplorerActivity);
		builder.setTitle(R.string.fileexplorer_pickfile);
		builder.setItems(R.array.fileexplorer_pickfilelistcreate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
				// which is the index in R.array.fileexplorer_pickfilelistcreate: 0 creates a
				// folder, 1 opens the media chooser, 2 the file chooser; the array order must
				// match.
				if(which == 0){
					createFolder(fileExplorerActivity);
				}
				else  if(which == 1){
					//Intent to the media chooser
					Intent mediaChooserIntent = new Intent(fileExplorerActivity, MediaChooserActivity.class); 
					// Both choosers receive the current path as "extra.destination".
					mediaChooserIntent.putExtra("extra.destination",fileExplorerActivity.currentPath);
					fileExplorerActivity.startActivity(mediaChooserIntent);
				}
				else if(which == 2){	
					//Intent to the file chooser.
					Intent fileChooserIntent = new Intent(fileExplorerActivity, FileChooserActivity.class);
					fileChooserIntent.putExtra("extra.destination", fileExplorerActivity.currentPath);
					fileExplorerActivity.startActivity(fileChooserIntent);
				} 
		}});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Display an overQuota dialog informing the user that he reach his quota.
	 * And provide him a ok button and a dismiss button.
	 * @param activity
	 */
	public static void displayOverQuotaDialog(Activity activity, DaoConnection connexion, DialogInterface.OnClickListener listener){
		// Re-checks the quota, so when not over quota no dialog appears and the listener is never
		// called.
		if(isOverQuota(connexion)){
			new AlertDialog.Builder(activity)
			.setTitle(R.string.fileexplorer_overquota)
			.setMessage(activity.getResources().getString(R.string.fileexplorer_overquota_message))
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();				
				}
			}).create().show();
		}
	}

	/**
	 * Return true if davSize > davCapacity.
	 * @param connexion
	 * @return true if davSize > davCapacity and davSize > 0, davCapacity > 0
	 */
	public static boolean isOverQuota(DaoConnection connexion){

		// Zero or negative values never count: size 120 with capacity 100 is over quota, capacity
		// 0 never is.
		return connexion.getDavSize() > 0
				&& connexion.getDavCapacity() > 0
				&& connexion.getDavSize() > connexion.getDavCapacity();
	}

	/**
	 * Determine if a folder with the same name exists.
	 * @param fileExplorerActivity 
	 * @param filename the filename that will be checked.
	 * @return true if an item with the same name exists.
	 */
	private static boolean isPresent(FileExplorerActivity fileExplorerActivity, String filename) {
		boolean isPresent = false;
		List<FileItem> currentFileList = fileExplorerActivity.currentItems.getFileItem();
		for (FileItem item : currentFileList){
			// Listed directory names end with '/', pending items are compared by the bare name;
			// both must sit in the current path.
			if(item.getName().equals(filename + '/') && item.getPathWithoutLastSlash().equals(StringUtils.stripLastSlash(fileExplorerActivity.currentPath))) { 
				isPresent = true;
				break;
			}
		}

		if(!isPresent) {
			for (FileItem item : fileExplorerActivity.pendingItems.getFileItem()){
				if(item.getName().equals(filename) && item.getPathWithoutLastSlash().equals(StringUtils.stripLastSlash(fileExplorerActivity.currentPath))) {
					isPresent = true;
					break;
				}
			}
		}
		return isPresent;
	}

	/**
	 * Determine if the full path of the new item is at most 1000 characters long.
	 */
	private static boolean isWhithinLimit(String currentPath, String filename) {
		// The limit is inclusive and counts the added separator: "/default/" and "a" are measured
		// as "/default//a", 11 characters.
		return (currentPath + "/" + filename).length() <= 1000;
	}
	
	/**
	*Update the ui when an upload starts.
	*/

	protected static void startUpload (FileExplorerActivity fileExplorerActivity) {
		// Two separate flags: isUploading on the activity is cleared while activityTask.isInUpload
		// is set.
		fileExplorerActivity.isUploading = false;
		// Progress is reset to 0 before the dialog is shown so an earlier value does not appear.
		fileExplorerActivity.activityTask.progressDialog.setProgress(0);
		fileExplorerActivity.activityTask.progressDialog.show();
		fileExplorerActivity.activityTask.adapter.clear();
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();			
		fileExplorerActivity.displayInProgress(true);
		fileExplorerActivity.activityTask.isInUpload = true;
	}
}
