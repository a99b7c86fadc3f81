/*
 * Implements DaoManager over the device's own file system, where only getFileList does real work,
 * mapping each entry of a directory through FileMapper into a FileItem. Every other operation
 * either does nothing, returns null for lists and downloads, or returns false for availability, so
 * callers get null rather than an empty list from those methods.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileMapper;
import com.belnolix.android.cloudnasfrontend.pojo.Property;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileLocalManager implements DaoManager {
    /**
     * Holds no state, so initialize and setWebDavConnection ignore their arguments and no setup is
     * needed before use.
     */
    @Override
    public void initialize(Context c) {

    }

    @Override
    @Inject
    public void setWebDavConnection(DaoConnection webDavConnection) {

    }

    @Override
    public List<FileItem> getFileList(String path, boolean useCache) throws IOException {
        List<FileItem> fileList = new ArrayList<>();
        try {
            File file = new File(path);
            // listFiles returns null when the path is not a directory or cannot be read, so a path
            // naming a regular file yields an empty list, not an error.
            File[] files = file.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (File localFile: files) {
                    fileList.add(FileMapper.map(localFile));
                }
            }
        }catch (NullPointerException e1){
            // new File(null) throws NullPointerException, so a null path reaches the caller as
            // IOException("Invalid Name").
            Log.e("solveLia","LOCAL FS Item "+path+"is invalid name");
            throw new IOException("Invalid Name");
        }catch (SecurityException e1){
            // A security manager refusing read access surfaces as IOException("Access Denied").
            Log.e("solveLia","LOCAL FS Item "+path+"is restricted");
            throw new IOException("Access Denied");
        }
        return fileList;
    }

    @Override
    public List<FileItem> getFileListFlat(String path) {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public List<FileItem> getMediaList(String path, boolean useCache) {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void createFolder(String path) {

    }

    @Override
    public HttpGetResponse downloadFile(Context c, String path) {
        return null;
    }

    @Override
    public void rename(String source, String destination) {

    }

    @Override
    public void copy(String source, String destination) {

    }

    @Override
    public void deleteFolder(String path) {

    }

    @Override
    public void deleteFile(String path) {

    }

    @Override
    public void invalidateCache(String path) {

    }

    @Override
    public void uploadFile(String container, String path, InputStream data) {

    }

    @Override
    public void uploadFile(String container, String rootPath, File file, String outputFile, ProgressListener progressListener, boolean segmentation) {

    }

    @Override
    public void createContainer(String containerName, List<Property> myProperties) {

    }

    @Override
    public void addMeta(String path, Property metaToUpload) {

    }

    @Override
    public boolean isFileAvailable(String nameFile) {
        // Reports every file as unavailable.
        return false;
    }
}
