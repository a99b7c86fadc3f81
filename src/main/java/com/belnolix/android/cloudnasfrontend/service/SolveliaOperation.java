/*
 * Base for a file operation that runs as an async task and is shown in an operations list. It
 * holds the list position, progress, timestamps and state flags. The type constants are string
 * resource ids, so a type can also serve as its label. The completed and failed setters call the
 * callback with the stored position, but only when the flag changes from false to true.
 */
package com.belnolix.android.cloudnasfrontend.service;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;

import java.util.Calendar;
import java.util.Date;

public abstract class SolveliaOperation<T, U, V> extends SolveliaAsyncTask<T, U, V> {
	public final static int CREATE = R.string.operation_create;
	public final static int DELETE = R.string.operation_delete;
	public final static int COPY = R.string.operation_copy;
	public final static int MOVE = R.string.operation_move;
	public final static int DOWNLOAD = R.string.operation_download;
	public final static int UPLOAD = R.string.operation_upload;
	public final static int PUBLISH = R.string.operation_publish;
	public final static int UNPUBLISH = R.string.operation_unpublish;
	
	/**
	 * Any object; this class only stores and returns it.
	 */
	private Object key;
	/**
	 * Index passed to the callback by setCompleted and setFailed.
	 */
	private int position;
	private int progress;
	private Date creationDate;
	private Date executionDate;
	private Date finishDate;
	private ASyncTaskFileTask async;
	private boolean completed = false;
	private boolean failed = false;
	private boolean interrputed = false;
	private boolean selected = false;
	private SolveliaOperationCallback callback;

	public ASyncTaskFileTask getAsync() {
		return async;
	}

	public SolveliaOperationCallback getCallback() {
		return callback;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getExecutionDate() {
		return executionDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public Object getKey() {
		return key;
	}

	public abstract String getName();

	public int getPosition() {
		return position;
	}

	public int getProgress() {
		return progress;
	}
	public abstract int getType();
	
	public boolean isCompleted() {
		return completed;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isInterrputed() {
		return interrputed;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setAsync(ASyncTaskFileTask async) {
		this.async = async;
	}

	public void setCallback(SolveliaOperationCallback callback) {
		this.callback = callback;
	}

	/**
	 * Stamps finishDate and calls onSuccess only on a change from false to true. A second true
	 * call fires nothing, but clearing the flag first lets the next true call fire again.
	 */
	public void setCompleted(boolean completed) {
		if (!this.completed && completed) {
			this.finishDate = Calendar.getInstance().getTime();
			if (callback != null) {
				callback.onSuccess(this.position);
			}
		}
		this.completed = completed;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}

	/**
	 * Calls onFailure under the same false-to-true rule as setCompleted, but records no finish
	 * date.
	 */
	public void setFailed(boolean failed) {
		if (!this.failed && failed) {
			if (callback != null) {
				callback.onFailure(this.position);
			}
		}
		this.failed = failed;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public void setInterrputed(boolean interrputed) {
		this.interrputed = interrputed;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public abstract SolveliaOperation<T, U, V> duplicate();
}
