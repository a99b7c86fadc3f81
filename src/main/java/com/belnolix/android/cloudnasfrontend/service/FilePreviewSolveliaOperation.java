/*
 * Downloads a remote file for preview into a local cache folder, then keeps a copy sized for the
 * screen, retrying up to four attempts with three-second pauses. doInBackground runs the retry
 * loop around downladFile, which streams the bytes to disk while publishing progress, then resizes
 * or renames the result. onProgressUpdate forwards throttled progress to the ASyncTaskFileTask,
 * and onPostExecute reports success or failure from the shared error field. Cancellation sets the
 * volatile isCancelled flag, which both the read loop and the retry loop poll; a cancelled
 * download is aborted and its partial file deleted. The completed and failed setters notify an
 * optional callback only on their first change to true.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;
import com.belnolix.android.cloudnasfrontend.activities.mediachooser.ImageResizer;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dao.HttpGetResponse;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ThumbnailUtils;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class FilePreviewSolveliaOperation extends SolveliaUIAsyncTask<Void, Long, Boolean> {

    /**
     * Pause in milliseconds between failed attempts, passed to Thread.sleep.
     */
    private static final int ATTEMPTS_DELAY = 3000;

    private static final int ATTEMPTS_MAX = 4;

    private final DaoManager daoManager;
    private final Context context;
    private final int currentMime;

    private final String currentName;
    private final long currentSize;
    private final String defaultUri;

    /**
     * Holds the exception of the latest attempt; downladFile and doInBackground write it, and
     * onPostExecute reads it to choose between success and failure.
     */
    private Exception error;

    private ASyncTaskFileTask async;

    private SolveliaOperationCallback callback;
    private Object key;

    private Date creationDate;
    private Date executionDate;
    private Date finishDate;
    /**
     * Slot of this operation, passed to the callback and to every report sent to the async owner.
     */
    private int position;

    /**
     * Time in milliseconds of the last progress report forwarded to the async owner, used to
     * throttle reports.
     */
    private long lastUpdate;
    /**
     * Path of the screen-sized file, set only after a download that was not cancelled;
     * getDownloadFullpath returns null until then.
     */
    private String currentLocation;

    /**
     * When non-null, replaces the computed cache path as the download target; only the full
     * constructor sets it.
     */
    private String currentDestination;

    /**
     * Written by cancel on the caller's thread and read by the worker's loops, so volatile makes
     * the write visible to the worker.
     */
    private volatile boolean isCancelled;
    /**
     * Kept in a field so abort can stop the HTTP request and close its stream.
     */
    private HttpGetResponse downloadResponse;

    private boolean completed = false;
    private boolean failed = false;
    private boolean interrputed = false;
    private boolean selected = false;
    private int progress;

    public static final int PREVIEW = R.string.operation_preview;

    /**
     * Leaves key and currentDestination null, so downladFile saves into the computed cache path.
     */
    public FilePreviewSolveliaOperation(DaoManager daoManager, ASyncTaskFileTask async, Context context, String defaultUri,
                                     String currentName, int currentMime, long currentSize) {
        this.daoManager = daoManager;
        this.context = context;
        this.currentMime = currentMime;
        this.currentName = currentName;
        this.currentSize = currentSize;
        this.defaultUri = defaultUri;
        this.async = async;
    }

    public FilePreviewSolveliaOperation(DaoManager daoManager, ASyncTaskFileTask async, Context context, Object key,
                                  String defaultUri,
                                  String currentName, int currentMime, long currentSize, String destination) {
        this.daoManager = daoManager;
        this.context = context;
        this.currentMime = currentMime;
        this.currentName = currentName;
        this.currentSize = currentSize;
        this.defaultUri = defaultUri;
        this.currentDestination = destination;
        this.key = key;
        this.async = async;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void setCompleted(boolean completed) {
        // Acts only on a change from false to true: a repeated setCompleted(true) neither moves
        // finishDate nor calls onSuccess again.
        if (!this.completed && completed) {
            // Fin
            finishDate = Calendar.getInstance().getTime();

            if (callback != null) {
                callback.onSuccess(position);
            }
        }
        this.completed = completed;
    }

    @Override
    public void setKey(Object key) {
        this.key = key;
    }

    @Override
    public Object getKey() {
        return this.key;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public void setFailed(boolean failed) {
        // Like setCompleted, onFailure runs only when failed first changes to true.
        if (!this.failed && failed && callback != null) {
            callback.onFailure(position);
        }
        this.failed = failed;
    }

    @Override
    public Date getFinishDate() {
        return finishDate;
    }

    @Override
    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    @Override
    public Date getExecutionDate() {
        return executionDate;
    }

    @Override
    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isInterrputed() {
        return interrputed;
    }

    @Override
    public void setInterrputed(boolean interrputed) {
        this.interrputed = interrputed;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The switch has no cases, so every mime gets the preview icon.
     */
    public static int getIcon(int mime) {
        switch (mime) {
        }

        return R.drawable.ico_preview;
    }

    public int getMime() {
        return currentMime;
    }

    @Override
    public int getType() {
        return PREVIEW;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Reset per run so a rerun starts from a clean state. Each attempt clears the error left
        // by the one before it.
        boolean ret = false;
        int attempts = 0;
        isCancelled = false;
        error = null;
        downloadResponse = null;

        ConnectionManager.getInstance(context).checkConnection();

        // Stops on success, on cancellation, or after four attempts; three failures followed by a
        // success take three sleeps, about nine seconds of waiting.
        while (attempts < ATTEMPTS_MAX && !ret && !isCancelled) {
            attempts++;
            try {
                error = null;
                // currentName serves as the remote URI.
                downladFile(currentName, currentMime, currentSize);
                ret = true;
            }catch (Exception e) {
                error = e;
                Log.e("solveLia", "FileDownloadSolveliaOperation error ", e);
            }

            // No pause after a success or after a cancellation, so both leave the loop at once.
            if (!ret && !isCancelled) {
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
            // Marks the run as interrupted, neither completed nor failed, so neither callback
            // method fires; the async owner is then told the slot was cancelled.
            isCancelled = true;
            setCompleted(false);
            setFailed(false);
            setInterrputed(true);

            getAsync().postCancelled(getPosition());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Sets the flag polled by the read and retry loops, and returns false whatever super
        // returned.
        super.cancel(mayInterruptIfRunning);
        isCancelled = true;
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        super.onProgressUpdate(progress);
        if (progress != null) {
            // progress[0] is a percentage, progress[1] the bytes so far and progress[2] the total,
            // as published by downladFile; the field updates every call but the owner hears at
            // most once every 300 ms.
            setProgress(progress[0].intValue());

            if ((System.currentTimeMillis() - lastUpdate) > 300) {
                lastUpdate = System.currentTimeMillis();
                getAsync().setProgress(getPosition(), R.string.operation_download, progress[0].intValue(), progress[1],
                        progress[2], getKey());
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Success is decided by error alone, not by result. An error left by the last attempt
        // turns the run into a reported failure.
        if (error == null) {
            setCompleted(true);
            setFailed(false);
            setInterrputed(false);
            setFinishDate(Calendar.getInstance().getTime());

            // Sends the result, a finish time and the key to the owner; setCompleted has already
            // called onSuccess if a callback is set.
            getAsync().postExecuteDownload(getPosition(), result, Calendar.getInstance().getTime(), getKey());
        } else {
            // The error goes to the crash reporter before the owner is told of the failure.
            ErrorReporter.getInstance2().reportException(error);

            setFailed(true);
            setInterrputed(false);
            getAsync().postError(getPosition(), R.string.operation_download, error, Calendar.getInstance().getTime(),
                    getKey());
        }
    }

    @Override
    public SolveliaOperationCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(SolveliaOperationCallback callback) {
        this.callback = callback;
    }

    @Override
    public FilePreviewSolveliaOperation duplicate() {
        // Uses the full constructor, so key and destination are copied.
        return new FilePreviewSolveliaOperation(daoManager, getAsync(), context, key, defaultUri, currentName, currentMime,
                currentSize, currentDestination);
    }

    @Override
    public String getName() {
        // Strips the defaultUri prefix, e.g. defaultUri "/files/" and currentName "/files/a.jpg"
        // give "a.jpg"; currentName must be at least as long as defaultUri or substring throws.
        return currentName.substring(defaultUri.length());
    }

    @Override
    public ASyncTaskFileTask getAsync() {
        return async;
    }

    @Override
    public void setAsync(ASyncTaskFileTask async) {
        this.async = async;
    }

    public String getDownloadFullpath() {
        return currentLocation;
    }

    private void downladFile(String uri, int currentMime, long currentSize) throws IOException {
        try {
            // The cache size is checked before the download and increased by the bytes written
            // after it.
            InternalFileUtils.checkCacheSize(context);

            // Taken before the size query is appended, so the query never reaches the local file
            // name.
            String fileName = StringUtils.splitToLastElement(uri);

            // Asks the server for the screen size, e.g. a 1080 by 1920 screen appends
            // "?size=1080x1920".
            uri += getSizeUrlParameters();

            downloadResponse = daoManager.downloadFile(context, uri);

            // mkdirs creates the folder if needed; its boolean result is not checked, and a
            // missing folder shows up when the file is opened.
            String path = InternalFileUtils.getDestinationPath(currentMime, context);
            File aux = new File(path);
            aux.mkdirs();

            String destination;
            if (currentDestination == null) {
                // URL-encodes the name for the local file, e.g. "my photo.jpg" becomes
                // "my+photo.jpg".
                destination = path + URLEncoder.encode(fileName, "UTF-8");
            } else {
                destination = currentDestination;
            }

            // false truncates any earlier copy, so a retry starts the file from zero.
            FileOutputStream file = new FileOutputStream(destination, false);

            byte[] buffer = new byte[1024];
            long sum = 0;
            try {
                // Reads 1024-byte chunks until read returns 0 or -1 at end of stream, or the task
                // is cancelled.
                int count = downloadResponse.getInputStream().read(buffer);

                while (count > 0 && !isCancelled) {
                    file.write(buffer, 0, count);
                    sum += count;

                    // notify changes of file download percentage
                    publishProgress((long) ((float) sum / currentSize * 100), sum, currentSize);
                    count = downloadResponse.getInputStream().read(buffer);
                }

                file.flush();
            } finally {
                // Closes the file even when a write or read throws, before the exception reaches
                // the catch blocks below.
                file.close();
            }

            // Only a finished download counts toward the cache and gets a screen-sized copy; a
            // cancelled one is aborted and its partial file deleted.
            if (!isCancelled) {
                InternalFileUtils.increaseCacheSize(sum);
                resizeFile(destination, currentSize);
                // Set to the resized name even when resizeFile logged an error and wrote nothing.
                currentLocation = ThumbnailUtils.getFileNameResizedForDevice(destination);
            } else {
                abort(destination);
            }
        } catch (RackSpaceException e) {
            try {
                // On an unauthorized response the DaoManager is reinitialized before rethrowing,
                // so the next attempt in doInBackground uses the new state.
                if(ConnectionManager.getInstance(context).checkUnauthorized(e)) {
                    daoManager.initialize(context);
                }
                error = e;
                throw e;
            } catch (DeletedAccountException ex) {
                Log.e("solveLia", "Error getting filelist", e);
                error = e;
            }
        } catch (IOException e) {
            Log.e("solveLia", "Download file, io exception", e);
            // Stops the request and closes its stream but keeps the partial file; the next attempt
            // overwrites it.
            abort(null);
            error = e;
            throw e;
        }
    }

    private void abort(String destination) {
        // Nothing to stop unless the response and its request exist; a failure while closing the
        // stream is only logged.
        if (downloadResponse != null && downloadResponse.getHttpGet() != null) {
            downloadResponse.getHttpGet().abort();

            if (downloadResponse.getInputStream() != null) {
                try {
                    downloadResponse.getInputStream().close();
                } catch (IOException e) {
                    Log.e("solveLia", "Error closing inputstream during an abort attemp", e);
                }
            }
        }

        // A null destination skips deleting the local file.
        if (destination != null) {
            File localFile = new File(destination);

            if (localFile.exists()) {
                localFile.delete();
            }
        }
    }

    private String getSizeUrlParameters() {
        return "?size=" + context.getResources().getDisplayMetrics().widthPixels + "x"
                + context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A file whose length equals the expected size is taken as the original and re-encoded as a
     * JPEG copy; any other length is taken as already sized by the server and only renamed to the
     * resized name.
     */
    private void resizeFile(String fileName, long originalSize) {
        File source = new File(fileName);

        if (source != null && source.exists()) {
            if (source.length() == originalSize) {
                try {
                    // height holds the screen width and width the screen height; both go in that
                    // order to the decoder and the scaler, so the output is screen width by screen
                    // height.
                    int height = context.getResources().getDisplayMetrics().widthPixels;
                    int width = context.getResources().getDisplayMetrics().heightPixels;

                    Bitmap rotatedBitmap = ImageResizer.decodeSampledBitmapFromFile(fileName, height, width);
                    if (rotatedBitmap != null) {
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, height, width, true);

                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream(128 * 128);
                        // JPEG at quality 70 into memory; the 128*128 initial buffer grows as
                        // needed.
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayBitmapStream);
                        byte[] b = byteArrayBitmapStream.toByteArray();

                        FileOutputStream stream = null;
                        try {
                            // The copy goes under the resized name beside the original, which
                            // stays on disk.
                            stream = new FileOutputStream(
                                    ThumbnailUtils.getFileNameResizedForDevice(fileName));
                            stream.write(b);
                        } finally {
                            // Both bitmaps are recycled and the stream closed even when the write
                            // fails.
                            resizedBitmap.recycle();
                            rotatedBitmap.recycle();
                            if (stream != null) {
                                stream.close();
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    ErrorReporter.getInstance2().reportException(e);
                    Log.e("solveLia", "Error decoding image " + fileName, e);
                } catch (FileNotFoundException e) {
                    ErrorReporter.getInstance2().reportException(e);
                    Log.e("solveLia", "Error decoding image " + fileName, e);
                } catch (IOException e) {
                    ErrorReporter.getInstance2().reportException(e);
                    Log.e("solveLia", "Error decoding image " + fileName, e);
                }
            } else if (source.length() != originalSize) {
                // The boolean result of renameTo is not checked.
                source.renameTo(new File(ThumbnailUtils.getFileNameResizedForDevice(fileName)));
            }
        }
    }
}
