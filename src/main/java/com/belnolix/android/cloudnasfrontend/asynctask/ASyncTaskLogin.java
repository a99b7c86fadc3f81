/*
 * Receives a login outcome: the results on success, otherwise an error code with its exception.
 */
package com.belnolix.android.cloudnasfrontend.asynctask;

import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;

/**
 * Callback of LoginTask.
 */
public interface ASyncTaskLogin {

    void postExecute(LoginResults result);

    void postError(int errorCode, Exception exception);
}
