/*
 * Requests a password recovery for one login on a background thread through
 * ApplicationsCommonProxy.startPasswordRecover, then reports back on the UI thread. doInBackground
 * records any failure in error and errorCode. onPostExecute reads them to call either postExecute
 * or postError on the callback, and calls neither when the task was cancelled or no callback was
 * given.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskVoid;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.ws.api.OvhWsException;

/**
 * Task responsible to start the password recovery of a user
 */
public class PasswordRemindTask extends AsyncTask<String, Void, String>{

    private final ASyncTaskVoid async;
    private final ApplicationsCommonProxy appCommonHandler;

    private Exception error;
    private int errorCode;

    public PasswordRemindTask(ASyncTaskVoid async, ApplicationsCommonProxy appCommonHandler) {
        super();
        this.async = async;
        this.appCommonHandler = appCommonHandler;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            error = null;
            // An empty params array throws here and lands in the generic catch, which gives
            // password_reminder_error.
            String login = (String) params[0];
            appCommonHandler.startPasswordRecover(login);
        } catch (OvhWsException e) {
            Log.e("solveLia", "Login error", e);
            error = e;
            // errorCode starts at 0, so a service failure maps to the not-found message unless a
            // code was already stored.
            if(errorCode == 0){
                errorCode = R.string.password_reminder_notfound;
            }
        } catch (Exception e) {
            Log.e("solveLia", "Login error", e);
            error = e;
            errorCode = R.string.password_reminder_error;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (async != null) {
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
