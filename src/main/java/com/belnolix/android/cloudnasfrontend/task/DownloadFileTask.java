/*
 * Streams a remote file to a folder on external storage while reporting byte progress, then
 * optionally moves it into the app's internal storage. doInBackground takes the remote path, the
 * target folder id and the expected length as strings. It publishes progress pairs that
 * onProgressUpdate forwards to the callback, and returns the local path. onPostExecute delivers
 * that path, or the recorded error when any step failed.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.storage.ExternalStorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Task for download a file
 *
 */
public class DownloadFileTask extends AsyncTask<String, Integer, String> {

    /**
     * MODE_OPEN leaves the file in the shared solveLia folder. MODE_DOWNLOAD then moves it with
     * InternalFileUtils.moveFile.
     */
    public static final int MODE_OPEN = 0;
    /**
     * Chosen per task through the constructor; any value other than MODE_DOWNLOAD behaves like
     * MODE_OPEN.
     */
    public static final int MODE_DOWNLOAD = 1;

    private final DaoManager webDavManager;
    private final ASyncTaskExplorer<FileItem> async;
    private Exception error;
    private final int mode;
    private final Context context;

    public DownloadFileTask(DaoManager webDavManager, ASyncTaskExplorer<FileItem> async, Context context,
            int mode) {
        this.webDavManager = webDavManager;
        this.async = async;
        this.context = context;
        this.mode = mode;
    }

    protected String doInBackground(String... args) {
        InputStream in = null;
        FileOutputStream fout = null;

        try {
            error = null;

            String filepath = args[0];
            String currentFolder = args[1];
            // A non-numeric length throws NumberFormatException, which the RuntimeException
            // handler records as the error.
            int length = Integer.parseInt(args[2]);
            String filename = StringUtils.splitToLastElement(filepath);

            int total = 0;
            // Progress values are (bytes so far, expected total); this first call shows 0 of the
            // total before any bytes arrive.
            publishProgress(0, length);
            in = webDavManager.downloadFile(context, filepath).getInputStream();

            String destination = ExternalStorageUtils.getExternalStoragePath() + "/solveLia/";

            File folder = new File(destination);
            // The result of mkdirs is ignored; if the folder cannot be created, opening the output
            // stream fails with an IOException that is recorded.
            folder.mkdirs();

            // Replace characters that are not allowed in file names
            String safeFilename = filename.replaceAll("[\\|\\\\\\\\?\\*\\<\\\"\\:\\>\\+\\[\\]\\/\\']", "_");
            // For example, a remote name "a:b?.txt" is written as "a_b_.txt".
            String destinationFile = destination + safeFilename;
            fout = new FileOutputStream(destinationFile, false);
            byte data[] = new byte[1024];
            int   count;
            // Reads up to 1024 bytes at a time until read returns -1, and each chunk updates the
            // running total. A 3000-byte file therefore reports 1024, 2048, then 3000.
            while ((count = in.read(data)) > 0) {
                fout.write(data, 0, count);
                total += count;
                publishProgress(total, length);
            }
            fout.flush();
            fout.close();
            // Both streams are nulled after closing so the finally block does not close them
            // again.
            fout = null;
            in.close();
            in = null;
            if (mode == MODE_DOWNLOAD) {
                // currentFolder is parsed only in this mode, and the return value of moveFile
                // becomes the reported local path.
                destinationFile = InternalFileUtils.moveFile(destinationFile, safeFilename, Integer.parseInt(currentFolder), context);
            }
            return destinationFile;
        } catch (IOException e) {
            Log.e("solveLia", "Error Downloading file into internal storage", e);
            error = e;
        } catch (RuntimeException e) {
            error = e;
        } finally {
            // Closes whatever is still open after a failure, ignoring close errors so the first
            // error stays in error.
            if (fout != null) {
                try { fout.close(); } catch (IOException ignored) { }
            }
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
        return null;
    }

    protected void onProgressUpdate (Integer... progress) {
        super.onProgressUpdate(progress);
        if (async != null) {
            async.setProgress(progress[0], progress[1]);
        }
    }

    protected void onPostExecute(String localFile) {
        super.onPostExecute(localFile);
        if (async != null) {
            if (error == null) {
                async.postExecuteDownload(localFile);
            } else {
                async.postError(error);
            }
        }
    }
}
