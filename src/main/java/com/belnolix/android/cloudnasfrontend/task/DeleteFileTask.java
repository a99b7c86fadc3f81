/*
 * Deletes one remote file on a background thread and reports only failures to the explorer
 * callback. doInBackground checks the connection, encodes the path and asks the DAO to delete it,
 * storing any IOException or ParseException in error. onPostExecute then reads that field on the
 * UI thread.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 * Task for delete a file
 *
 */
public class DeleteFileTask extends AsyncTask<String, Void, List<FileItem>> {

    private final DaoManager webDavManager;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private final Context context;

    public DeleteFileTask(Context context, DaoManager webDavManager, ASyncTaskExplorer<FileItem> async) {
        this.webDavManager = webDavManager;
        this.async = async;
        this.context = context;
    }

    protected List<FileItem> doInBackground(String... args) {
        try {
            // Reset before the work so that error describes only this run; onPostExecute treats
            // null as success.
            error = null;
            ConnectionManager.getInstance(context).checkConnection();
            // args[0] is the remote path, and it goes through StringUtils.fileSplitEncode before
            // the DAO sees it. Folder deletion, by contrast, passes its path unchanged.
            webDavManager.deleteFile(StringUtils.fileSplitEncode(args[0]));
        } catch (IOException e) {
            error = e;

        } catch (ParseException e) {
            error = e;
        }
        // Always null: the result carries nothing, and a successful delete produces no callback at
        // all.
        return null;
    }

    protected void onPostExecute(List<FileItem> files) {
        super.onPostExecute(files);
        if (async != null && error != null) {
            async.postError(error);
        }
    }
}
