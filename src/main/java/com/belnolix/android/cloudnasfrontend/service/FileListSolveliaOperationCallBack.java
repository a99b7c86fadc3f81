package com.belnolix.android.cloudnasfrontend.service;

import com.belnolix.android.cloudnasfrontend.pojo.FileItem;

import java.util.List;

/**
 * Receives the listing from FileListSolveliaOperation.run(). It is not called when listing fails.
 */
public interface FileListSolveliaOperationCallBack {
    void onSuccess(List<FileItem> fileItems);
}
