package com.belnolix.android.cloudnasfrontend.asynctask;

import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

/**
 * Callback of UploadFileTask, per uploaded file (position in the upload list).
 */
public interface ASyncTaskFileUpload {

    void setProgress(int position, long nb, long max);

    void postExecuteUpload(int position, FileItem result);

    void postError(int position, Exception exception);
}
