/*
 * Uploads a local file to a remote folder through DaoManager, retrying up to four attempts with
 * one-second pauses. doInBackground records the operation with saveOperation, reads the file's
 * size and MIME type, then calls processUpload, which hands uploadFile a ProgressListener that
 * feeds progress, cancellation state and errors back into this task. onPostExecute decides success
 * by the error field alone and tells the async owner. On cancellation, onCancelled deletes the
 * remote copy if one exists and marks the task interrupted. changeStatus receives codes 3, 4 and 5
 * at the points shown.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

public class FileUploadSolveliaOperation extends SolveliaSafeOperationAsyncTask<Void, Long, Boolean> {

    private static final int ATTEMPTS_DELAY = 1000;

    private static final int ATTEMPTS_MAX = 4;

    private final DaoManager daoManager;
    private final Context context;
    private final String currentName;
    private final String currentDestination;
    /**
     * Passed unchanged to uploadFile.
     */
    private final boolean isChunking;

    private Exception error;
    private long lastUpdate;
    /**
     * Set from the local file's length at the start of each attempt.
     */
    private long currentSize;

    private int currentMime;

    public FileUploadSolveliaOperation(DaoManager daoManager, ASyncTaskFileTask async, Context context,
                                    String currentName, String currentDestination, boolean isChunking, String account) {
        this.daoManager = daoManager;
        this.context = context;
        this.currentName = currentName;
        this.currentDestination = currentDestination;
        this.isChunking = isChunking;
        // Account and async owner are held by the superclass.
        setAccount(account);
        setAsync(async);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Uploads are not cancelled through this method
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        int attempts = 0;
        File fileToUpload;
        error = null;

        checkConnection();

        // Unlike the preview download, the loop does not check for cancellation.
        while (attempts < ATTEMPTS_MAX && !ret) {
            attempts++;
            // Cleared before each attempt so an earlier failure does not outlive a later success.
            error = null;
            try {
                saveOperation();

                fileToUpload = new File(currentName);
                // A missing local file uploads nothing, yet ret becomes true with error null, so
                // the run is reported as a success.
                if (fileToUpload.exists()) {
                    currentSize = fileToUpload.length();

                    extractMimeType(fileToUpload);

                    processUpload(fileToUpload);
                }

                // processUpload catches its own upload errors and stores them in error, so ret
                // becomes true and the loop ends; onPostExecute still reports that error. Only
                // exceptions escaping processUpload, or thrown by saveOperation, lead to a retry.
                ret = true;
            } catch (Exception e) {
                error = e;
                Log.e("solveLia", "FileUploadSolveliaOperation error", e);
                changeStatus(4);
            }

            if (!ret) {
                try {
                    Thread.sleep(ATTEMPTS_DELAY);
                } catch (InterruptedException e) {
                    Log.e("solveLia", "Login Sleep interrupted", e);
                }
            }
        }

        return ret;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            // The remote path is the destination folder plus the encoded file name; an IOException
            // is only logged, and the task is still marked interrupted.
            String filename = StringUtils.getEncodedFileNameFromPath(currentName);
            String path = currentDestination + filename;
            if(daoManager.isFileAvailable(path)) {
                daoManager.deleteFile(path);
            }
        } catch (IOException e) {
            Log.e("solveLia", "UploadFileTask Upload file error", e);
        }
        setCompleted(false);
        setFailed(false);
        setInterrputed(true);
        changeStatus(5);

        getAsync().postCancelled(getPosition());
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        super.onProgressUpdate(progress);
        if (progress != null) {
            // Values come from the listener's transferred callback and from extractMimeType's (0,
            // 0, size) report; stored every call, forwarded at most once every 300 ms with a null
            // key.
            setProgress(progress[0].intValue());

            if ((System.currentTimeMillis() - lastUpdate) > 300) {
                lastUpdate = System.currentTimeMillis();
                getAsync().setProgress(getPosition(), R.string.operation_upload, progress[0].intValue(), progress[1],
                        progress[2], null);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // An error set by the listener or by processUpload turns the run into a failure even when
        // result is true.
        if (error == null) {
            setCompleted(true);
            setFailed(false);
            setInterrputed(false);
            setFinishDate(Calendar.getInstance().getTime());

            getAsync().postExecuteUpload(getPosition(), result, Calendar.getInstance().getTime());
        } else {
            setFailed(true);
            setInterrputed(false);
            getAsync().postError(getPosition(), R.string.operation_upload, error, Calendar.getInstance().getTime(),
                    null);
        }
    }

    @Override
    public FileUploadSolveliaOperation duplicate() {
        return new FileUploadSolveliaOperation(daoManager, getAsync(), context, currentName, currentDestination,
                isChunking, getAccount());
    }

    @Override
    public String getName() {
        return currentName;
    }

    public String getDestination() {
        return currentDestination;
    }

    @Override
    public int getType() {
        return R.string.operation_upload;
    }

    public int getMime() {
        return currentMime;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The destination is encoded and given a trailing slash; the listener lets uploadFile publish
     * progress, poll for cancellation and record errors in this task.
     */
    private void processUpload(File fileToUpload) {
        try {
            String mimeType = InternalFileUtils.getMimeFromPath(fileToUpload.getAbsolutePath());
            daoManager.uploadFile(
                    StringUtils.fileSplitEncode(currentDestination) + "/",
                    currentName,
                    fileToUpload,
                    mimeType,
                    new ProgressListener() {

                        @Override
                        public void transferred(Long... complete) {
                            // Runs on the uploading thread; publishProgress hands the values to
                            // onProgressUpdate.
                            FileUploadSolveliaOperation.this.publishProgress(complete[0], complete[1], complete[2]);
                            Log.d("solveLia", "Progressing of " + currentName + "=" + complete[0] + "/" + complete[1]
                                    + "/" + complete[2]);
                        }

                        @Override
                        public boolean isCancelled() {
                            return FileUploadSolveliaOperation.this.isCancelled();
                        }

                        @Override
                        public void error(Exception error) {
                            // Lets an error reported by uploadFile without throwing reach
                            // onPostExecute as a failure.
                            FileUploadSolveliaOperation.this.error = error;
                        }
                    }, isChunking);

            // Skipped after a cancellation, though changeStatus(3) still runs.
            if (!isCancelled()) {
                setCompleted(true);
            }

            changeStatus(3);

        } catch (RackSpaceException e) {
            try {
                // On an unauthorized response the DaoManager is reinitialized; the error is
                // recorded and not rethrown, so there is no retry.
                if(ConnectionManager.getInstance(context).checkUnauthorized(e)) {
                    daoManager.initialize(context);
                }
                error = e;
                Log.e("solveLia", "UploadFileTask Upload file error", e);
                changeStatus(4);
            } catch (DeletedAccountException ex) {
                Log.e("solveLia", "Error getting filelist", e);
                // Here the DeletedAccountException itself is recorded, not the original
                // RackSpaceException.
                error = ex;
            }
        } catch (IOException e) {
            error = e;
            Log.e("solveLia", "UploadFileTask Upload file error", e);
            changeStatus(4);
        } catch (ParseException e) {
            error = e;
            Log.e("solveLia", "UploadFileTask Upload file error", e);
            changeStatus(4);
        }
    }

    /**
     * Maps the MIME string to the int code kept in currentMime, then publishes (0, 0, size) so
     * progress starts at zero with the total known.
     */
    private void extractMimeType(File fileToUpload) {
        String mimeType = InternalFileUtils.getMimeFromPath(fileToUpload.getAbsolutePath());
        int mime = FileItem.getMimeType(mimeType);

        currentMime = mime;
        publishProgress(0L, 0L, currentSize);
    }

}
