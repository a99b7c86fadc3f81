package com.belnolix.android.cloudnasfrontend.asynctask;

/**
 * Callback of the tasks that return nothing (password reminder, activation mail).
 */
public interface ASyncTaskVoid {

    void postExecute();

    void postError(int errorCode, Exception exception);
}
