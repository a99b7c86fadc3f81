/*
 * Fetches the listing of a remote folder, either flat or through the normal DAO listing, retrying
 * up to four times with a pause after each failure. Each attempt clears error, and a successful
 * attempt returns at once. After the last failed attempt the method returns null with the last
 * exception in error, and onPostExecute sends that to the callback instead of a list.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaUIAsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Task for download the file list of a folder
 *
 */
public class DownloadFilesListTask extends SolveliaUIAsyncTask<String, Void, List<FileItem>> {

    private final DaoManager daoManager;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private static final int ATTEMPTS_MAX = 4;
    /**
     * Milliseconds slept after a failed attempt, so four failures spend about 6000 ms sleeping.
     */
    private static final int ATTEMPTS_DELAY = 1500;
    private final Context context;

    public DownloadFilesListTask(Context context, DaoManager daoManager, ASyncTaskExplorer<FileItem> async) {
        this.daoManager = daoManager;
        this.async = async;
        this.context = context;
    }

    protected List<FileItem> doInBackground(String... args) {
        List<FileItem> fileList = null;
        int attemps = 0;
        // Runs once before the loop, outside the try, so it is not retried.
        ConnectionManager.getInstance(context).checkConnection();
        while (attemps < ATTEMPTS_MAX) {
            attemps++;
            try {
                error = null;
                // The flat listing is used only when a third argument is present and parses as
                // true; otherwise args[1] selects the getFileList option.
                if (args.length == 3 && Boolean.parseBoolean(args[2])) {
                    fileList = daoManager.getFileListFlat(args[0]);
                } else {
                    fileList = daoManager.getFileList(args[0], Boolean.parseBoolean(args[1]));
                }
                return fileList;
            } catch (RackSpaceException e) {
                Log.e("solveLia", "Error getting filelist", e);
                try {
                    // When the connection manager classifies the failure as unauthorized, the DAO
                    // is re-initialized before the next attempt. If it reports a deleted account
                    // instead, the original exception is kept and the loop goes on.
                    if (ConnectionManager.getInstance(context).checkUnauthorized(e)) {
                        daoManager.initialize(context);
                    }
                    error = e;
                } catch (DeletedAccountException ex) {
                    error = e;
                    Log.e("solveLia", "Error getting filelist", e);
                }
            } catch (IOException e) {
                Log.e("solveLia", "Error getting filelist", e);
                error = e;
            }
            if (null != error) {
                try {
                    // An interrupted sleep is only logged, and the next attempt still runs.
                    Thread.sleep(ATTEMPTS_DELAY);
                } catch (InterruptedException e) {
                    Log.e("solveLia", "Login Sleep interrupted", e);
                }
            }
        }
        return null;
    }

    protected void onPostExecute(List<FileItem> files) {
        super.onPostExecute(files);
        if (async != null) {
            // A cancelled task goes to postError even if the listing succeeded, and in that case
            // the error passed is null.
            if (error == null && !isCancelled()) {
                async.postExecuteFileList(files);
            } else {
                async.postError(error);
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public SolveliaOperation<String, Void, List<FileItem>> duplicate() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }
}
