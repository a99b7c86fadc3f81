/*
 * Backs up the device's videos to a remote container, doing all its work from the constructor in a
 * fixed order: read any saved resume point, list video paths from the media store, create the
 * Videos folder, create every sub folder the paths need, then upload each file. Remote paths
 * mirror local ones, with the external storage root replaced by EXTERNAL_STORAGE. The steps share
 * the nbErrors retry counter and the inherited global error flag, and once a folder step sets that
 * flag the later loops stop at once. Progress is reported and persisted by list index, so resuming
 * relies on the media store returning the videos in the same order.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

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

/**
 * Handle the automatic backup of the videos
 *
 */
public class SolveliaBackupVideosProcessor extends SolveliaBackupCommonProcessor {

    /**
     * Used twice: as the number of attempts per folder or file, and as the number of failed items
     * tolerated before a whole step is abandoned.
     */
    private static final int MAX_ERRORS = 5;
    public static final String VIDEOS_FOLDER = "/Videos";

    /**
     * Per-item attempt counter shared by the three retry loops; each loop resets it to zero before
     * working on an item.
     */
    private int nbErrors = 0;
    public static final int ERROR_UPLOADING = 1;
    public static final int ERROR_CREATING_FOLDER = 2;
    public static final int ERROR_GENERATION = 3;

    /**
     * Set by extractPrevious when a saved value such as "12/40" exists, giving previousProgress 12
     * and previousQuantity 40; both are used only if the media store still lists 40 videos.
     */
    private boolean hasPrevious = false;
    private int previousProgress, previousQuantity;

    /**
     * Runs the whole backup synchronously; extractPrevious must come before extractVideos and
     * uploadVideos because both read the resume fields.
     */
    public SolveliaBackupVideosProcessor(Context cx, SharedPreferences prefs, DaoManager dm, DaoConnection conn, String solveliaContainer, SolveliaBackupProgress progress) {
        super(cx, dm, prefs, conn, solveliaContainer, progress);
        extractPrevious(solveliaContainer, prefs);
        List<String> vids = extractVideos();
        createVideosFolder();
        createSubVideosFolder(vids);
        uploadVideos(vids);
    }

    /**
     * Create sub video folders
     *
     * @param videoFiles
     */
    private void createSubVideosFolder(List<String> videoFiles) {
        int nbErrorCreateTree = 0;
        String base = Environment
                .getExternalStorageDirectory().getAbsolutePath();
        // The leading slash is dropped because folderTree below is cut from index 1, so the base
        // must be matched without it.
        String shortBase = base.substring(1);

        // Create directories
        HashMap<String, Boolean> folders = new HashMap<String, Boolean>();
        for (String video : videoFiles) {

            String fileName = video.substring(video.lastIndexOf('/') + 1);
            // With base /storage/emulated/0 and video /storage/emulated/0/DCIM/a.mp4, folderTree
            // is storage/emulated/0/DCIM/, which becomes EXTERNAL_STORAGE/DCIM/ and splits into
            // EXTERNAL_STORAGE and DCIM, because split drops the trailing empty piece.
            String folderTree = video
                    .substring(1, video.length() - fileName.length());
            String[] folderTreeArray = folderTree.replaceAll(shortBase, "EXTERNAL_STORAGE").split("/");

            StringBuilder sb = new StringBuilder();
            for (String chunk : folderTreeArray) {
                try {
                    // URLEncoder turns spaces into plus signs, so they are rewritten as %20 to
                    // suit a path segment.
                    sb.append("/").append(URLEncoder.encode(chunk, "utf-8").replace("+", "%20"));
                    // Every prefix of the tree is added, so the example yields both
                    // .../Videos/EXTERNAL_STORAGE and .../Videos/EXTERNAL_STORAGE/DCIM; using the
                    // map as a set means a folder shared by many videos is created once.
                    folders.put(getConnection().getUri() + "/" + getSolveliaContainer()
                            + VIDEOS_FOLDER + sb.toString(), true);
                } catch (UnsupportedEncodingException e) {
                    Log.d("solveLia",
                            "Error with subfolder extraction.... "
                                    + chunk, e);
                }
            }
        }

        for (String folder : folders.keySet()) {
            nbErrors = 0;
            boolean createVideFolderOk = false;

            // A missing "SolveLia-Backup" preference means backup was turned off, so the remaining
            // folders are skipped; so are they once a global error is set.
            if (getPrefs().getString("SolveLia-Backup",
                    null) == null || isGlobalError()) {
                break;
            }
            // Up to MAX_ERRORS attempts per folder; a folder that still fails is counted in
            // nbErrorCreateTree instead of stopping the loop.
            while (nbErrors < MAX_ERRORS && !createVideFolderOk && !isGlobalError()) {
                try {
                    Log.d("solveLia",
                            "Uploading photos creating sub folder"
                                    + folder);
                    getManager().createFolder(folder);
                    createVideFolderOk = true;
                } catch (FileNotFoundException e) {

                    Log.d("solveLia",
                            "Error creating photo file.... ", e);
                    nbErrors++;
                } catch (IOException e) {
                    Log.d("solveLia",
                            "Error creating photo file.... ", e);
                    nbErrors++;
                }
            }
            if (!createVideFolderOk) {
                nbErrorCreateTree++;
                // The sixth folder that cannot be created, not the fifth, raises ERROR_UPLOADING
                // and sets the global error, which also makes uploadVideos stop before its first
                // upload.
                if (nbErrorCreateTree > MAX_ERRORS) {
                    this.getProgress().onError(ERROR_UPLOADING);
                    setGlobalError(true);
                    return;
                }
            }
        }
    }

