/*
 * Fetches the file list of one directory synchronously through the DAO manager when run() is
 * called, and hands it to an optional callback. The paths array holds the directory first and a
 * recursion flag as text second. The inherited task methods return null, false or -1 and do no
 * work, so run() is the only path that lists files.
 */
package com.belnolix.android.cloudnasfrontend.service;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

import java.io.IOException;
import java.util.List;

/**
 * Can be used to retrieve the list of files in a directory.
 */
public class FileListSolveliaOperation extends SolveliaOperationAsyncTask {

    private final DaoManager daoManager;
    private final String[] paths;

	/**
	 * Null when built with the first constructor, in which case run() discards the list.
	 */
	private FileListSolveliaOperationCallBack fileListSolveliaOperationCallBack;

    /**
     * Create instance of File list task.
     *
     * @param dao
     *            DAO manager
     * @param paths
     *            path and recursion flag
     */
    public FileListSolveliaOperation(final DaoManager dao, final String[] paths) {
        super();
        this.daoManager = dao;
        this.paths = paths;
    }

	public FileListSolveliaOperation(DaoManager daoManager,
			String[] paths, FileListSolveliaOperationCallBack fileListSolveliaOperationCallBack) {
		this.daoManager = daoManager;
		this.paths = paths;
		this.fileListSolveliaOperationCallBack = fileListSolveliaOperationCallBack;
	}

    public void run() {
        try {
            // paths needs at least two entries; the flag is true only for "true" in any letter
            // case, so "yes" or null means non-recursive.
            List<FileItem> files = this.daoManager.getFileList(this.paths[0], Boolean.parseBoolean(this.paths[1]));
			if (fileListSolveliaOperationCallBack != null) {
				fileListSolveliaOperationCallBack.onSuccess(files);
			}
        } catch (IOException e) {
            // On I/O failure the error is only logged and the callback is not called.
            Log.e("solveLia", "Error downloading file list", e);
        }

    }

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public SolveliaOperation duplicate() {
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public int getType() {
		return -1;
	}
}
