package com.belnolix.android.cloudnasfrontend.asynctask;

import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;

import java.util.List;

/**
 * Callback of the explorer tasks (list, download, delete, publish): they report their outcome here.
 */
public interface ASyncTaskExplorer<T> {

    void setProgress(Integer current, Integer total);

    void postExecuteFileList(List<T> fileList);

    void postExecuteActivate();

    void postExecutePublish(LocalPublicationUrl publicationUrl);

    void postExecuteDownload(String fileName);

    boolean isCancelled();

    void postError(Exception e);
}
