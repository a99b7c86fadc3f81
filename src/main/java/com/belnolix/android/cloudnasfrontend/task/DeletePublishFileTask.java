/*
 * Removes the public share of a file through the web-service proxy on a background thread. It then
 * tells the explorer either that the publication change finished or which error stopped it.
 * doInBackground records failures in error, and onPostExecute picks the callback from that field,
 * so error must be null exactly when the call succeeded.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.ws.api.OvhWsException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;

/**
 * Task for delete a publish file
 *
 */
public class DeletePublishFileTask extends AsyncTask<String, Void, Void> {

    private final CloudnasProxy cloudnasProxy;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private final Context context;

    public DeletePublishFileTask(Context context, CloudnasProxy cloudnasProxy, ASyncTaskExplorer<FileItem> async) {
        this.async = async;
        this.cloudnasProxy = cloudnasProxy;
        this.context = context;
    }

    protected Void doInBackground(String... args) {
        String fileName;
        try {
            error = null;
            ConnectionManager.getInstance(context).checkConnection();
            fileName = args[0];
            Log.d("solveLia", "Publishing fileName === " + fileName);
            Log.d("solveLia", "Publishing fileName encoded === " + StringUtils.fileSplitEncode(fileName));
            // The name is split-encoded and then URL-decoded as UTF-8, and that decoded string is
            // what deletePublication receives.
            cloudnasProxy.deletePublication(URLDecoder.decode(StringUtils.fileSplitEncode(fileName), "utf-8"));
        } catch (OvhWsException e) {
            // Each failure is first sent to the crash reporter with its full type and stack. It is
            // then replaced by a plain Exception that holds only the message, which is all the
            // callback gets.
            ErrorReporter.getInstance().reportException(e);
            error = new Exception(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.getInstance().reportException(e);
            error = new Exception(e.getMessage());
        } catch (ParseException e) {
            ErrorReporter.getInstance().reportException(e);
            error = new Exception(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (async != null && error == null) {
            // Success is signalled with a null argument; the callback gets no item back.
            async.postExecutePublish(null);
        } else if (async != null) {
            async.postError(error);
        }
    }
}
