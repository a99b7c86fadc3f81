/*
 * Exports every contact from the Android contacts provider as vCard text, writes them all into one
 * cache file, creates a Contacts folder under the connection's container through the DaoManager,
 * uploads the file there and then deletes the cached copy. The constructor drives the whole run in
 * that order, after first checking the progress stored under the preference key
 * "<currentPoint>@5". The steps share nbErrors, isGlobalError and isExportError: a folder failure
 * sets isGlobalError so the upload loop never runs, and any export failure stops the final "n/n"
 * progress from being stored. Each retried step gets its own budget of MAX_ERRORS attempts.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up every phone contact as one vCard file in the Contacts folder of the solveLia container.
 * All work runs from the constructor, and a run that already finished is skipped.
 */
public class SolveliaBackupContactsProcessor extends SolveliaBackupCommonProcessor {
    /**
     * Problem uploading file
     */
    public static final int ERROR_UPLOADING = 1;

    /**
     * Problem creating folder
     */
    public static final int ERROR_CREATING_FOLDER = 2;

    /**
     * Problem exporting contacts
     */
    public static final int ERROR_GENERATION = 3;

    /**
     * Contacts folder
     */
    public static final String CONTACTS_FOLDER = "/Contacts";

    /**
     * Max nb errors
     */
    private static final int MAX_ERRORS = 5;

    /**
     * File contacts
     */
    public static final String CONTACTS_FILE = "contacts.vcf";

    /**
     * NB Errors
     */
    private int nbErrors = 0;

    /**
     * Error has already been handled
     */
    private boolean isGlobalError = false;

    /**
     * Export of contacts failed
     */
    private boolean isExportError = false;

    /**
     * Progress
     */
    private int previousProgress;

    /**
     * Quantity
     */
    private int previousQuantity;

    /**
     * nb contacts
     */
    private int nbContacts = 0;

    /**
     * Previous defined
     */
    private boolean hasPrevious;

    /**
     * Build contacts processor
     *
     * @param pContext     current context
     * @param preferences  preferences
     * @param manager      manager for backend access
     * @param connection   DAO for connection
     * @param currentPoint point on current
     * @param pProgress    progress listener
     */
    public SolveliaBackupContactsProcessor(Context pContext, SharedPreferences preferences, DaoManager manager, DaoConnection connection, String currentPoint,
                                        SolveliaBackupProgress pProgress) {
        super(pContext, manager, preferences, connection, currentPoint, pProgress);

        // extractPrevious must run before the branch because it sets hasPrevious and nbContacts;
        // when a previous run finished, the listener only receives full progress and nothing is
        // exported or uploaded.
        extractPrevious(currentPoint, preferences);
        if (hasPrevious) {
            getProgress().onProgress(nbContacts, nbContacts);
        } else {
            // saveVcf writes the cache file that uploadContacts reads, so it must come first, and
            // the cache file is removed only after the upload attempts end, whether or not they
            // succeeded.
            List<String> vcards=extractVcf();
            saveVcf(vcards);
            createContactFolder();
            uploadContacts();
            removeContactsFromCache();
        }
    }

    /**
     * Create folder
     */
    private void createContactFolder() {
        // nbErrors is reset so folder creation gets its own five attempts; only an IOException
        // counts as a failed attempt, and any other exception leaves the constructor.
        nbErrors = 0;
        boolean created = false;
        while (nbErrors < MAX_ERRORS && !created && !isGlobalError) {
            try {
                getManager().createFolder(getConnection().getUri() + "/" + getSolveliaContainer() + CONTACTS_FOLDER);
                created = true;
            } catch (IOException e) {
                Log.d("solveLia", "Error creating contact file.... ", e);
                nbErrors++;
            }
        }
        // After five failed attempts the listener gets ERROR_CREATING_FOLDER, and isGlobalError
        // makes uploadContacts skip its loop.
        if (!created) {
            getProgress().onError(ERROR_CREATING_FOLDER);
            isGlobalError = true;
        }
    }

