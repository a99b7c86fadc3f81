/*
 * Static helpers that the file explorer's asynchronous tasks call to update a FileExplorerActivity
 * once work ends or progresses. They read and write the activity's activityTask state
 * (isInProgress, isInUpload, isInDialog, progressDialog, operationDialog) and its list fields, so
 * each post method both changes those flags and closes the matching dialog. Errors go through
 * postError, which maps the exception to a message with getErrorMessage. Publishing can run into a
 * not-activated account, which postExecuteActivate handles by offering activation on a background
 * thread.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.ws.api.OvhWsException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers updating the file explorer UI from the asynchronous tasks
 */
public class ASyncTaskDelegate {

	protected ASyncTaskDelegate() {

	}

	/**
	 * Maps an exception to a user message by type, checked in order: a RuntimeException comes
	 * first, and UnknownHostException is checked before IOException because it is an IOException
	 * and would otherwise get the generic I/O message. A RackSpaceException that wraps an original
	 * exception gets the no-host message only when that original is an UnknownHostException;
	 * otherwise the method returns null. A RackSpaceException whose original is null falls through
	 * to the later checks.
	 */
	public static String getErrorMessage(Exception e, Resources res) {
		if (e instanceof RuntimeException) {
			return res.getString(R.string.fileexplorer_errormessage_runtime);
		} else if (e instanceof UnknownHostException) {
			return res.getString(R.string.fileexplorer_errormessage_nohost);
		} else if (e instanceof RackSpaceException
				&& ((RackSpaceException) e).getOriginalException() != null) {
			if (((RackSpaceException) e).getOriginalException() instanceof UnknownHostException) {
				return res.getString(R.string.fileexplorer_errormessage_nohost);
			}
			return null;
		} else if (e instanceof IOException) {
			return res.getString(R.string.fileexplorer_errormessage_io);
		}
		return res.getString(R.string.fileexplorer_errormessage);
	}
	
	/**
	 * Requires activityTask.currentTask to be set.
	 */
	public static boolean isCancelled(FileExplorerActivity activity) {
		return activity.activityTask.currentTask.isCancelled();
	}

