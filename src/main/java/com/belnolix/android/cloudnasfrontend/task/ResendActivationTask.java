/*
 * Asks CloudnasProxy to resend the activation on a background thread and reports to an
 * ASyncTaskVoid callback on the UI thread. It calls postExecute on success and postError with the
 * activation_email_error string resource on any exception. It calls nothing if the task was
 * cancelled or the callback is null.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskVoid;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

/**
 * Resend activation asynchronous task
 */
public class ResendActivationTask extends AsyncTask<String, Void, String> {

    private final ASyncTaskVoid async;
    private final CloudnasProxy cloudnas;

    private Exception error;
    /**
     * Zero unless activate threw; the parameters passed to execute are not read.
     */
    private int errorCode;

    public ResendActivationTask(ASyncTaskVoid async, CloudnasProxy cloudnas) {
        super();
        this.async = async;
        this.cloudnas = cloudnas;
    }


    @Override
    protected String doInBackground(String... params) {
        try {
            error = null;
            cloudnas.activate();
        } catch (Exception e) {
            Log.e("solveLia", "Activation error", e);
            error = e;
            errorCode = R.string.activation_email_error;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (async != null) {
            // A cancelled task gives no callback at all.
            if(!isCancelled()){
                if (error == null) {
                    async.postExecute();
                } else {
                    async.postError(errorCode, error);
                }
            }
        }
    }
}