    /**
     * Treats the backup as done only when the stored "progress/quantity" parts are equal and also
     * equal the current contact count. Example: a stored "3/3" with 3 contacts sets hasPrevious;
     * "2/3", or "3/3" after a fourth contact was added, leaves it false so a full backup runs.
     */
    private void extractPrevious(String current, SharedPreferences preferences) {
        hasPrevious = false;
        String progressLine = preferences.getString(current + "@5", null);
        // indexOf('/') > 0 requires at least one character before the slash; a missing value means
        // no previous run, and non-numeric parts make parseInt throw out of this method.
        if (progressLine != null && progressLine.indexOf('/') > 0) {
            String[] linPart = progressLine.split("\\/");
            //global progress
            previousProgress = Integer.parseInt(linPart[0]);
            previousQuantity = Integer.parseInt(linPart[1]);
            Log.d("solveLia", "Detected progress before even starting " + progressLine);
            try {
                // If the count query fails the error is reported and nbContacts keeps its value 0,
                // so only a stored "0/0" can still match.
                Cursor countCursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                nbContacts = countCursor.getCount();
                countCursor.close();
            } catch (Exception e) {
                Log.d("solveLia", "Error creating contact file.... ", e);
                getProgress().onError(ERROR_GENERATION);
                ErrorReporter.getInstance().reportException(e);
            }
            if (previousQuantity == previousProgress && nbContacts == previousProgress) {
                hasPrevious = true;
            }
        }
    }

