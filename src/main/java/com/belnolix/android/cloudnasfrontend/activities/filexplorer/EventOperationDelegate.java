/*
 * Turns bus messages into actions on a FileExplorerActivity through static handlers.
 * receiveOperation dispatches new download, move and upload requests to the activity's service and
 * adds placeholder FileItems to pendingItems. The progress, complete, cancel and error handlers
 * then find those placeholders by full path and update their status, size, mime and dates. The
 * list is repopulated only when an affected item lies in currentPath and activityTask.isWaiting is
 * false. A placeholder must be added before later messages for its path can find it; without a
 * match those messages change nothing.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.view.View;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.FileCancelMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileCompleteMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileCreateFolderBusOperation;
import com.belnolix.android.cloudnasfrontend.bus.FileDownloadBusOperation;
import com.belnolix.android.cloudnasfrontend.bus.FileErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileProgressMessage;
import com.belnolix.android.cloudnasfrontend.bus.FileUploadBusOperation;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileTaskMessage;
import com.belnolix.android.cloudnasfrontend.task.RenameTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class EventOperationDelegate {

	/***
	 * Default constructor
	 * **/
	protected EventOperationDelegate() {
	}

	/***
	 * Add new item in pending list.
	 */
	private static void addFileItem(final FileExplorerActivity fileExplorerActivity, final String name, final String dest, final int status) {

		// The item name is the undecoded last element of name. Full path and key are equal, built
		// from dest without its trailing slash, then "/", then the decoded last element of that
		// item name, so "dest/" and "dest" give the same path. Callers pass status 2 for uploads
		// and 7 for move placeholders, and repaint the list themselves.
		final FileItem item = new FileItem();
		item.setCreationDate(Calendar.getInstance());
		item.setStatus(status);
		item.setName(StringUtils.splitToLastElementUndecoded(name));
		item.setLastModifiedDate(Calendar.getInstance());
		final String lastElement = StringUtils.splitToLastElement(item.getName());
		item.setFullPath(StringUtils.stripLastSlash(dest) + "/" + lastElement);
		item.setKey(StringUtils.stripLastSlash(dest) + "/" + lastElement);
		fileExplorerActivity.pendingItems.getFileItem().add(item);
	}

	/***
	 * Add a new folder item in pending items and refresh the list
	 */
	protected static void addFolderItem(final FileExplorerActivity fileExplorerActivity, final String name, final String dest) {
		// Unlike addFileItem, the full path appends name unchanged rather than its last element.
		// Status 2 makes the item count in getNumberOfOpInProgress, and the list is repopulated at
		// once.
		final FileItem item = new FileItem();
		item.setCreationDate(Calendar.getInstance());
		item.setLastModifiedDate(Calendar.getInstance());
		item.setMime("application/directory");
		item.setStatus(2);
		item.setName(StringUtils.splitToLastElementUndecoded(name));
		item.setFullPath(StringUtils.stripLastSlash(dest) + "/" + name);
		item.setKey(StringUtils.stripLastSlash(dest) + "/" + name);
		fileExplorerActivity.pendingItems.getFileItem().add(item);
		ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());

	}

	/**
	 * Cancel the current download
	 */
	private static void cancelDownload(final FileExplorerActivity fileExplorerActivity, final FileCancelMessage message) {
		// Every download-type operation is cancelled, not only the one at the message's path.
		Log.d("solveLia", "Received cancellation of download " + message.getFullPath());
		fileExplorerActivity.service.cancelOperationsType(R.string.operation_download);
		fileExplorerActivity.activityTask.isInDownloadDialog = false;
	}

	/***
	 * Cancel upload.
	 */
	protected static void cancelUpload(final FileExplorerActivity fileExplorerActivity, final FileCancelMessage message) {
		// Scans backward and stops at the first item whose full path matches. isTodisplay reflects
		// only the items scanned up to that point. The matched item is removed under the
		// pendingItems lock and then marked 4. The repaint is posted with runOnUiThread, so the
		// caller need not be on the UI thread.
		final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
		boolean isTodisplay = false;
		for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
			final FileItem item = fileExplorerActivity.pendingItems.getFileItem().get(i);
			if (item.getPathWithoutLastSlash().equals(current))
				isTodisplay = true;
			if (item.getFullPath().equals(message.getFullPath())) {
				synchronized (fileExplorerActivity.pendingItems) {
					fileExplorerActivity.pendingItems.getFileItem().remove(item);
				}
				item.setStatus(4);
				break;
			}
		}
		/* Do not display if currently navigating in wait mode */
		if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting)
			fileExplorerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
				}
			});
	}

	/***
	 * Find how many pending operation are not completed.
	 */
	protected static int getNumberOfOpInProgress(final List<FileItem> list) {
		// A null list gives 0, and only status 2 is counted. For statuses [2, 5, 2] the result is
		// 2.
		int i = 0;
		if (list != null)
			for (final FileItem item : list)
				if (item.getStatus() == 2)
					i++;
		return i;
	}

	/***
	 * Ping the service defined in argument
	 * 
	 * @param service
	 *            so UPLOAD or DOWNLOAD
	 */
	private static void ping(final FileExplorerActivity fileExplorerActivity, final String service) {
		// The event type is set and the ping sent on a new thread, so the caller does not wait on
		// it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fileExplorerActivity.event.setType(service);
				fileExplorerActivity.applicationCommon.ping(fileExplorerActivity.event);
			}
		}).start();
	}

	/**
	 * Process download : cancel running downloads and queue the requested ones
	 */
	private static void processEventDownload(final FileExplorerActivity fileExplorerActivity, final FileTaskMessage fileTaskMessage) {
		// All running downloads are cancelled first, so only this request's downloads stay queued.
		// The message arrays run in parallel by index. Mime is parsed as int and size as long, and
		// a non-numeric entry throws NumberFormatException.
		fileExplorerActivity.service.cancelOperationsType(R.string.operation_download);
		for (int i = 0; i < fileTaskMessage.getItemName().length; i++) {
			final FileDownloadBusOperation operation = new FileDownloadBusOperation(fileExplorerActivity.daoManager, fileExplorerActivity.getApplicationContext(), fileTaskMessage
					.getItemDest()[i], fileTaskMessage.getItemName()[i], Integer.parseInt(fileTaskMessage.getItemMime()[i]), Long.parseLong(fileTaskMessage.getItemSize()[i]),
					fileExplorerActivity.daoConnection.getEmail());
			fileExplorerActivity.service.addAndExecute(operation);
		}
	}

	/***
	 * Process move service : launch the rename and update pending item and current item.
	 */
	private static void processEventMove(final FileExplorerActivity fileExplorerActivity, final FileTaskMessage fileTaskMessage) {
		// Only index 0 is used. Any publication on the source is removed before the rename starts.
		OpPublicationDelegate.deletePublicationIndirect(fileExplorerActivity, fileTaskMessage.getItemName()[0]);
		final String name = fileTaskMessage.getItemName()[0];
		final String dest = fileTaskMessage.getItemDest()[0];
		final String mime = fileTaskMessage.getItemMime()[0];
		final String size = fileTaskMessage.getItemSize()[0];
		final RenameTask fmmt = new RenameTask(fileExplorerActivity.getApplicationContext(), fileExplorerActivity.daoManager);
		fmmt.execute(name, dest, mime, size);
		/* Mark the source item */
		for (final FileItem fi : fileExplorerActivity.currentItems.getFileItem())
			if (fi.getFullPath().equals(name)) {
				fi.setStatus(6);
				break;
			}
		/* Create 2 virtual pending items for source and destination */
		final String simpleName = StringUtils.splitToLastElement(name);
		// The parent is the name without its trailing undecoded last element. For "/a/b/c.txt" with
		// simpleName "c.txt" it is "/a/b/".
		final String parentFolder = name.substring(0, name.length() - StringUtils.splitToLastElementUndecoded(name).length());
		// Both placeholders carry status 7: the source one in its parent folder, and the
		// destination one in the destination's parent.
		addFileItem(fileExplorerActivity, simpleName, parentFolder, 7);
		final String simpleDestName = StringUtils.splitToLastElement(dest);
		// dest ends with the typed name encoded, so its encoded length is cut.
		final String destParentFolder = dest.substring(0, dest.length() - StringUtils.splitToLastElementUndecoded(dest).length());
		addFileItem(fileExplorerActivity, simpleDestName, destParentFolder, 7);

		/* Repaint the whole list */
		if (fileTaskMessage.getItemName().length > 0) {
			fileExplorerActivity.supportInvalidateOptionsMenu();
			ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
		}
	}

	/**
	 * Process upload : push file to the cloud and refresh the view
	 */
	private static void processEventUpload(final FileExplorerActivity fileExplorerActivity, final FileTaskMessage fileTaskMessage) {
		// Entries whose mime string equals "4" are created as folders; all others are uploaded.
		final String folderMime = Integer.toString(4);
		String name;
		String dest;
		for (int i = 0; i < fileTaskMessage.getItemName().length; i++) {
			name = fileTaskMessage.getItemName()[i];
			dest = fileTaskMessage.getItemDest()[i];
			// A shared entry that yielded no path leaves its slot null and is skipped.
			if (name == null) {
				continue;
			}
			if (folderMime.equals(fileTaskMessage.getItemMime()[i])) {
				final FileCreateFolderBusOperation operation = new FileCreateFolderBusOperation(fileExplorerActivity.daoManager, fileExplorerActivity.getApplicationContext(), name, dest);
				fileExplorerActivity.service.addAndExecute(operation);
				addFolderItem(fileExplorerActivity, name, dest);
			} else {
				// Each file gets an upload operation and a status-2 placeholder, so
				// getNumberOfOpInProgress counts it until completion changes the status.
				final FileUploadBusOperation operation = new FileUploadBusOperation(fileExplorerActivity.daoManager, fileExplorerActivity.getApplicationContext(), name, dest, false,
						fileExplorerActivity.daoConnection.getEmail());
				fileExplorerActivity.service.addAndExecute(operation);
				addFileItem(fileExplorerActivity, name, dest, 2);
			}
		}

		/* Repaint the whole list */
		if (fileTaskMessage.getItemName().length > 0) {
			fileExplorerActivity.supportInvalidateOptionsMenu();
			ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
		}
	}

	/***
	 * Receive the canceled event (download / upload)
	 */
	protected static void receiveCanceled(final FileExplorerActivity fileExplorerActivity, final FileCancelMessage event) {
		// Messages with any other direction are ignored.
		if (event.getCurrentDirection() == R.string.operation_upload)
			cancelUpload(fileExplorerActivity, event);
		else if (event.getCurrentDirection() == R.string.operation_download)
			cancelDownload(fileExplorerActivity, event);
	}

	/***
	 * Receive the complete event
	 */
	protected static void receiveComplete(final FileExplorerActivity fileExplorerActivity, final FileCompleteMessage event) {
		// Whatever the direction, the options menu is invalidated afterwards.
		switch (event.getCurrentDirection()) {
		case R.string.operation_create:
			receiveCompleteCreate(fileExplorerActivity, event);
			break;
		case R.string.operation_download:
			fileExplorerActivity.activityTask.isInDownloadDialog = false;
			Log.d("solveLia", "Download complete starting mms to " + event.getCurrentName());
			// The completed file's name is kept in currentFile before mMs.connect() is called.
			fileExplorerActivity.currentFile = event.getCurrentName();
			fileExplorerActivity.mMs.connect();
			break;
		case R.string.operation_move:
			receiveCompleteMove(fileExplorerActivity, event);
			break;
		case R.string.operation_upload:
			receiveCompleteUpload(fileExplorerActivity, event);
			break;
		default:
			break;
		}
		fileExplorerActivity.supportInvalidateOptionsMenu();
	}

	/* =============================================
	 * 			Event operation section
	 * ============================================= */

	/***
	 * Receive complete create event operation
	 */
	private static void receiveCompleteCreate(final FileExplorerActivity fileExplorerActivity, final FileCompleteMessage event) {
		// Scans backward. A placeholder matches when fileSplitEncode of its full path equals the
		// event's path. On the first match it takes the event's mime and time and status 5, and
		// the method returns. An encoding or parse failure for one item is logged, and the scan
		// goes on.
		final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
		boolean isTodisplay = false;
		for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
			final FileItem item = fileExplorerActivity.pendingItems.getFileItem().get(i);
			if (item.getPathWithoutLastSlash().equals(current))
				isTodisplay = true;
			Log.d("solveLia", "Comparing full path after folder creation 1 " + item.getFullPath());
			Log.d("solveLia", "Comparing full path after folder creation 2 " + event.getFullPath());
			try {
				if (StringUtils.fileSplitEncode(item.getFullPath()).equals(event.getFullPath())) {
					Log.d("solveLia", "Comparing full path after folder found match ");
					item.setMime(event.getCurrentMime());
					item.setStatus(5);
					final Calendar modified = Calendar.getInstance();
					modified.setTime(event.getTime());
					item.setLastModifiedDate(modified);
					if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting)
						ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
					return;
				}
			} catch (UnsupportedEncodingException e) {
				Log.d("solveLia", "UnsupportedEncodingException Comparing full path after folder creation " + item.getFullPath());
			} catch (ParseException e) {
				Log.d("solveLia", "ParseException Comparing full path after folder creation " + item.getFullPath());
			}
		}
	}

	/***
	 * Receive complete move event
	 */
	private static void receiveCompleteMove(final FileExplorerActivity fileExplorerActivity, final FileCompleteMessage event) {
		final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
		// The destination's pending item holds the name decoded (see processEventMove).
		final String dest = event.getCurrentDestination();
		// Rebuilds the destination path the way processEventMove built its placeholder: the
		// undecoded last element is cut off and the decoded last element appended, so the string
		// comparison below can match.
		final String destPath = dest.substring(0, dest.length() - StringUtils.splitToLastElementUndecoded(dest).length())
				+ StringUtils.splitToLastElement(dest);
		boolean isTodisplay = false;
		boolean updateAttributes = false;
		for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
			final FileItem item = fileExplorerActivity.pendingItems.getFileItem().get(i);
			if (item.getPathWithoutLastSlash().equals(current))
				isTodisplay = true;
			// There is no break: every pending item is checked, so both the source and the
			// destination placeholder can be updated in one pass. The source gets status 6 here
			// and in currentItems, and the destination takes the event's size, time, mime and
			// status 5.
			if (item.getFullPath().equals(event.getCurrentName())) {
				item.setStatus(6);
				if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting)
					updateAttributes = true;
				for (final FileItem fileItem : fileExplorerActivity.currentItems.getFileItem())
					if (fileItem.getFullPath().equals(event.getCurrentName())) {
						fileItem.setStatus(6);
						break;
					}
			} else if (item.getFullPath().equals(destPath)) {
				final Calendar modified = Calendar.getInstance();
				modified.setTime(event.getTime());
				item.setSize(event.getCurrentSize());
				item.setLastModifiedDate(modified);
				item.setMime(event.getCurrentMime());
				item.setStatus(5);
				if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting)
					updateAttributes = true;
			}
		}
		// The list is repopulated only if a match lies in the current folder while not waiting.
		// Otherwise, a source path ending in "/" triggers a fresh fetch of the path.
		if (updateAttributes)
			ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
		// A folder rename (source ending with "/") emptied the list: it is fetched again.
		else if (event.getCurrentName().endsWith("/"))
			ListViewDelegate.refreshPath(fileExplorerActivity, true);
	}

	/***
	 * Receive complete upload event
	 */
	private static void receiveCompleteUpload(final FileExplorerActivity fileExplorerActivity, final FileCompleteMessage event) {
		final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
		boolean isTodisplay = false;
		// Matches by encoded full path like receiveCompleteCreate. On the first match the event
		// size is also added to the connection's dav size, under its lock, so concurrent updates
		// add up. The first visible position and its top offset are saved before populateList and
		// restored after, so the view stays where the user left it.
		for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
			final FileItem item = fileExplorerActivity.pendingItems.getFileItem().get(i);
			if (item.getPathWithoutLastSlash().equals(current))
				isTodisplay = true;
			try {
				if (StringUtils.fileSplitEncode(item.getFullPath()).equals(event.getFullPath())) {
					final Calendar modified = Calendar.getInstance();
					modified.setTime(event.getTime());
					item.setSize(event.getCurrentSize());
					item.setLastModifiedDate(modified);
					item.setMime(event.getCurrentMime());
					item.setStatus(5);
					synchronized (fileExplorerActivity.daoConnection) {
						fileExplorerActivity.daoConnection.setDavSize(fileExplorerActivity.daoConnection.getDavSize() + event.getCurrentSize());
					}
					if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting) {
						final int firstVisiblePosition = fileExplorerActivity.getListView().getFirstVisiblePosition();
						final View v = fileExplorerActivity.getListView().getChildAt(0);
						final int top = (v == null) ? 0 : v.getTop();
						ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
						fileExplorerActivity.getListView().setSelectionFromTop(firstVisiblePosition, top);
					}
					break;
				}
			} catch (UnsupportedEncodingException e) {
				Log.d("solveLia", "UnsupportedEncodingException Comparing full path after file upload" + item.getFullPath());
			} catch (ParseException e) {
				Log.d("solveLia", "ParseException Comparing full path after fileupload " + item.getFullPath());
			}
		}
	}

	/**
	 * Receive error event
	 */
	protected static void receiveError(final FileExplorerActivity fileExplorerActivity, final FileErrorMessage event) {
		// Only upload errors are handled; create errors do nothing. Cancelling the failed path's
		// operations runs on a separate thread.
		if (event.getCurrentDirection() == R.string.operation_upload) {
			/* Cancel the operations of the failed file */
			new Thread(new Runnable() {
				@Override
				public void run() {
					fileExplorerActivity.service.cancelOperations(event.getFullPath());
				}
			}).start();
			final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
			boolean isTodisplay = false;
			for (int i = fileExplorerActivity.pendingItems.getFileItem().size() - 1; i >= 0; i--) {
				final FileItem item = fileExplorerActivity.pendingItems.getFileItem().get(i);
				if (item.getPathWithoutLastSlash().equals(current))
					isTodisplay = true;
				// There is no break: every pending item with the failed path is removed from both
				// pendingItems and currentItems, each under its own lock, and then marked 4.
				if (event.getFullPath().equals(item.getFullPath())) {
					synchronized (fileExplorerActivity.pendingItems) {
						fileExplorerActivity.pendingItems.getFileItem().remove(item);
					}
					synchronized (fileExplorerActivity.currentItems) {
						fileExplorerActivity.currentItems.getFileItem().remove(item);
					}
					item.setStatus(4);
				}
			}
			/* Do not display if currently navigating in wait mode */
			if (isTodisplay && !fileExplorerActivity.activityTask.isWaiting)
				ListViewDelegate.populateList(fileExplorerActivity, fileExplorerActivity.currentItems.getFileItem());
			// The toast shows the error title together with the message of the event's exception.
			ToastMessage.toast(fileExplorerActivity, fileExplorerActivity.getResources().getString(R.string.fileexplorer_error), event.getError().getMessage());
			fileExplorerActivity.supportInvalidateOptionsMenu();
		} else if (event.getCurrentDirection() == R.string.operation_create) {

		}
	}

	/**
	 * Receive new request to process it.
	 */
	protected static void receiveOperation(final FileExplorerActivity fileExplorerActivity, final FileTaskMessage fileTaskMessage) {
		// Nothing happens for a null message, null or empty names, or a null first type. Only the
		// first entry's type is parsed, and it decides the handling of the whole message. Download
		// and upload send a ping before processing; move does not.
		if (fileTaskMessage != null)
			if (fileTaskMessage.getItemName() != null && fileTaskMessage.getItemName().length > 0 && fileTaskMessage.getItemType()[0] != null)
				switch (Integer.parseInt(fileTaskMessage.getItemType()[0])) {
				case R.string.operation_download:
					ping(fileExplorerActivity, "DOWNLOAD");
					processEventDownload(fileExplorerActivity, fileTaskMessage);
					break;
				case R.string.operation_move:
					processEventMove(fileExplorerActivity, fileTaskMessage);
					break;
				case R.string.operation_upload:
					ping(fileExplorerActivity, "UPLOAD");
					processEventUpload(fileExplorerActivity, fileTaskMessage);
					break;
				default:
					break;
				}
	}

	/***
	 * Receive the progress event
	 */
	protected static void receiveProgress(final FileExplorerActivity fileExplorerActivity, final FileProgressMessage event) {
		// Only upload progress is applied. The first pending item with the same full path takes
		// the progress value as its size and details. Only that row is refreshed, and only if it
		// is in the current folder and not waiting.
		if (event != null)
			if (event.getDirection() == R.string.operation_upload) {
				final String current = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
				for (final FileItem item : fileExplorerActivity.pendingItems.getFileItem()) {
					if (item.getFullPath().equals(event.getFullPath())) {
						final boolean updateAttributes = item.getPathWithoutLastSlash().equals(current) && !fileExplorerActivity.activityTask.isWaiting;
						item.setLastModifiedDate(Calendar.getInstance());
						item.setSize(event.getProgress());
						item.setDetails("Progress : " + event.getProgress());
						if (updateAttributes)
							ListViewDelegate.refreshItem(fileExplorerActivity, item);
						break;
					}
				}
			}
	}

}
