/*
 * Handles the buttons of the publish dialog for one item that already has a publication. Cancel,
 * copy and share act on the URL text in the dialog and close it, clearing activityTask.isInDialog
 * before the dismiss. Delete runs DeletePublishFileTask, keeps the dialog open in its in-progress
 * state and drops the item's entry from the local list of published items. Send closes the dialog,
 * looks the publication up in the background behind a progress dialog, and then offers SMS or
 * email for the URL that was in the field.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solvelia.api.model.account.Link;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaUIAsyncTask;
import com.belnolix.android.cloudnasfrontend.task.DeletePublishFileTask;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.ws.api.OvhWsException;

public class DestroyPublicationListener implements PublishDialog.ReadyListener {
	private final FileExplorerActivity	fileExplorerActivity;
	private final FileItem				item;

	/**
	 * The item is the entry whose publication the dialog shows; delete and send both read it, and
	 * send passes it on to the SMS or email helpers.
	 */
	protected DestroyPublicationListener(final FileExplorerActivity fileExplorerActivity, final FileItem currentItem) {
		item = currentItem;
		this.fileExplorerActivity = fileExplorerActivity;
	}

	@Override
	public void cancel() {
		fileExplorerActivity.activityTask.isInDialog = false;
		fileExplorerActivity.activityTask.operationDialog.dismiss();
	}

	@Override
	public void copy() {
		// The current text of the dialog's field is copied, not a value held by this listener.
		final EditText urlField = (EditText) fileExplorerActivity.activityTask.operationDialog.findViewById(R.id.publishdialog_edittext);
		// ClipData and android.content.ClipboardManager exist only from Honeycomb, so older
		// devices go through android.text.ClipboardManager.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) fileExplorerActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			final android.content.ClipData clip = android.content.ClipData.newPlainText(null, urlField.getText());
			clipboard.setPrimaryClip(clip);
		} else {
			final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) fileExplorerActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(urlField.getText());
		}
		fileExplorerActivity.activityTask.isInDialog = false;
		fileExplorerActivity.activityTask.operationDialog.dismiss();

	}

	@Override
	public void delete() {
		/* Compute current viewport */
		fileExplorerActivity.currentListViewReposition = true;
		// The top offset of the first visible row is stored so the list can be put back in place
		// later; an empty list has no child, and the offset is then 0.
		final View v = fileExplorerActivity.getListView().getChildAt(0);
		fileExplorerActivity.currentListViewTop = (v == null) ? 0 : v.getTop();

		/* Compute new path */
		String path = item.getFullPath();
		// A directory loses its trailing slash, then the default URI prefix is cut off. With a
		// full path of the default URI followed by "/docs/", dirname becomes "/docs". The full
		// path must start with the default URI, or substring throws.
		if (item.isDir() && path.endsWith("/"))
			path = (String) path.subSequence(0, path.length() - 1);
		final String dirname = path.substring(fileExplorerActivity.daoConnection.getDefaultUri().length());

		// The task runs asynchronously, so the dialog stays open (isInDialog true) and only
		// switches to its in-progress state here.
		new DeletePublishFileTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.cloudnasProxy, fileExplorerActivity.async).execute(dirname);
		fileExplorerActivity.activityTask.isInDialog = true;
		((PublishDialog) fileExplorerActivity.activityTask.operationDialog).setInProgressState();
		// A local entry matches when connection URI + "/" + container + entry URI equals the
		// item's untrimmed full path. Only the first match is removed, and the break ends the
		// for-each right after the removal, so the loop never resumes over a changed list.
		if (fileExplorerActivity.daoConnection.getPublishedItem() != null && fileExplorerActivity.daoConnection.getPublishedItem().size() > 0)
			for (final LocalPublicationUrl lpu : fileExplorerActivity.daoConnection.getPublishedItem())
				if (lpu != null)
					if ((fileExplorerActivity.daoConnection.getUri() + "/" + lpu.getContainer() + lpu.getUri()).equals(item.getFullPath())) {
						fileExplorerActivity.daoConnection.getPublishedItem().remove(lpu);
						break;
					}
		// The adapter is told the data changed so the list redraws from the edited entries.
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
	}

	@Override
	public void ok(final int id, final String sep) {
		// nothing
	}

	@Override
	public void send(final String long_url, final String short_url) {

		// The URL is read before the dialog is dismissed because the SMS and email choices later
		// use this captured text, not long_url or the fetched Link.
		final EditText urlField = (EditText) fileExplorerActivity.activityTask.operationDialog.findViewById(R.id.publishdialog_edittext);
		final String url = urlField.getText().toString();
		fileExplorerActivity.activityTask.isInDialog = false;
		fileExplorerActivity.activityTask.operationDialog.dismiss();

		// The progress dialog stays up until onPostExecute, which dismisses it on both the success
		// and the failure branch.
		final ProgressDialog pd = ProgressDialog.show(fileExplorerActivity, "", fileExplorerActivity.getResources().getString(R.string.fileexplorer_loading));
		new SolveliaUIAsyncTask<String, Void, Link>() {

			@Override
			protected Link doInBackground(final String... params) {
				Link l = null;
				try {
					// params[0] is the long_url given to execute. Either exception leaves l null,
					// which onPostExecute turns into an error toast.
					l = fileExplorerActivity.cloudnasProxy.getPublication(params[0]);
				} catch (final OvhWsException e) {
					ErrorReporter.getInstance().reportException(e);
					Log.e("solveLia", "send publication error", e);
				} catch (final DeletedAccountException e) {
					ErrorReporter.getInstance().reportException(e);
					Log.e("solveLia", "send publication error", e);
					// A deleted account is removed from the device and the activity is finished,
					// on top of reporting the error.
					Authenticator.removeAccount(fileExplorerActivity.getBaseContext());
					fileExplorerActivity.finish();
				}
				return l;
			}

			@Override
			public SolveliaOperation<String, Void, Link> duplicate() {
				return null;
			}

			@Override
			public String getName() {
				return null;
			}

			@Override
			public int getType() {
				return 0;
			}

			@Override
			protected void onPostExecute(final Link result) {
				super.onPostExecute(result);
				// Choice index 0 sends by SMS and index 1 by email, each with an empty extra text.
				// Any other index leaves the choice dialog open.
				if (result != null) {
					pd.dismiss();
					final AlertDialog.Builder builder = new AlertDialog.Builder(fileExplorerActivity);
					builder.setTitle(R.string.fileexplorer_publish_send);
					builder.setSingleChoiceItems(fileExplorerActivity.getResources().getStringArray(R.array.fileexplorer_publish_send_methods), -1,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (which == 0) {
								OpPublicationDelegate.sendPublicationBySms(fileExplorerActivity, item, url, "");
								dialog.dismiss();
							} else if (which == 1) {
								OpPublicationDelegate.sendPublicationByEmail(fileExplorerActivity, item, url, "");
								dialog.dismiss();
							}
						}

					});
					builder.create();
					builder.show();
				} else {
					pd.dismiss();
					ToastMessage.toast(fileExplorerActivity, R.string.fileexplorer_errormessage);
				}
			}

		}.execute(long_url);

	}

	@Override
	public void share() {

		final EditText urlField = (EditText) fileExplorerActivity.activityTask.operationDialog.findViewById(R.id.publishdialog_edittext);
		final String url = urlField.getText().toString();
		// Plain text is shared through a chooser; the same string serves as the mail subject and
		// as the chooser title.
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, url);
		share.putExtra(Intent.EXTRA_SUBJECT, fileExplorerActivity.getResources().getString(R.string.fileexplorer_share));
		fileExplorerActivity.startActivity(Intent.createChooser(share, fileExplorerActivity.getResources().getString(R.string.fileexplorer_share)));
		fileExplorerActivity.activityTask.isInDialog = false;
		fileExplorerActivity.activityTask.operationDialog.dismiss();

	}

}
