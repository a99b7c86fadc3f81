/*
 * Fetches the media listing of an album through the DAO, with the same four-attempt retry as the
 * folder listing and a sleep between failed attempts. A successful attempt breaks out of the loop,
 * so fileList is returned with error null. If every attempt fails, fileList stays null and the
 * last exception is reported through the callback.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

import java.io.IOException;
import java.util.List;

/**
 * Task for download the file list for an album
 *
 */
public class DownloadMediaListTask extends AsyncTask<String, Void, List<FileItem>> {

    private final DaoManager daoManager;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private static final int ATTEMPTS_MAX = 4;
    private static final int ATTEMPTS_DELAY = 1500;
    private final Context context;

    public DownloadMediaListTask(Context context, DaoManager daoManager, ASyncTaskExplorer<FileItem> async) {
        this.daoManager = daoManager;
        this.async = async;
        this.context = context;
    }

    protected List<FileItem> doInBackground(String... args) {
        List<FileItem> fileList = null;
        int attemps = 0;
        ConnectionManager.getInstance(context).checkConnection();
        while (attemps < ATTEMPTS_MAX) {
            attemps++;
            try {
                error = null;
                // args[0] is the album path, and args[1] is parsed as a boolean option for
                // getMediaList.
                fileList = daoManager.getMediaList(args[0], Boolean.parseBoolean(args[1]));
                // Leaving the loop here skips the sleep below, so the pause only follows a failed
                // attempt.
                break;
            } catch (RackSpaceException e) {
                Log.e("solveLia", "Error getting filelist", e);
                try {
                    // An unauthorized failure re-initializes the DAO before the next attempt; a
                    // deleted-account outcome keeps the original exception as the error.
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
            try {
                Thread.sleep(ATTEMPTS_DELAY);
            } catch (InterruptedException e) {
                Log.e("solveLia", "Login Sleep interrupted", e);
            }
        }
        // Holds the list from the successful attempt, or null when all four attempts failed.
        return fileList;
    }

    protected void onPostExecute(List<FileItem> files) {
        super.onPostExecute(files);
        if (async != null) {
            // Cancellation routes to postError regardless of the result.
            if (error == null && !isCancelled()) {
                async.postExecuteFileList(files);
            } else {
                async.postError(error);
            }
        }
    }
}
