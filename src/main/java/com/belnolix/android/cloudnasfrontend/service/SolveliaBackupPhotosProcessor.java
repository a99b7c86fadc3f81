/*
 * Backs up every image file that the device's media store lists on external storage to a remote
 * container, all from the constructor. It reads saved progress, queries the media store for paths,
 * creates the "/Photos" root folder and each needed sub-folder, then uploads every file with
 * retries. A file count equal to the saved quantity lets already-sent files be skipped. A step
 * that exhausts its retries sets the global error flag, which stops the later loops; removing the
 * "SolveLia-Backup" preference also halts sub-folder creation and uploading.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SolveliaBackupPhotosProcessor extends SolveliaBackupCommonProcessor {

    /**
     * onError codes: 1 when too many sub-folders or files fail, 2 when the root folder cannot be
     * created.
     */
    public static final int ERROR_UPLOADING = 1;
    public static final int ERROR_CREATING_FOLDER = 2;
    public static final int ERROR_GENERATION = 3;

    public static final String PHOTOS_FOLDER = "/Photos";
    /**
     * Attempts per folder or file, and the number of failed items tolerated; the sixth failed item
     * aborts its step.
     */
    private static final int MAX_ERRORS = 5;
    /**
     * Attempt counter for the current item, reset by each method before a new item.
     */
    private int nbErrors;
    /**
     * Filled by extractPrevious from a saved "progress/quantity" value; false means uploads start
     * from the first file.
     */
    private boolean hasPrevious;
    private int previousQuantity;
    private int previousProgress;

    public SolveliaBackupPhotosProcessor(Context context, SharedPreferences prefs, DaoManager manager,
            DaoConnection connection, String solveliaContainer, SolveliaBackupProgress backupProgress) {
        super(context, manager, prefs, connection, solveliaContainer, backupProgress);
        // Must precede extractPhotos and uploadPhotos, which read hasPrevious and
        // previousQuantity.
        extractPrevious(solveliaContainer, prefs);
        List<String> photos = extractPhotos();
        createPhotosFolder();
        createSubPhotosFolder(photos);
        uploadPhotos(photos);
    }

    private void createPhotosFolder() {
        boolean created = false;
        nbErrors = 0;
        // At most five attempts at creating the root folder; IOException is the only error
        // retried.
        while (nbErrors < MAX_ERRORS && !created && !isGlobalError()) {
            try {
                getManager().createFolder(getConnection().getUri() + "/" + getSolveliaContainer() + PHOTOS_FOLDER);
                created = true;
            } catch (IOException e) {
                Log.d("solveLia", "Error creating photos folder... ", e);
                nbErrors++;
            }
        }
        // On failure the global error flag makes createSubPhotosFolder and uploadPhotos stop
        // before their first item.
        if (!created) {
            getProgress().onError(ERROR_CREATING_FOLDER);
            setGlobalError(true);
        }

    }

    /**
     * Turns each photo path into one folder URL per directory level.
     * "/storage/emulated/0/DCIM/Camera/p.jpg" with storage "/storage/emulated/0" gives
     * "EXTERNAL_STORAGE/DCIM/Camera/", producing keys ending in "/Photos/EXTERNAL_STORAGE",
     * ".../DCIM" and ".../DCIM/Camera".
     */
    private void createSubPhotosFolder(List<String> photos) {
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Deduplicates directories shared by many photos; the creation order follows HashMap
        // iteration, which is not defined.
        HashMap<String, Boolean> subfolders = new HashMap<>();
        for (String photo : photos) {
            String name = photo.substring(photo.lastIndexOf('/') + 1);
            // Removes the leading slash and the file name; the trailing slash left behind gives an
            // empty last segment that split drops.
            String rest = photo.substring(1, photo.length() - name.length());
            rest = rest.replaceAll(externalStorage.substring(1), "EXTERNAL_STORAGE");
            String[] dirs = rest.split("/");
            StringBuilder subfolder = new StringBuilder();
            for (String dir : dirs) {
                try {
                    // Spaces encoded as "+" by URLEncoder become "%20", as a URL path expects.
                    subfolder.append("/").append(URLEncoder.encode(dir, "utf-8").replace("+", "%20"));
                    subfolders.put(getConnection().getUri() + "/" + getSolveliaContainer() + PHOTOS_FOLDER + subfolder.toString(), true);
                } catch (UnsupportedEncodingException e) {
                    Log.d("solveLia", "Error with subfolder extraction.... " + dir, e);
                }
            }
        }
        // Failed-folder count; exceeding five aborts with ERROR_UPLOADING and sets the global
        // error flag.
        int nbError = 0;
        MAIN_LOOP:
        for (String subfolder : subfolders.keySet()) {
            nbErrors = 0;
            boolean created = false;
            // Removing the "SolveLia-Backup" preference stops this step before the next folder.
            if (getPrefs().getString("SolveLia-Backup", null) == null || isGlobalError()) {
                break MAIN_LOOP;
            }

            while (nbErrors < MAX_ERRORS && !created && !isGlobalError()) {
                try {
                    Log.d("solveLia", "Uploading photos creating sub folder" + subfolder);
                    getManager().createFolder(subfolder);
                    created = true;
                } catch (FileNotFoundException e) {
                    Log.d("solveLia", "Error creating photo file.... ", e);
                    nbErrors++;
                } catch (IOException e) {
                    Log.d("solveLia", "Error creating photo file.... ", e);
                    nbErrors++;
                }
            }
            if (!created) {
                nbError++;
                if (nbError > MAX_ERRORS) {
                    getProgress().onError(ERROR_UPLOADING);
                    setGlobalError(true);
                    break MAIN_LOOP;
                }
            }
        }

    }

    /**
     * Reads the file path (DATA column) of each external image row, sorted by _ID, so list
     * positions line up with saved positions across runs.
     */
    private List<String> extractPhotos() {

        List<String> photos = new ArrayList<>();
        Cursor cur = null;
        try {
            ContentResolver cr = getContext().getContentResolver();
            Uri uri = Media.EXTERNAL_CONTENT_URI;
            cur = cr.query(uri, null, null, null, Media._ID);
            Log.d("solveLia", "Cursor count is " + cur.getCount());

            if ((cur.getCount() != 0) && cur.moveToFirst()) {
                do {
                    String name = cur.getString(cur.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                    String data = cur.getString(cur.getColumnIndexOrThrow(Media.DATA));
                    Log.d("solveLia", "Name:" + name);
                    Log.d("solveLia", "Data:" + data);

                    photos.add(data);

                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.getInstance2().reportException(e);
            Log.e("solveLia", "Error doing photos retrieval ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // A saved "30/100" with 100 photos reports 30 of 100; any other count restarts at 0 of the
        // new count.
        if (hasPrevious && photos.size() == previousQuantity) {
            persistProgress(0, previousProgress, photos.size());
            getProgress().onProgress(previousProgress, photos.size());
        } else {
            persistProgress(0, 0, photos.size());
            getProgress().onProgress(0, photos.size());
        }
        return photos;

    }

    // Stored progress has the form "progress/quantity"
    private void extractPrevious(String solveliaContainer, SharedPreferences prefs) {
        // Reads the "@0" key for this container; a slash at index 0 or a missing value leaves
        // hasPrevious false, and a non-numeric part throws NumberFormatException from parseInt.
        String previous = prefs.getString(solveliaContainer + "@0", null);
        if (previous != null && previous.indexOf('/') > 0) {
            hasPrevious = true;
            String[] split = previous.split("\\/");
            previousProgress = Integer.parseInt(split[0]);
            previousQuantity = Integer.parseInt(split[1]);
            Log.d("solveLia", "Detected progress before even starting " + previous);
        }
    }

    /**
     * progress counts photos uploaded or skipped; a photo that fails every attempt does not
     * advance it.
     */
    private void uploadPhotos(List<String> photos) {

        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        int nbError = 0;
        int progress = 0;
        MAIN_LOOP:
        for (String photo : photos) {
            // Skip files already uploaded during a previous run
            if (hasPrevious && photos.size() == previousQuantity && progress <= previousProgress && progress > 0) {
                // With previousProgress 30, index 0 is re-uploaded while indexes 1 to 30 are only
                // reported.
                getProgress().onProgress(progress, photos.size());
                progress++;
                continue;
            }
            nbErrors = 0;
            boolean uploaded = false;
            // Checked before each photo, so clearing the preference or a global error ends the
            // loop.
            if (getPrefs().getString("SolveLia-Backup", null) == null || isGlobalError()) {
                break MAIN_LOOP;
            }
            while (nbErrors < MAX_ERRORS && !uploaded && !isGlobalError()) {
                try {
                    Log.d("solveLia", "Uploading photos file located at " + photo);
                    String name = photo.substring(photo.lastIndexOf('/') + 1);
                    String rest = photo.substring(1, photo.length() - name.length());
                    String[] dirs = rest.split("/");
                    StringBuilder subfolder = new StringBuilder();
                    for (String dir : dirs) {
                        subfolder.append("/").append(URLEncoder.encode(dir, "utf-8").replace("+", "%20"));
                    }

                    // Replacing the absolute storage path after encoding turns
                    // "/storage/emulated/0/DCIM" into "EXTERNAL_STORAGE/DCIM", dropping the
                    // leading slash.
                    subfolder = new StringBuilder(subfolder.toString().replaceAll(externalStorage, "EXTERNAL_STORAGE"));

                    // Remote name is the unencoded full path with storage substituted, e.g.
                    // "EXTERNAL_STORAGE/DCIM/Camera/p.jpg".
                    String backupName = photo.replaceAll(externalStorage, "EXTERNAL_STORAGE");
                    // All photos use the "image/jpeg" type; the listener cannot cancel the
                    // transfer, since isCancelled returns false.
                    getManager().uploadFile(getConnection().getUri() + "/" + getSolveliaContainer() + PHOTOS_FOLDER + "/" + subfolder + "/", backupName, new File(photo), "image/jpeg", new ProgressListener() {

                        @Override
                        public void error(Exception e) {
                            Log.d("solveLia", "Error uploading photos file.... ", e);
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }

                        @Override
                        public void transferred(Long... arg0) {

                        }
                    }, false);
                    uploaded = true;
                    Log.d("solveLia", "Uploading photo file located at " + photo + " is complete");
                    // Persisted after each success until a file fails, so a later run resumes
                    // after the last position completed with no earlier failure.
                    if (nbError == 0) {
                        persistProgress(0, progress, photos.size());
                    }
                    getProgress().onProgress(progress, photos.size());
                    progress++;
                } catch (RackSpaceException e) {
                    Log.d("solveLia", "Error creating contact file.... ", e);
                    nbErrors++;
                } catch (FileNotFoundException e) {
                    Log.d("solveLia", "Error creating photo file.... ", e);
                    nbErrors++;
                } catch (IOException e) {
                    Log.d("solveLia", "Error creating photo file.... ", e);
                    nbErrors++;
                }
            }
            // The sixth photo to fail all attempts reports ERROR_UPLOADING, sets the global flag
            // and notifies before stopping.
            if (!uploaded) {
                nbError++;
                if (nbError > MAX_ERRORS) {
                    getProgress().onError(ERROR_UPLOADING);
                    setGlobalError(true);
                    notifyProgress(R.string.parameters_backup_photos_title);
                    break MAIN_LOOP;
                }
            }
        }
        // Needs progress equal to the photo count, which holds only if no photo failed and the
        // loop was not stopped early, or the list was empty.
        if (nbError < MAX_ERRORS && progress == photos.size()) {
            persistProgress(0, progress, photos.size());
            getProgress().onProgress(progress, photos.size());
            notifyProgress(R.string.parameters_backup_photos_title);
        }
    }


}
