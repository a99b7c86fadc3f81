/*
 * Deletes a remote folder in the background and hands any IOException to the explorer callback on
 * the UI thread. A successful delete triggers no callback, and the path from args[0] is passed to
 * the DAO unchanged.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

import java.io.IOException;
import java.util.List;

/**
 * Task for delete a folder
 *
 */
public class DeleteFolderTask extends AsyncTask<String, Void, List<FileItem>> {

    private final DaoManager webDavManager;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private final Context context;

    public DeleteFolderTask(Context context, DaoManager webDavManager, ASyncTaskExplorer<FileItem> async) {
        this.webDavManager = webDavManager;
        this.async = async;
        this.context = context;
    }

    protected List<FileItem> doInBackground(String... args) {
        try {
            ConnectionManager.getInstance(context).checkConnection();
            // error is reset only after the connection check, then set again by the catch if
            // deleteFolder throws.
            error = null;
            webDavManager.deleteFolder(args[0]);
        } catch (IOException e) {
            error = e;
        }
        return null;
    }

    protected void onPostExecute(List<FileItem> files) {
        super.onPostExecute(files);
        // Both a listener and a recorded failure are needed; otherwise nothing is reported.
        if (async != null && error != null) {
            async.postError(error);
        }
    }
}
