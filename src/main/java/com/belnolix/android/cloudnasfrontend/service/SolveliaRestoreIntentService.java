/*
 * Downloads a list of files from the cloud server to external storage, then has the media scanner
 * index them. Each intent runs processFiles on the service's worker thread: names, destinations
 * and sizes come from FilesParameterSingleton, each file is retried on IOException, and progress
 * is both posted on the event bus and saved in SharedPreferences. Downloaded paths collect in
 * fileToScan. startMediaScanning then starts a connect, scan one file, reconnect cycle through
 * onMediaScannerConnected and onScanCompleted that empties that list. The static interrupt() stops
 * the run between files or retries and aborts the request in flight.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.OperationErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.OperationProgressMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dao.HttpGetResponse;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import roboguice.service.RoboIntentService;

/**
 * Service to restore some files.
 */
public class SolveliaRestoreIntentService extends RoboIntentService implements MediaScannerConnection.MediaScannerConnectionClient
{
    /**
     * Used two ways: as the number of attempts per file, and as the number of failed files allowed
     * before the remaining files are skipped.
     */
    private static final int                MAX_ERRORS             = 4;
    /**
     * Static so that the static interrupt() can reach the request of the running download; it is
     * set before each download and not cleared afterwards.
     */
    private static       HttpGetResponse    currentDownloadResponse;
    /**
     * Made in onCreate on the application context, so the scanning that ends a restore goes on
     * after this service stops; the scan chain disconnects itself.
     */
    protected            MediaScannerConnection mMs;
    /**
     * Reset at the start of each intent. It is checked before each file and each retry, not inside
     * the copy loop.
     */
    private static volatile boolean isInterrupted = false;
    /**
     * Filled on the intent worker thread and drained in the media scanner callbacks, so it is a
     * synchronized list.
     */
    private final List<String> fileToScan = Collections.synchronizedList(new ArrayList<String>());

    @Inject
    protected DaoConnection daoConnection;

    @Inject
    protected DaoContext daoContext;

    @Inject
    protected DaoFactory daoFactory;

    @Inject
    protected SharedPreferences sharedPreferences;

    /**
     * The daoManager to access the cloudconnexion api
     */
    protected DaoManager daoManager;

    public SolveliaRestoreIntentService()
    {
        // IntentService uses this name for its worker thread.
        super("SolveliaRestoreIntentService");
    }

    private void createFolders(String path)
    {
        // mkdirs creates any missing parent folders; its result is ignored, so a failure shows up
        // later when the file is opened for writing.
        Log.d("solveLia", "RESTORE Creating folder " + path);
        File destination = new File(path);
        destination.mkdirs();
    }

    /**
     * Clears every restore key, including the progress that updateProgressPersistance writes, once
     * a run has ended successfully or not.
     */
    private void destroyContainerPersistance()
    {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove("solveliaRestoreItem");
        editor.remove("solveliaRestoreContainer");
        editor.remove("solveliaRestoreType");
        editor.remove("solveliaRestoreProgress");
        editor.apply();
    }

    /**
     * Returns null for null input or input shorter than 10 characters. The text up to the second
     * '/' is kept as given. Every later segment except the last is URL-encoded as UTF-8, so a
     * space becomes "%20". The last segment is appended unchanged.
     */
    private String encode(String urlAsString) throws UnsupportedEncodingException
    {
        String encodedUrl = null;
        if (urlAsString != null && urlAsString.length() >= 10)
        {
            StringBuffer encodedUrlBuff = new StringBuffer();
            int pos = StringUtils.nthOccurrence(urlAsString, '/', 2);
            String firstPart = urlAsString.substring(0, pos);
            String secondPart = urlAsString.substring(pos);
            encodedUrlBuff.append(firstPart);
            String[] tokensL = secondPart.split("/");
            int nbToken = tokensL.length;
            if (nbToken > 0)
            {
                for (int i = 0; i < nbToken - 1; i++)
                {
                    String token = tokensL[i];
                    encodedUrlBuff.append(URLEncoder.encode(token, "UTF-8").replace("+", "%20"));
                    if (i < nbToken - 1)
                    {
                        encodedUrlBuff.append('/');
                    }
                }
                encodedUrlBuff.append(tokensL[nbToken - 1]);
            }
            encodedUrl = encodedUrlBuff.toString();
        }
        return encodedUrl;
    }