    private void createVideosFolder() {
        nbErrors = 0;
        boolean videosFolderOK = false;
        // Checking the global error here lets a flag that is already set skip creation entirely.
        while (nbErrors < MAX_ERRORS && !videosFolderOK && !isGlobalError()) {
            try {
                getManager().createFolder(
                        getConnection().getUri() + "/"
                                + getSolveliaContainer() + VIDEOS_FOLDER);
                videosFolderOK = true;

            } catch (IOException e) {
                Log.d("solveLia", "Error creating videos folder... ", e);
                nbErrors++;
            }
        }
        // Failing to create the root Videos folder after five attempts sets the global error, so
        // createSubVideosFolder and uploadVideos upload and create nothing.
        if (!videosFolderOK) {
            this.getProgress().onError(ERROR_CREATING_FOLDER);
            setGlobalError(true);
        }
    }

    private void extractPrevious(String container, SharedPreferences prefs) {
        String progress = prefs.getString(container + "@1", null);
        // A value with no slash, or with its slash at index 0, is ignored and hasPrevious stays
        // false.
        if (progress != null && progress.indexOf('/') > 0) {
            hasPrevious = true;
            String[] all = progress.split("\\/");
            this.previousProgress = Integer.parseInt(all[0]);
            this.previousQuantity = Integer.parseInt(all[1]);
            Log.d("solveLia", "Detected progress before even starting " + progress);
        }
    }

