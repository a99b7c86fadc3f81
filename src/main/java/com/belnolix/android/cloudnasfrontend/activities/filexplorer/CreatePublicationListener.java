/*
 * Handles the buttons of a PublishDialog for one FileItem. ok starts a PublishFileTask and puts
 * the dialog in its in-progress state; copy, send and share read the publication URL from the
 * dialog's edit text and then close the dialog. Each method that closes the dialog also clears
 * activityTask.isInDialog, and ok sets it, so the flag tracks whether the publish dialog is in
 * use.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishDialog;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.task.PublishFileTask;

public class CreatePublicationListener implements PublishDialog.ReadyListener {

	private final FileItem item;
	private final FileExplorerActivity fileExplorerActivity;

	public CreatePublicationListener(FileExplorerActivity fileExplorerActivity,FileItem item) {
		this.item = item;
		this.fileExplorerActivity=fileExplorerActivity;
	}

	@Override
	public void cancel() {
		// Closes the dialog only when it is showing, so a second cancel does nothing.
		if (fileExplorerActivity.activityTask.operationDialog != null
				&& fileExplorerActivity.activityTask.operationDialog.isShowing()) {
			fileExplorerActivity.activityTask.isInDialog = false;
			fileExplorerActivity.activityTask.operationDialog.dismiss();
		}

	}

	@Override
	public void copy() {
		final EditText editText = ((EditText) fileExplorerActivity.activityTask.operationDialog.findViewById(R.id.publishdialog_edittext));
		// ClipData and the content ClipboardManager exist from API 11 on, and older versions take
		// the text clipboard branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) fileExplorerActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(null, editText.getText());
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard; // deprecated,
			// but the only
			// one working on
			// android <3.x
			clipboard = (android.text.ClipboardManager) fileExplorerActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(editText.getText());
		}
		if (fileExplorerActivity.activityTask.operationDialog != null
				&& fileExplorerActivity.activityTask.operationDialog.isShowing()) {
			fileExplorerActivity.activityTask.isInDialog = false;
			fileExplorerActivity.activityTask.operationDialog.dismiss();
		}

	}

	/**
	 * Deleting a publication has no behaviour in this listener.
	 */
	@Override
	public void delete() {

	}

	@Override
	public void ok(int delay, String password) {
		// Strips the connection's default URI prefix from the full path. For example, a
		// 10-character default URI and a 25-character full path leave the last 15 characters as
		// the subfolder.
		String subfolder = item.getFullPath().substring(
				fileExplorerActivity.daoConnection.getDefaultUri().length());
		// Saves the pixel offset of the first visible row. postExecuteFileList uses it, together
		// with currentListViewIndex, to restore the scroll after the refresh that follows
		// publishing.
		fileExplorerActivity.currentListViewReposition = true;
		final View c = fileExplorerActivity.getListView().getChildAt(0);
		fileExplorerActivity.currentListViewTop = (c == null) ? 0 : c.getTop();

		PublishFileTask task = new PublishFileTask(
				fileExplorerActivity.getApplicationContext(),
				fileExplorerActivity.cloudnasProxy,fileExplorerActivity.daoConnection, fileExplorerActivity.async);
		// The task reads its parameters by position: subfolder, "dir" or "file", connection id,
		// delay as text, and password.
		task.execute(new String[] {
				subfolder,
				item.isDir() ? "dir" : "file",
						fileExplorerActivity.daoConnection.getId(), Integer.toString(delay),
						password });

		fileExplorerActivity.activityTask.isInDialog = true;
		((PublishDialog) fileExplorerActivity.activityTask.operationDialog)
		.setInProgressState();
	}

	@Override
	public void send(String title,String body) {
		// The URL is read before the dialog is dismissed, because the edit text belongs to that
		// dialog.
		String publication = ((EditText)fileExplorerActivity.activityTask.operationDialog
				.findViewById(R.id.publishdialog_edittext)).getText()
				.toString();
		fileExplorerActivity.activityTask.isInDialog = false;

		fileExplorerActivity.activityTask.operationDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(fileExplorerActivity);

		builder.setTitle(R.string.fileexplorer_publish_send);

		final String fpublication=publication;
		final String fbody=body;
		
		// No item is preselected (-1). Index 0 sends by SMS and index 1 by email; any other index
		// leaves the choice dialog open.
		builder.setSingleChoiceItems(
				fileExplorerActivity.getResources().getStringArray(R.array.fileexplorer_publish_send_methods),
				-1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							OpPublicationDelegate.sendPublicationBySms(
									fileExplorerActivity,
									item, fpublication, fbody);
							dialog.dismiss();
						} else if (which == 1) {
							OpPublicationDelegate.sendPublicationByEmail(
									fileExplorerActivity,
									item, fpublication, fbody);
							dialog.dismiss();
						}
					}
				});

		builder.create();
		builder.show();

	}

	@Override
	public void share() {

		String publication = ((EditText) fileExplorerActivity.activityTask.operationDialog
				.findViewById(R.id.publishdialog_edittext)).getText().toString();
		// Shares the URL as plain text through the system chooser, and closes the publish dialog
		// without waiting for the chosen app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, publication);

		fileExplorerActivity
				.startActivity(Intent.createChooser(
						intent,
						fileExplorerActivity.getResources().getString(R.string.fileexplorer_share)));
		fileExplorerActivity.activityTask.isInDialog = false;
		fileExplorerActivity.activityTask.operationDialog.dismiss();
	}

}