	/**
	 * Post to the UI in an error state
	 * 
	 * @param activity
	 * @param e
	 */
	protected static void postError(FileExplorerActivity activity, Exception e) {
		Log.e("solveLia", "Error getting file list", e);
		// Flags and dialogs are reset before the toast so that the UI leaves its busy state
		// whatever the error was.
		activity.activityTask.isInProgress = false;
		if (activity.activityTask.progressDialog != null
				&& activity.activityTask.progressDialog.isShowing()) {
			activity.activityTask.progressDialog.dismiss();
		}
		if (activity.activityTask.operationDialog != null
				&& activity.activityTask.operationDialog.isShowing()) {
			activity.activityTask.operationDialog.dismiss();
		}
		// The mapped message and the raw exception message are both passed on, and the mapped
		// message may be null (see getErrorMessage).
		ToastMessage.toast(activity,
				getErrorMessage(e, activity.getResources()), e.getMessage());
		activity.displayInProgress(false);

		// If no account of type "com.solvelia.v1" is left, the WebDAV connection is cleaned and the
		// user is sent back to StartActivity. finish() removes the explorer from the back stack.
		AccountManager accountManager = AccountManager.get(activity);
		Account[] acc = accountManager
				.getAccountsByType("com.solvelia.v1");
		// Zero accounts and a null array are treated the same way.
		if (acc == null || (acc != null && acc.length == 0)) {
			Intent intent = new Intent(activity, StartActivity.class);
			activity.daoConnection.cleanWebDavConnection();
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Closes any open operation dialog and shows a dialog saying publication is not activated. The
	 * positive button starts activation on a background thread, and the negative button only
	 * closes the dialog.
	 */
	public static void postExecuteActivate(final FileExplorerActivity fileExplorerActivity) {

		if (fileExplorerActivity.activityTask.operationDialog != null
				&& fileExplorerActivity.activityTask.operationDialog.isShowing()) {
			fileExplorerActivity.activityTask.operationDialog.dismiss();
			fileExplorerActivity.activityTask.isInDialog = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(fileExplorerActivity)
		.setTitle(R.string.fileexplorer_publish)
		.setIcon(R.drawable.ico_zzz)
		.setTitle(R.string.fileexplorer_publish)
		.setMessage(fileExplorerActivity.getResources().getString(R.string.fileexplorer_publish_notactivated))
		.setPositiveButton(R.string.generic_dismiss, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivation(fileExplorerActivity);
			}
		}).setNegativeButton(R.string.identification_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Refresh UI after the download task
	 * 
	 * @param activity
	 * @param result
	 */
	protected static void postExecuteDownload(FileExplorerActivity activity,
			String result) {
		activity.activityTask.isInProgress = false;
		// Assumes progressDialog is non-null, because it is dismissed without a check.
		activity.activityTask.progressDialog.dismiss();

		// A null result keeps the previous currentFile.
		if (result != null) {
			activity.currentFile = result;
		}
	}

	/**
	 * Refresh UI after the file list task (the listview is populated)
	 * 
	 * @param activity
	 * @param result
	 */
	protected static void postExecuteFileList(FileExplorerActivity activity,
			List<FileItem> result) {
		// Returns without touching the UI if the activity or any state needed below is missing, so
		// a late result after teardown has no effect.
		if (activity == null || activity.currentPath == null || activity.activityTask == null
				|| activity.daoConnection == null
				|| activity.daoConnection.getDefaultUri() == null) {
			return;
		}
		// A path shorter than the default URI cannot lie under it, so it is reset to the root. For
		// example, with a 20-character default URI and a 5-character path, currentPath becomes the
		// URI plus "/".
		if (activity.currentPath.length() < activity.daoConnection.getDefaultUri()
				.length()) {
			activity.currentPath = activity.daoConnection.getDefaultUri() + "/";
		}
		if (!activity.activityTask.isInProgress
				&& activity.activityTask.progressDialog.isShowing()) {
			activity.activityTask.progressDialog.dismiss();
		}
		// An upload that finished while the list was reloading is closed here, and both flags are
		// cleared.
		if (activity.activityTask.isInUpload
				&& activity.activityTask.progressDialog.isShowing()) {
			activity.activityTask.isInUpload = false;
			activity.activityTask.isInProgress = false;
			activity.activityTask.progressDialog.dismiss();
		}
		// Items are cleared before populateList so that the new result replaces the old list and
		// is not appended to it.
		activity.currentItems.getFileItem().clear();
		ListViewDelegate.populateList(activity, result);
		// Restores the scroll position saved before a publish (see CreatePublicationListener.ok),
		// and only once, because the flag is cleared afterwards.
		if (activity.currentListViewReposition) {
			activity.getListView().setSelectionFromTop(
					activity.currentListViewIndex, activity.currentListViewTop);
			activity.currentListViewReposition = false;
		}
		activity.mPullToRefreshAttacher.setRefreshComplete();

	}

	/**
	 * Refresh UI after the publication task (the folder is refresh and the url
	 * is (if exists) pushed to the dialog)
	 * 
	 * @param activity
	 * @param result
	 */
	public static void postExecutePublish(FileExplorerActivity activity,
			LocalPublicationUrl result) {

		// Refreshes the folder first, so a newly published item shows its state even when no
		// dialog is open any more.
		ListViewDelegate.refreshPath(activity, true);
		if (activity.activityTask.operationDialog != null
				&& activity.activityTask.operationDialog.isShowing()) {
			// A null result closes the dialog. Otherwise the cast assumes that operationDialog is
			// a PublishDialog, which then shows the URL and its done state.
			if (result == null) {
				activity.activityTask.operationDialog.dismiss();
				activity.activityTask.isInDialog = false;
			} else {
				((PublishDialog) activity.activityTask.operationDialog)
				.setPublication(result);
				((PublishDialog) activity.activityTask.operationDialog)
				.setDoneState();
			}
		}
	}

	/**
	 * Refresh UI after the upload task
	 * 
	 * @param activity
	 * @param result
	 */
	protected static void postExecuteUpload(FileExplorerActivity activity,
			FileItem result) {
		// A null result changes nothing, and the progress dialog stays open.
		if (result != null) {
			boolean found = false;
			// Matches by name only, so uploading over an existing file keeps one entry instead of
			// adding a duplicate.
			for (FileItem obj : activity.currentItems.getFileItem()) {
				if (result != null && result.getName().equals(obj.getName())) {
					found = true;
				}
			}
			if (!found) {
				activity.currentItems.getFileItem().add(result);
			}
			// ArrayList.clone gives a shallow copy, so populateList receives a different list
			// object than the one currentItems holds, while the FileItem objects are shared.
			ListViewDelegate.populateList(activity,
					(ArrayList<FileItem>) ((ArrayList<FileItem>) activity.currentItems
							.getFileItem()).clone());
			activity.activityTask.progressDialog.dismiss();
			activity.activityTask.isInUpload = false;
			activity.activityTask.isInProgress = false;
		}
	}

	/**
	 * A progress % is calculated by a doInBackground
	 * 
	 * @param activity
	 * @param taskId
	 * @param current
	 * @param total
	 */
	protected static void setProgressPercent(FileExplorerActivity activity, Integer taskId,
			long current, long total) {
		// Both values are cast to int, so the bar is only correct while current and total fit in
		// an int.
		activity.activityTask.isInProgress = true;
		activity.activityTask.progressDialog.setMax((int) total);
		activity.activityTask.progressDialog.setProgress((int) current);
	}

	/**
	 * Shows a cancelable spinner, then calls checkConnection and activate off the UI thread, and
	 * reports the outcome with a toast posted back to the UI thread.
	 */
	private static void startActivation(final FileExplorerActivity fileExplorerActivity) {
		final ProgressDialog dialog = new ProgressDialog(
				fileExplorerActivity);
		dialog.setCancelable(true);
		dialog.setMessage(fileExplorerActivity.getResources().getString(R.string.fileexplorer_loading));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				// Looper.prepare lets this thread create the Handler below.
				Looper.prepare();
				try {
					ConnectionManager.getInstance(fileExplorerActivity.getApplicationContext()).checkConnection();
					fileExplorerActivity.cloudnasProxy.activate();
				} catch (OvhWsException e) {
					Log.e("solveLia","cguThread error",e);
					error = e;
				}catch (IllegalArgumentException e) {
					Log.e("solveLia","cguThread error",e);
					error = e;
				}
				// Only the two caught exception types lead to the error toast.
				if (error == null) {
					fileExplorerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
								ToastMessage
								.toast(fileExplorerActivity,
										R.string.activation_email_done);
							}
						}
					});
				} else {
					fileExplorerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
								ToastMessage
								.toast(fileExplorerActivity,
										R.string.activation_email_error);
							}
						}
					});
				}
				// Posts a quit message and then runs the loop, so Looper.loop handles that one
				// message, returns, and the thread ends.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Looper.myLooper().quit();
					}
				});
				Looper.loop();
			}

		}).start();
	}
}