    private List<String> extractVideos() {
        Cursor mCursor = null;
        List<String> medias = new ArrayList<String>();
        try {
            // Ordering by _ID keeps each video at the same list index across runs, which the
            // index-based resume in uploadVideos depends on.
            mCursor = getContext().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, // all
                    // columns
                    null, // all rows
                    null, MediaStore.Video.Media._ID);// order by id

            Log.d("solveLia", "Cursor count is " + mCursor.getCount());

            // if there are entries we put them into the list
            if (mCursor.getCount() != 0 && mCursor.moveToFirst()) {
                do {
                    String name = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String fullPath = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                    Log.d("solveLia", "Name:" + name);
                    Log.d("solveLia", "Data:" + fullPath);
                    medias.add(fullPath);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while querying or reading, including a null cursor, is reported here,
            // and the videos read so far are kept and still uploaded.
            ErrorReporter.getInstance().reportException(e);
            Log.e("solveLia", "Error doing vidoes retrieval ", e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        // The saved position is reused only when the video count is unchanged; otherwise progress
        // restarts at zero for the new count.
        if (hasPrevious && medias.size() == previousQuantity) {
            persistProgress(1, this.previousProgress, medias.size());
            this.getProgress().onProgress(this.previousProgress, medias.size());
        } else {
            persistProgress(1, 0, medias.size());
            this.getProgress().onProgress(0, medias.size());
        }

        return medias;
    }

    private void uploadVideos(List<String> medias) {
        String base = Environment
                .getExternalStorageDirectory().getAbsolutePath();

        int nbErrorVideos = 0;
        int i = 0;
        for (String file : medias) {
            String folderTree;
            // With previousProgress 3 and an unchanged count, index 0 is still uploaded, indices 1
            // to 3 are only reported, and uploading resumes at index 4.
            if (hasPrevious && medias.size() == previousQuantity
                    && i <= previousProgress && i > 0) {
                this.getProgress().onProgress(i, medias.size());
                i++;
                continue;
            }
            nbErrors = 0;
            boolean uploadVidOk = false;
            if (getPrefs().getString("SolveLia-Backup",
                    null) == null || isGlobalError()) {
                // Backup was turned off, or an earlier step failed
                break;
            }
            while (nbErrors < MAX_ERRORS && !uploadVidOk && !isGlobalError()) {
                try {
                    Log.d("solveLia",
                            "Uploading videos file located at "
                                    + file);
                    String fileName = file
                            .substring(file.lastIndexOf('/') + 1);
                    folderTree = file.substring(1,
                            file.length() - fileName.length());

                    String[] folderTreeArray = folderTree.split("/");
                    StringBuilder sb = new StringBuilder();
                    for (String chunk : folderTreeArray) {
                        sb.append("/")
                                .append(URLEncoder.encode(
                                        chunk,
                                        "utf-8").replace("+", "%20"));
                    }
                    // Chunks are encoded first and the base path is replaced afterwards, so the
                    // example gives EXTERNAL_STORAGE/DCIM, matching a folder made by
                    // createSubVideosFolder.
                    folderTree = sb.toString().replaceAll(base, "EXTERNAL_STORAGE");
                    final File fFile = new File(file);
                    // The target is the mirrored folder followed by a slash; the listener ignores
                    // transfer counts, only logs errors and never reports cancellation.
                    getManager().uploadFile(
                            getConnection().getUri() + "/" + getSolveliaContainer()
                                    + VIDEOS_FOLDER + "/" + folderTree
                                    + "/", file.replaceAll(base, "EXTERNAL_STORAGE"), fFile,
                            "video/mpeg", new ProgressListener() {
                                @Override
                                public void transferred(Long... num) {
                                }

                                @Override
                                public void error(Exception e) {
                                    Log.d("solveLia",
                                            "Error creating upload video file.... ",
                                            e);
                                }

                                @Override
                                public boolean isCancelled() {
                                    return false;
                                }
                            }, false);
                    uploadVidOk = true;
                    Log.d("solveLia", "Uploading music file located at "
                            + file + " is complete");

                    // Progress is saved before i is incremented, and i only advances on a
                    // successful upload, so it is saved only while no video has failed.
                    if (nbErrorVideos == 0) {
                        persistProgress(1, i, medias.size());
                    }
                    this.getProgress().onProgress(i, medias.size());
                    i++;
                } catch (RackSpaceException e) {
                    Log.d("solveLia",
                            "Error creating contact file.... ", e);
                    nbErrors++;
                } catch (FileNotFoundException e) {
                    Log.d("solveLia",
                            "Error creating contact file.... ", e);
                    nbErrors++;
                } catch (IOException e) {
                    Log.d("solveLia",
                            "Error creating contact file.... ", e);
                    nbErrors++;
                }
            }
            // A file that fails all its attempts leaves i unchanged, so later files are reported
            // under the same index; the sixth failed file aborts the step with ERROR_UPLOADING.
            if (!uploadVidOk) {
                nbErrorVideos++;
                if (nbErrorVideos > MAX_ERRORS) {
                    this.getProgress().onError(ERROR_UPLOADING);
                    setGlobalError(true);
                    notifyProgress(R.string.parameters_backup_videos_title);
                    return;
                }
            }
        }
        // i equals the list size only when every video was uploaded or skipped, so a failed file
        // or a break because backup was turned off returns here without the final save or
        // notification.
        if (nbErrorVideos >= MAX_ERRORS || i != medias.size()) {
            // No recovery
            return;
        }
        // Everything was ok
        this.persistProgress(1, i, medias.size());
        this.getProgress().onProgress(i, medias.size());

        notifyProgress(R.string.parameters_backup_videos_title);
    }

}
