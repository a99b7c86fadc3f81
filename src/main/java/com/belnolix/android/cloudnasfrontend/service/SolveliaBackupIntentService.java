/*
 * Runs a backup to a remote store as a series of numbered operations, each delivered as an intent
 * whose data is "<containerName>@<code>". onHandleIntent parses the code and dispatches it. Code 6
 * creates the container with device metadata. Codes 0, 1, 2, 3 and 5 each hand the container to a
 * processor. Code 7 checks completion, stamps an end date and clears state. SharedPreferences
 * carry state between intents: the "SolveLia-Backup" key gates all work, and "<container>@<code>"
 * keys hold "<done>/<total>" progress strings. Results reach listeners as BackupProgressMessage
 * and BackupErrorMessage posts on the shared bus, tagged with the operation code.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.bus.BackupErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.BackupProgressMessage;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.DeleteAccountMessage;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Property;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import roboguice.service.RoboIntentService;

public class SolveliaBackupIntentService extends RoboIntentService {

    public static final String META_PHOTOS = "Solvelia-Backup-Photos";
    public static final String META_VIDEOS = "Solvelia-Backup-Videos";
    public static final String META_MUSICS = "Solvelia-Backup-Musics";
    public static final String META_CONTACTS = "Solvelia-Backup-Contacts";
    public static final String META_CALENDARS = "Solvelia-Backup-Calendars";

    /**
     * Property names sent when the container is created; META_ENDDATE is sent alone by
     * processEnding.
     */
    public static final String META_SYNCFOLDER = "Solvelia-Syncfolder-Name";
    public static final String META_ENDDATE = "Solvelia-Backup-Enddate";
    public static final String META_DEVICEID = "Solvelia-Backup-Deviceid";
    public static final String META_DEVICENAME = "Solvelia-Backup-Devicename";
    public static final String META_OSNAME = "Solvelia-Backup-Osname";
    public static final String META_OSVERSION = "Solvelia-Backup-Osversion";

    /**
     * Total number of attempts, not extra retries: both container calls try at most 4 times.
     */
    private static final int MAX_ERRORS = 4;
    /**
     * RoboGuice fills these injected fields during onCreate, so none of them is usable in the
     * constructor.
     */
    @Inject
    protected DaoFactory daoFactory;
    @Inject
    protected DaoContext daoContext;
    @Inject
    protected DaoConnection daoConnection;
    @Inject
    protected SharedPreferences sharedPreferences;
    /**
     * Set in onCreate from daoFactory; processContainer re-initializes it after an unauthorized
     * failure.
     */
    protected DaoManager daoManager;

    /**
     * The service registers on the bus here and unregisters in onDestroy, so registration covers
     * its whole life.
     */
    public SolveliaBackupIntentService() {
        super("SolveliaBackupIntentService");
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // IntentService calls this on a worker thread, one intent at a time, so operations run in
        // the order they were sent and never overlap.
        Log.d("solveLia", "BackupIntentService - onHandleIntent");

        // The connection check runs for every intent, including intents that are then ignored.
        ConnectionManager.getInstance(this).checkConnection();

        // Nothing runs once the "SolveLia-Backup" key is absent; a successful processEnding
        // removes that key, so any later intents are dropped.
        if (sharedPreferences.getString("SolveLia-Backup", null) != null) {
            final String opString = workIntent.getDataString();
            if (opString != null && opString.trim().length() > 0) {
                // Data is "<containerName>@<operation>"
                final String[] splittedOP = opString.split("@");
                // Exactly two parts are required: "box@0" is dispatched, while "box" or "a@b@0" is
                // ignored without any message.
                if (splittedOP != null && splittedOP.length == 2
                        && splittedOP[0] != null
                        && splittedOP[1] != null) {
                    dispatchOperation(splittedOP, splittedOP[0]);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("solveLia", "BackupIntentService - onStartCommand");
        // Only logs; the return value comes from IntentService unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("solveLia", "BackupIntentService - onCreate");
        try {
            // This must follow super.onCreate(), because the injected daoContext and daoFactory
            // are first available there. The context is set before the factory builds the manager.
            daoContext.setContext(3);
            daoManager = daoFactory.getInstance(getApplication());
        } catch (DaoContextException e1) {
            // A failure is only logged, and the service keeps handling intents.
            Log.e("solveLia", "Error Initializing the daoManager", e1);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("solveLia", "BackupIntentService - onDestroy");
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    private void dispatchOperation(String[] splittedOP, final String containerName) {
        // The second part is parsed as an int. Code 4 and unknown codes match no case, so nothing
        // runs and nothing is posted.
        switch (Integer.parseInt(splittedOP[1])) {
            case 0:
                processPhotos(containerName);
                break;
            case 1:
                processVideos(containerName);
                break;
            case 2:
                processMusics(containerName);
                break;
            case 3:
                processCalendars(containerName);
                break;
            case 5:
                processContacts(containerName);
                break;
            case 6:
                processContainer(containerName);
                break;
            case 7:
                processEnding(containerName);
                break;
        }

    }

    private void processVideos(final String containerName) {
        Log.d("solveLia", "BackupIntentService - processVideos " + containerName);

        // A processor runs only after code 6 has stored the "<container>@6" key; without that key
        // the call returns silently and posts nothing.
        if (isContainerReady(containerName)) {
            // One message object of each kind serves the whole run. Each callback mutates it and
            // posts it again, so a listener that keeps a reference sees the later values.
            final BackupProgressMessage progressMessage = new BackupProgressMessage(1);
            final BackupErrorMessage errorMessage = new BackupErrorMessage(1);

            // Only the constructor is called here; the processor instance is not kept.
            new SolveliaBackupVideosProcessor(
                    getApplicationContext(),
                    sharedPreferences,
                    daoManager,
                    daoConnection,
                    containerName,
                    new SolveliaBackupCommonProcessor.SolveliaBackupProgress() {
                        @Override
                        public void onProgress(int progress, int count) {
                            progressMessage.setProgress(progress);
                            progressMessage.setQuantity(count);
                            BusProvider.getInstance().post(progressMessage);
                        }

                        @Override
                        public void onError(int code) {
                            errorMessage.setErrorCode(code);
                            BusProvider.getInstance().post(errorMessage);
                        }
                    }
            );
        }
    }

    private void processMusics(final String containerName) {
        Log.d("solveLia", "BackupIntentService - processMusics " + containerName);

        // Same flow as processVideos, with messages tagged 2.
        if (isContainerReady(containerName)) {
            final BackupProgressMessage progressMessage = new BackupProgressMessage(2);
            final BackupErrorMessage errorMessage = new BackupErrorMessage(2);

            new SolveliaBackupMusicsProcessor(
                    getApplicationContext(),
                    sharedPreferences,
                    daoManager,
                    daoConnection,
                    containerName,
                    new SolveliaBackupCommonProcessor.SolveliaBackupProgress() {
                        @Override
                        public void onProgress(int progress, int count) {
                            progressMessage.setProgress(progress);
                            progressMessage.setQuantity(count);
                            BusProvider.getInstance().post(progressMessage);
                        }

                        @Override
                        public void onError(int code) {
                            errorMessage.setErrorCode(code);
                            BusProvider.getInstance().post(errorMessage);
                        }
                    });
        }
    }

    private void processPhotos(final String containerName) {
        Log.d("solveLia", "BackupIntentService - processPhotos " + containerName);

        if (isContainerReady(containerName)) {
            // Same flow as processVideos, with messages tagged 0.
            final BackupProgressMessage progressMessage = new BackupProgressMessage(0);
            final BackupErrorMessage errorMessage = new BackupErrorMessage(0);

            new SolveliaBackupPhotosProcessor(
                    getApplicationContext(),
                    sharedPreferences,
                    daoManager,
                    daoConnection,
                    containerName,
                    new SolveliaBackupCommonProcessor.SolveliaBackupProgress() {
                        @Override
                        public void onProgress(int progress, int count) {
                            progressMessage.setProgress(progress);
                            progressMessage.setQuantity(count);
                            BusProvider.getInstance().post(progressMessage);
                        }

                        @Override
                        public void onError(int code) {
                            errorMessage.setErrorCode(code);
                            BusProvider.getInstance().post(errorMessage);
                        }
                    }
            );
        }
    }

    private void processCalendars(final String containerName) {
        Log.d("solveLia", "BackupIntentService - processCalendars " + containerName);

        if (isContainerReady(containerName)) {
            // Same flow as processVideos, with messages tagged 3.
            final BackupProgressMessage progressMessage = new BackupProgressMessage(3);
            final BackupErrorMessage errorMessage = new BackupErrorMessage(3);

            new SolveliaBackupCalendarsProcessor(
                    getApplicationContext(),
                    sharedPreferences,
                    daoManager,
                    daoConnection,
                    containerName,
                    new SolveliaBackupCommonProcessor.SolveliaBackupProgress() {
                        @Override
                        public void onProgress(int progress, int count) {
                            progressMessage.setProgress(progress);
                            progressMessage.setQuantity(count);
                            BusProvider.getInstance().post(progressMessage);
                        }

                        @Override
                        public void onError(int code) {
                            errorMessage.setErrorCode(code);
                            BusProvider.getInstance().post(errorMessage);
                        }
                    });
        }
    }

    private void processContacts(final String containerName) {
        Log.d("solveLia", "BackupIntentService - processContacts " + containerName);

        if (isContainerReady(containerName)) {
            // Same flow as processVideos, with messages tagged 5.
            final BackupProgressMessage progressMessage = new BackupProgressMessage(5);
            final BackupErrorMessage errorMessage = new BackupErrorMessage(5);

            new SolveliaBackupContactsProcessor(
                    getApplicationContext(),
                    sharedPreferences,
                    daoManager,
                    daoConnection,
                    containerName,
                    new SolveliaBackupCommonProcessor.SolveliaBackupProgress() {
                        @Override
                        public void onProgress(int progress, int count) {
                            progressMessage.setProgress(progress);
                            progressMessage.setQuantity(count);
                            BusProvider.getInstance().post(progressMessage);
                        }

                        @Override
                        public void onError(int code) {
                            errorMessage.setErrorCode(code);
                            BusProvider.getInstance().post(errorMessage);
                        }
                    }
            );

        }
    }

    private void processContainer(String containerName) {
        Log.d("solveLia", "BackupIntentService - processContainer " + containerName);
        // Posted only if every attempt fails, carrying error code 2.
        final BackupErrorMessage errorMessage = new BackupErrorMessage(6);

        try {
            Log.d("solveLia", "BackupIntentService - processContainer create " + daoConnection.getUri() + "/" + containerName);
            // Starting value only: each failed attempt replaces it, and with four attempts the
            // rethrow below carries the real last failure.
            IOException lastException = new IOException("Empty");
            boolean complete = false;
            // Retry the creation until it succeeds or too many errors occurred
            for (int i = 0; i < MAX_ERRORS && !complete; i++) {
                try {
                    // The date uses the device's default locale and time zone, so the folder name
                    // "Backup <date> <model>" differs between devices.
                    final String backupDate = DateFormat.getInstance().format(Calendar.getInstance().getTime());

                    final List<Property> properties = new ArrayList<>();
                    properties.add(new Property(META_SYNCFOLDER, "Backup " + backupDate + " " + Build.MODEL));
                    // This cast ties the service to running under CloudNasFrontEndApplication.
                    properties.add(new Property(META_DEVICEID, ((CloudNasFrontEndApplication) getApplication()).getDeviceId_2()));
                    properties.add(new Property(META_DEVICENAME, Build.MODEL));
                    properties.add(new Property(META_OSNAME, Build.VERSION.CODENAME));
                    properties.add(new Property(META_OSVERSION, Build.VERSION.RELEASE));

                    daoManager.createContainer(daoConnection.getUri() + "/" + containerName, properties);
                    Log.d("solveLia", "BackupIntentService - processContainer create complete " + daoConnection.getUri() + "/" + containerName);
                    complete = true;
                } catch (RackSpaceException e) {
                    lastException = e;
                    Log.e("solveLia", "Error getting filelist", e);
                    try {
                        // Re-authenticate when the request was refused as unauthorized
                        if (ConnectionManager.getInstance(getApplicationContext()).checkUnauthorized(e)) {
                            // After re-initialization the loop tries again with the same
                            // properties, as long as attempts remain.
                            daoManager.initialize(getApplicationContext());
                        }
                    } catch (DeletedAccountException deletedException) {
                        Log.e("solveLia", "Error getting filelist", e);
                        // A deleted account ends the retries at once. The outer handler posts
                        // DeleteAccountMessage instead of an error message.
                        throw deletedException;
                    }
                } catch (IOException e) {
                    lastException = e;
                    Log.e("solveLia", "Error Creating the container", e);
                }
            }

            if (!complete) {
                // Reached after four failures; the outer IOException handler turns it into error
                // code 2.
                throw lastException;
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Storing "1/1" marks the container step as done. isContainerReady then lets the
            // processors run, and isComplete would count this key as finished.
            editor.putString(containerName + "@" + 6, "1/1");
            editor.apply();

            final BackupProgressMessage progressMessage = new BackupProgressMessage(6);
            progressMessage.setProgress(1);
            progressMessage.setQuantity(1);
            // Reports the single container step as 1 of 1 under code 6.
            BusProvider.getInstance().post(progressMessage);
        } catch (DeletedAccountException e1) {
            BusProvider.getInstance().post(new DeleteAccountMessage());
        } catch (IOException e) {
            Log.d("solveLia", "Error Creating the container", e);
            errorMessage.setErrorCode(2);
            BusProvider.getInstance().post(errorMessage);
        }
    }

    private void processEnding(String containerName) {
        Log.d("solveLia", "BackupIntentService - processEnding " + containerName);
        // Used both for update failures and for an incomplete backup; in the second case it is
        // posted without an error code being set.
        final BackupErrorMessage errorMessage = new BackupErrorMessage(7);
        // The end date is written only when the number of finished steps equals the number of
        // selected categories.
        boolean checkCompletion = checkCompletion(containerName);
        if (checkCompletion) {
            try {

                IOException lastException = new IOException("Empty");
                boolean complete = false;
                // Only RackSpaceException is retried. Any other IOException leaves the loop on its
                // first failure and is reported with code 2.
                for (int i = 0; i < MAX_ERRORS && !complete; i++) {
                    try {
                        final TimeZone tz = TimeZone.getTimeZone("UTC");
                        // Produces a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ. A new
                        // formatter is built on each attempt.
                        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        df.setTimeZone(tz);
                        final String endDate = df.format(new Date());

                        final List<Property> properties = new ArrayList<>();
                        properties.add(new Property(META_ENDDATE, endDate));

                        // The same container path is sent again, this time with only the end-date
                        // property.
                        daoManager.createContainer(daoConnection.getUri() + "/" + containerName, properties);
                        Log.d("solveLia", "BackupIntentService - processContainer create complete " + daoConnection.getUri() + "/" + containerName);
                        complete = true;
                    } catch (RackSpaceException e) {
                        lastException = e;
                        Log.e("solveLia", "Error Creating the container", e);
                    }
                }

                if (!complete) {
                    throw lastException;
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Removing the gate key stops onHandleIntent from accepting more operations. The
                // progress keys for codes 6, 5, 2, 0, 1 and 3 are cleared, so isContainerReady
                // becomes false for this container.
                editor.remove("SolveLia-Backup");
                editor.remove(containerName + "@" + 6);
                editor.remove(containerName + "@" + 5);
                editor.remove(containerName + "@" + 2);
                editor.remove(containerName + "@" + 0);
                editor.remove(containerName + "@" + 1);
                editor.remove(containerName + "@" + 3);
                editor.apply();

                final BackupProgressMessage progressMessage = new BackupProgressMessage(7);
                progressMessage.setProgress(1);
                progressMessage.setQuantity(1);
                // Success is reported as 1 of 1 under code 7.
                BusProvider.getInstance().post(progressMessage);
            } catch (RackSpaceException e) {
                Log.d("solveLia", "Error Updating the container", e);
                errorMessage.setErrorCode(2);
                BusProvider.getInstance().post(errorMessage);
            } catch (IOException e) {
                Log.d("solveLia", "Error Updating the container", e);
                errorMessage.setErrorCode(2);
                BusProvider.getInstance().post(errorMessage);
            }
        } else {
            // Incomplete backup: the code-7 error message is posted with no error code set.
            BusProvider.getInstance().post(errorMessage);
        }

    }

    /**
     * Totals are compared, not pairs. For example, two selected categories and two finished steps
     * among codes 3, 0, 1, 2 and 5 return true, whichever codes finished. With nothing selected
     * and nothing finished, 0 equals 0 and the result is true.
     */
    private boolean checkCompletion(final String containerName) {
        int toBeCompleted = isActive("parametersBackupSelectionPhotos");
        int completed = isComplete(containerName, 3);

        toBeCompleted += isActive("parametersBackupSelectionVideos");
        completed += isComplete(containerName, 0);

        toBeCompleted += isActive("parametersBackupSelectionMusics");
        completed += isComplete(containerName, 1);

        toBeCompleted += isActive("parametersBackupSelectionContacts");
        completed += isComplete(containerName, 2);

        toBeCompleted += isActive("parametersBackupSelectionCalendars");
        completed += isComplete(containerName, 5);

        return toBeCompleted == completed;
    }

    private int isActive(final String preference) {
        // Maps a selection flag to a count of 1 or 0; a missing preference counts as 0.
        return sharedPreferences.getBoolean(preference, false) ? 1 : 0;
    }

    private int isComplete(final String containerName, final int action) {
        // Progress is stored as "<done>/<total>"
        final String preferenceString = sharedPreferences.getString(containerName + "@" + action, null);
        // The done and total parts are compared as strings: "5/5" gives 1, "3/5" gives 0, and a
        // missing key gives 0.
        if (preferenceString == null || !preferenceString.split("\\/")[0].equals(preferenceString.split("\\/")[1])) {
            return 0;
        }
        return 1;
    }

    private boolean isContainerReady(final String containerName) {
        // Only the key's presence matters; its value is never read here.
        final String preferenceString = sharedPreferences.getString(containerName + "@" + 6, null);
        if (preferenceString == null) {
            return false;
        }
        return true;
    }
}