    /**
     * Extract Vcf from phone
     */
    private List<String> extractVcf() {
        // Returns one string per contact read successfully; a failing contact is skipped and sets
        // isExportError, so the list can be shorter than nbContacts.
        List<String> response=new ArrayList<String>();
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            nbContacts=c.getCount();
            // The listener starts at 0 of the total before any contact is read.
            getProgress().onProgress(0, nbContacts);
            int index = 1;
            // The cursor moves to the next row after every pass of the loop, even when the pass
            // fails.
            c.moveToFirst();
            FileInputStream fi = null;
            // The loop runs getCount() times instead of testing moveToNext, and the finally block
            // advances the cursor, so each row is visited once even when its read throws.
            for (int counter = 0; counter < c.getCount(); counter++) {
                AssetFileDescriptor fd = null;
                try {
                    String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                    Log.i("lookupKey", " " + lookupKey);
                    Log.d("solveLia", counter + " EXPORTING  VCARD " + c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    Log.d("solveLia", counter + " EXPORTING  ID " + c.getString(c.getColumnIndex(ContactsContract.Contacts._ID)));

                    // Appending the contact's lookup key to CONTENT_VCARD_URI gives a URI whose
                    // stream holds that contact's vCard.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    // The URI is stored as crash-report custom data so a later reported exception
                    // shows which contact was being read.
                    ErrorReporter.getInstance().putCustomData("URI", uri.toString());
                    fd = getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
                    fi = fd.createInputStream();
                    // The vCard is read until the end of the stream.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = fi.read(buf)) != -1) {
                        bos.write(buf, 0, read);
                    }
                    // The bytes are decoded with the platform default charset; saveVcf later
                    // encodes the text as UTF-8.
                    String string = new String(bos.toByteArray());
                    response.add(string);
                    Log.d("solveLia", counter + " EXPORTING  CONTENT " + string);
                    // Progress is stored only while index is below the total. With 3 contacts the
                    // export stores at most "2/3", so an interrupted export is never taken as
                    // finished. Only a successful upload after an export without errors stores "3/3".
                    if(index<nbContacts) {
                        // 5 is the same number extractPrevious appends to its preference key.
                        // Index only advances on a successful read, so a failed contact does not
                        // move progress forward.
                        persistProgress(5, index, nbContacts);
                        getProgress().onProgress(index, nbContacts);
                        index++;
                    }
                } catch (Exception e) {
                    // A failure for one contact flags the export, reports ERROR_GENERATION and
                    // lets the loop continue with the next row.
                    isExportError = true;
                    Log.d("solveLia", "Error creating contact file.... ", e);
                    getProgress().onError(ERROR_GENERATION);
                    ErrorReporter.getInstance().reportException(e);
                } finally {
                    c.moveToNext();
                    // fi is declared outside the loop, so it is reset to null after closing;
                    // otherwise a later contact whose stream fails to open would close the
                    // previous stream again.
                    if (fi != null) {
                        try {
                            fi.close();
                        } catch (IOException e) {
                            Log.d("solveLia", "Error creating contact file.... ", e);
                        }
                        fi = null;
                    }
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                            Log.d("solveLia", "Error creating contact file.... ", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // This catch covers failures outside a single contact, such as the query itself;
            // whatever was collected so far is still returned.
            isExportError = true;
            Log.d("solveLia", "Error creating contact file.... ", e);
            getProgress().onError(ERROR_GENERATION);
            ErrorReporter.getInstance().reportException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return response;
    }

    /**
     * Remove contacts from cache
     */
    private void removeContactsFromCache() {
        // This is the same cache path saveVcf writes and uploadContacts reads; the result of
        // delete is not checked.
        File file = new File(getContext().getCacheDir().getAbsolutePath() + "/" + CONTACTS_FILE);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Save VCF
     */
    private void saveVcf(List<String> response) {
        // The vCards are written back to back in list order with no separator; an empty list
        // yields an empty file, which is still uploaded. A write failure sets isExportError, so
        // the upload still runs but the final progress is not stored.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(getContext().getCacheDir().getAbsolutePath() + "/" + CONTACTS_FILE));
            for(String vcard:response){
                fos.write(vcard.getBytes("utf-8"));
            }
            fos.close();
        } catch (FileNotFoundException e) {
            isExportError = true;
            ErrorReporter.getInstance().reportException(e);
            Log.d("solveLia", "Error creating contact file.... ", e);
            getProgress().onError(ERROR_GENERATION);
        } catch (IOException e) {
            isExportError = true;
            ErrorReporter.getInstance().reportException(e);
            Log.d("solveLia", "Error creating contact file.... ", e);
            getProgress().onError(ERROR_GENERATION);
        } catch (RuntimeException e) {
            isExportError = true;
            ErrorReporter.getInstance().reportException(e);
            Log.d("solveLia", "Error creating contact file.... ", e);
            getProgress().onError(ERROR_GENERATION);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d("solveLia", "Error creating contact file.... ", e);
                }
            }
        }
    }

    /**
     * Uploading contacts to the backup storage
     */
    private void uploadContacts() {
        // The upload loop is skipped entirely when the folder step set isGlobalError; otherwise up
        // to five attempts are made, with the folder path ending in "/" and the file name passed
        // separately.
        nbErrors = 0;
        boolean done = false;
        while (nbErrors < MAX_ERRORS && !done && !isGlobalError) {
            try {
                // The listener ignores transfer counts, never cancels and only logs errors, so an
                // attempt is retried only when uploadFile throws an IOException, including
                // FileNotFoundException.
                getManager().uploadFile(getConnection().getUri() + "/" + getSolveliaContainer() + CONTACTS_FOLDER + "/", CONTACTS_FILE, new File(getContext().getCacheDir().getAbsolutePath() + "/" + CONTACTS_FILE), "text/plain", new ProgressListener() {
                    @Override
                    public void transferred(Long... num) {
                        //Nothing
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void error(Exception e) {

                        Log.d("solveLia", "Error creating contact file.... ", e);

                    }
                }, false);
                done = true;
                // The listener always shows the full count after an upload, but "n/n" is stored
                // only without export errors. Example: with 3 contacts and the second failing,
                // export stores "2/3", so the next run does not match and backs up again.
                getProgress().onProgress(nbContacts, nbContacts);
                if (!isExportError) {
                    persistProgress(5, nbContacts, nbContacts);
                }
                done = true;
            } catch (FileNotFoundException e) {
                Log.d("solveLia", "Error creating contact file.... ", e);
                nbErrors++;
            } catch (IOException e) {
                Log.d("solveLia", "Error creating contact file.... ", e);
                nbErrors++;
            }
        }
        // On success the contacts backup title is passed to notifyProgress; after five failed
        // attempts the listener gets ERROR_UPLOADING and isGlobalError is set.
        if (done) {
            notifyProgress(R.string.parameters_backup_contacts_title);

        } else {
            getProgress().onError(ERROR_UPLOADING);
            isGlobalError = true;
        }
    }
}