    /**
     * Static, so it acts on whichever run is active. The flag stops the work at the next check,
     * and the request is aborted on a new thread rather than the caller's.
     */
    public static void interrupt()
    {
        isInterrupted = true;
        if (currentDownloadResponse != null && currentDownloadResponse.getHttpGet() != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    currentDownloadResponse.getHttpGet().abort();
                }
            }).start();
        }
    }

    private void processFiles()
    {
        // Keeps only the most recent failure; it is handed to OperationErrorMessage when not every
        // file succeeded, and it may be null if the run was interrupted before any attempt failed.
        IOException lastException = null;
        int count = 0;
        int nbError = 0;
        List<String> filesItemsName = FilesParameterSingleton.getInstance().getFilesItemsName();
        List<String> filesItemsDestination = FilesParameterSingleton.getInstance().getFilesItemsDestination();
        List<String> filesItemsSize = FilesParameterSingleton.getInstance().getFilesItemsSize();


        // Posts 0/total first so listeners see the total before any file starts.
        OperationProgressMessage event = new OperationProgressMessage(count, filesItemsName.size());
        BusProvider.getInstance().post(event);
        updateProgressPersistance(count, filesItemsName.size());

        // The three lists are read by the same index, so they must have equal lengths.
        for (int i = 0; i < filesItemsName.size(); i++)
        {
            String fileItemSrcPath = filesItemsName.get(i);
            String fileItemDestPath = filesItemsDestination.get(i);
            // Each size must be a decimal number; it is parsed outside the try, and neither catch
            // below handles NumberFormatException.
            long fileItemSize = Long.parseLong(filesItemsSize.get(i));
            boolean ok = false;
            if (isInterrupted)
            {
                this.stopSelf();
                break;
            }
            int numberRetry = 0;

            // At most MAX_ERRORS attempts (4) per file, and no new attempt starts after an
            // interrupt.
            while (numberRetry < MAX_ERRORS && !ok && !isInterrupted)
            {
                try
                {
                    Log.d("solveLia", "RESTORE Downloading file to  " + fileItemDestPath);
                    // check directories
                    String fileNameWithExt = fileItemSrcPath.substring(fileItemSrcPath.lastIndexOf('/') + 1);
                    // Drops the first character of the destination and as many trailing characters
                    // as the still-encoded source name has, so the destination must end with that
                    // same name. Example: destination "/EXTERNAL_STORAGE/DCIM/a.jpg" with name
                    // "a.jpg" gives "EXTERNAL_STORAGE/DCIM/".
                    String dirPath = fileItemDestPath.substring(1, fileItemDestPath.length() - fileNameWithExt.length());
                    String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (dirPath.indexOf("EXTERNAL_STORAGE")>= 0) {
                        dirPath = dirPath.replaceAll("EXTERNAL_STORAGE", externalStorageDirectory);
                    }
                    else {
                        dirPath = externalStorageDirectory + '/' + dirPath;
                    }
                    // Collapses the double slashes the substitution or concatenation can create,
                    // e.g. "<external>//DCIM/" becomes "<external>/DCIM/".
                    dirPath = dirPath.replaceAll("\\/\\/", "/");
                    createFolders(dirPath);

                    // check if already download
                    String fileName = decodeFileName(fileNameWithExt);
                    File fileChecking = new File(dirPath + fileName);
                    if (fileChecking.exists())
                    {
                        Log.d("solveLia", "SolveliaRestoreIntentService checkingFile.exists = " + fileChecking.exists());
                        Log.d("solveLia", "SolveliaRestoreIntentService checkingFile.isFule = " + fileChecking.isFile());
                        Log.d("solveLia", "SolveliaRestoreIntentService checkingFile.length = " + fileChecking.length());
                        Log.d("solveLia", "SolveliaRestoreIntentService checkingFile.localSize = " + fileItemSize);
                    }
                    // A regular file whose length already equals the expected size is kept as it
                    // is and still counted as a success; any other case downloads again and
                    // overwrites it.
                    if (!fileChecking.exists() || !fileChecking.isFile() || fileChecking.length() != fileItemSize)
                    {
                        String encodedUrl = encode(fileItemSrcPath);
                        Log.d("solveLia", "RESTORE Downloading file from " + encodedUrl);
                        currentDownloadResponse = daoManager.downloadFile(getApplicationContext(), encodedUrl);
                        String filePathWriterPath = dirPath + fileName;
                        readStreamToFile(filePathWriterPath, fileItemSize, isInterrupted, currentDownloadResponse);
                    }
                    // Reports i + 1 rather than count, so skipped failed files still advance the
                    // progress shown.
                    OperationProgressMessage eventSuccess = new OperationProgressMessage(i + 1, filesItemsName.size());
                    BusProvider.getInstance().post(eventSuccess);
                    updateProgressPersistance(i + 1, filesItemsName.size());
                    ok = true;
                    count++;
                    fileToScan.add(dirPath + fileName);
                    ok = true;
                }catch (FileNotFoundException ex)
                {
                    Log.d("solveLia", "Error creating photo file.... ", ex);
                    numberRetry++;
                    lastException = ex;
                }
                catch (IOException ex)
                {
                    Log.d("solveLia", "Error creating photo file.... ", ex);
                    numberRetry++;
                    lastException = ex;
                }
            }
            if (!ok)
            {
                // this file have generate an error
                nbError++;
                // The break is reached on the fifth failed file, after which the remaining files
                // are not attempted.
                if (nbError > MAX_ERRORS)
                {
                    if (lastException != null)
                    {
                        break;
                    }
                }
            }
        }
        // Also fires after an interrupt, since count is then below the total.
        if (count != filesItemsName.size())
        {
            OperationErrorMessage operationErrorMessage = new OperationErrorMessage(lastException);
            BusProvider.getInstance().post(operationErrorMessage);
        }
        // start the scaning of new files;
        this.startMediaScanning();
        this.destroyContainerPersistance();
    }

    private String decodeFileName(String encodedName) throws IOException
    {
        // Decodes the URL-encoded name, e.g. "my%20photo.jpg" becomes "my photo.jpg".
        String name = URLDecoder.decode(encodedName, "utf-8");
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0 || ".".equals(name) || "..".equals(name))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    private void readStreamToFile(String filePathWriterPath, long sizeFile, boolean isInterrupted,
                                  HttpGetResponse response) throws IOException
    {
        // Opened without append, so each retry starts from an empty file.
        final FileOutputStream filePathWriter = new FileOutputStream(filePathWriterPath, false);
        try
        {
            final byte[] buf = new byte[1024];
            long downFileSize = 0;
            // The loop stops once read returns zero or -1, the end of the stream.
            int len = response.getInputStream().read(buf);
            while ((len > 0) && !isInterrupted)
            {
                filePathWriter.write(buf, 0, len);
                downFileSize += len;
                len = response.getInputStream().read(buf);
                // Used for the log only, e.g. 512 of 2048 bytes gives 25.
                float percent = ((float) downFileSize / (float) sizeFile) * 100f;
                Log.d("solveLia", "RESTORE Downloading in progress " + (long) percent + " / " + downFileSize + " / " + sizeFile);
            }
            filePathWriter.flush();
        }
        catch (IOException e)
        {
            // Aborts the request before rethrowing so the next attempt opens a fresh one.
            response.getHttpGet().abort();
            throw e;
        }
        finally
        {
            filePathWriter.close();
        }
    }

    private void startMediaScanning()
    {

        // connect leads to onMediaScannerConnected; an open connection is reconnected so that
        // callback fires and the scan chain starts.
        if (!mMs.isConnected())
        {
            mMs.connect();
        }
        else
        {
            mMs.disconnect();
            mMs.connect();
        }
    }

    private void updateProgressPersistance(int current, int total)
    {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Stored as text such as "3/10".
        editor.putString("solveliaRestoreProgress", (current + "/" + total));
        editor.apply();
    }

    //--------------------------------------------------------------------------------
    // Others Service stuff
    //--------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("solveLia", "BackupIntentService - onCreate");
        // The callbacks come back to this service as its MediaScannerConnectionClient.
        mMs = new MediaScannerConnection(getApplicationContext(), this);
        try
        {
            // If this setup throws, the error is only logged and daoManager is not assigned.
            this.daoContext.setContext(3);
            this.daoManager = daoFactory.getInstance(getApplication());
        }
        catch (DaoContextException e)
        {
            Log.e("solveLia", "Error Initializing the daoManager", e);
        }
        // Paired with the unregister in onDestroy.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy()
    {
        Log.d("solveLia", "BackupIntentService - onDestroy");
        BusProvider.getInstance().unregister(this);
        // A scan that is still to run keeps the connection.
        if (mMs != null && mMs.isConnected() && fileToScan.isEmpty())
        {
            mMs.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("solveLia", "RestoreIntentService - onHandleIntent");
        // Reset here so that an interrupt from an earlier run does not cancel this one.
        isInterrupted = false;
        this.processFiles();
    }

    @Override
    public void onMediaScannerConnected()
    {
        // Locks the list so the iterator is not disturbed by the worker thread adding paths.
        synchronized (fileToScan)
        {
            if (fileToScan != null && !fileToScan.isEmpty())
            {
                Iterator<String> iterator = fileToScan.iterator();
                if (iterator.hasNext())
                {
                    String filePath = iterator.next();
                    Log.d("solveLia", "SCANNING " + filePath);
                    // Only one path is scanned per connection; onScanCompleted reconnects to reach
                    // the next one.
                    mMs.scanFile(filePath, null);
                    fileToScan.remove(filePath);
                }
            }
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // While paths remain, reconnecting brings onMediaScannerConnected back for the next file;
        // once the list is empty the connection is closed.
        if (fileToScan != null && !fileToScan.isEmpty())
        {
            mMs.disconnect();
            mMs.connect();
        }
        else
        {
            Log.d("solveLia", "SCANNING COMPLETE");
            mMs.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("solveLia", "BackupIntentService - onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
