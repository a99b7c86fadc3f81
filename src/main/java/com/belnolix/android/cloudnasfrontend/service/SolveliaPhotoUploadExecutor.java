/*
 * Runs automatic photo upload for the first "com.solvelia.v1" account, as a single process-wide
 * instance. startUpload reads the preferences into flags. A new thread then gets a connection,
 * either the cached one or one built from the account's auth token parsed as JSON. initExecution
 * then makes sure the remote folder exists, lists its contents, and calls startExecution, which
 * uploads one pending media item per call. Each upload callback (success, error or cancel) writes
 * the item's status to PhotosUploadDataSource and calls startExecution again. The chain stops when
 * nothing is pending or canStartExecution refuses. Flags, counters and connection fields are
 * shared by all the threads this class starts, and each step is logged to EventsDataSource.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dao.EventsDataSource;
import com.belnolix.android.cloudnasfrontend.dao.PhotosUploadDataSource;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Event;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.RoboGuice;

public class SolveliaPhotoUploadExecutor {
   
    /**
     * Milliseconds (60000, one minute) that must pass after lastConnectionFail before
     * canStartExecution lets a blocked chain run or processPostError retries the connection.
     */
    private static final long CONNECTIONFAILSDELAY = 60000;
    /**
     * Connection retries processPostError makes before it reports the error and restarts the
     * waiting period.
     */
    private static final int MAXCONNECTIONFAILS = 4;
    /**
     * Once nbUploadFails reaches this, uploads pause until CONNECTIONFAILSDELAY has passed since
     * the last recorded failure.
     */
    private static final int MAXFAILS = 10;
    /**
     * Fixed notification id, so each showNotification call replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFICATION = 498498049;

    /**
     * Created on the first getInstance call and kept for the life of the process, together with
     * the Context passed that first time.
     */
    private static SolveliaPhotoUploadExecutor instance;

    private ApplicationsCommonProxy applicationCommon;
    /**
     * Remote full paths already in the upload folder, each mapped to true; a non-null lookup means
     * the photo is skipped. It is filled on the initExecution thread and read on the
     * startExecution thread.
     */
    private final Map<String, Boolean> alreadUploadedPhotos;
    /**
     * Set true by the task's setProgress and false on success, error, cancel or an empty queue;
     * initExecution does nothing while it is true.
     */
    private boolean isUploadInProgress;
    private final NotificationManager mNM;
    private final Context context;
    /**
     * Queue of media items waiting for upload, with their status values.
     */
    private final PhotosUploadDataSource puds;
    /**
     * Event log that receives a text entry for almost every step of the flow.
     */
    private final EventsDataSource pods;
    private Event event;
    /**
     * True when strategy 1 is set, or when Wi-Fi is connected under any other strategy.
     */
    private boolean isConnectivityReady;
    private boolean isUploadPhoto;
    private boolean isUploadReady;
    /**
     * Remote folder under the default container. It is set only when auto upload is on, and
     * checkUploadFolder strips its trailing slash.
     */
    private String photoDestination;
    private CloudnasProxy cloudnas;
    private DaoConnection webDavConnection;
    private DaoManager daoManager;
    private boolean isUploadNotif;
    /**
     * Retries made by processPostError since the last reset; goToSolvelia and the report branch
     * set it back to zero.
     */
    private int nbConnectionFails;
    /**
     * Wall-clock time of the last failure, written by processPostError and by the upload postError
     * callback; 0 means no failure has been recorded yet.
     */
    private long lastConnectionFail;
    /**
     * Consecutive upload failures, counted by postError and postCancelled and reset to zero by a
     * successful upload.
     */
    private int nbUploadFails;

    /**
     * Only the notification manager and the two data sources are built here; the connection
     * objects are filled in later by initSolveliaConnectionProcess.
     */
    private SolveliaPhotoUploadExecutor(Context ctx) {
        context = ctx;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alreadUploadedPhotos = new ConcurrentHashMap<String, Boolean>();
        puds = new PhotosUploadDataSource(context);
        pods = new EventsDataSource(context);
    }

    /**
     * Example: with nbUploadFails at 10 and the last failure 30 s ago, the delay is 30000, which
     * is not above 60000, so the result is false. At 90 s it is true. With 10 failures and
     * lastConnectionFail still 0 it stays false. Even when the fail check passes, all three
     * readiness flags must also be true.
     */
    private boolean canStartExecution() {
        boolean canStartExecution = true;
        long curtime = System.currentTimeMillis();
        long delay = curtime - lastConnectionFail;

        this.pods.createEventItem(new EventItem("Executor init execution start execution checks current fail count "+nbUploadFails));
        if (nbUploadFails >= MAXFAILS) {
            this.pods.createEventItem(new EventItem("Executor init execution start execution checks nbfails >= maxfails and delay is "+delay));
            if ((lastConnectionFail != 0) && (delay > CONNECTIONFAILSDELAY)) {
                this.pods.createEventItem(new EventItem("Executor init execution start execution checks nbfails > maxfails and delay is enough"));
                canStartExecution = true;
            } else {
                this.pods.createEventItem(new EventItem("Executor init execution start execution checks nbfails > maxfails and delay is not enough, skipping"));
                canStartExecution = false;
            }
        } else {
            canStartExecution = true;
            this.pods.createEventItem(new EventItem("Executor init execution start execution checks nbfails < maxfails"));
        }

        this.pods.createEventItem(new EventItem("Executor init execution start execution checks canstartexecution "+canStartExecution));
        this.pods.createEventItem(new EventItem("Executor init execution start execution checks isuploadphoto "+isUploadPhoto));
        this.pods.createEventItem(new EventItem("Executor init execution start execution checks isuploadready "+isUploadReady));
        this.pods.createEventItem(new EventItem("Executor init execution start execution checks isconnectivtyready "+isConnectivityReady));

        return canStartExecution && isUploadPhoto && isUploadReady && isConnectivityReady;
    }

    /**
     * Catches SQLException so that the callbacks and the skip loop keep running; the stored status
     * is then left as it was.
     */
    private void changeMediaItemStatus(final PhotosUploadDataSource puds, final MediaItem mediaItem, int status) {
        try {
            puds.changeMediaItemStatus(mediaItem, status);
        } catch (SQLException e) {
            Log.e("solveLia", "Error opening database ", e);
        }
    }

    // Tries up to five times to create the remote upload folder.
    private void checkUploadFolder() {
        // The loop ends after the first successful createFolder, or after five attempts. The
        // method returns nothing, so initExecution goes on to list the folder either way.
        int count = 0;
        boolean created = false;
        while ((!created) && (count < 5)) {
            count++;
            String uploadfolder = null;
            try {
                if (photoDestination.endsWith("/")) {
                    // This changes the field itself, so "Photos/" becomes "Photos" for every later
                    // path built from photoDestination.
                    photoDestination = photoDestination.substring(0, photoDestination.length() - 1);
                }

                // Only the creation path is percent-encoded here; the listing and full-path
                // methods use photoDestination as it is.
                String encodedDestination = StringUtils.encode(photoDestination, StringUtils.ALLOWED_WITHIN_PATH, "utf-8");
                uploadfolder = webDavConnection.getUri() + "/" + webDavConnection.getDefaultContainer() + "/" + encodedDestination;

                if (uploadfolder.endsWith("/")) {
                    uploadfolder = uploadfolder.substring(0, uploadfolder.length() - 1);
                }

                Log.d("solveLia", "Creating upload folder:" + uploadfolder);
                this.pods.createEventItem(new EventItem("Creating upload folder :" + uploadfolder));
                daoManager.createFolder(uploadfolder);
                created = true;
                Log.d("solveLia", "Creating upload folder creating :" + uploadfolder);
                this.pods.createEventItem(new EventItem("Creating upload folder creating :" + uploadfolder));
            } catch (RackSpaceException e) {
                try {
                    // When the error is an authorization failure, the DAO manager is initialized
                    // again before the loop tries once more. created stays false, so the loop
                    // continues.
                    if (ConnectionManager.getInstance(context).checkUnauthorized(e)) {
                        daoManager.initialize(context);
                    }
                    Log.e("solveLia", "UploadFileTask Upload file error", e);
                } catch (DeletedAccountException e2) {
                    Log.e("solveLia", "Error trying to create upload foleader", e);
                    ErrorReporter.getInstance().reportException(e);
                }
            } catch (IOException e) {
                Log.e("solveLia", "Error creating upload photo folder", e);
                this.pods.createEventItem(new EventItem("Error creating upload photo folder" + uploadfolder));
                ErrorReporter.getInstance().reportException(e);
            } catch (ParseException e) {
                Log.e("solveLia", "Error creating upload photo folder", e);
                this.pods.createEventItem(new EventItem("Error encoding upload photo folder" + uploadfolder));
                ErrorReporter.getInstance().reportException(e);
            }
        }
    }

    private void getAlreadyUploadedPhotos(List<FileItem> items) {
        // Cleared first so the map holds only the latest listing and not entries from an earlier
        // run.
        alreadUploadedPhotos.clear();
        for (FileItem item : items) {
            // Only entries with mime type value 1 are recorded; any other listing entry does not
            // block an upload.
            if (item.getMimeType() == 1) {
                alreadUploadedPhotos.put(item.getFullPath(), true);
            }
        }
    }

    public static synchronized SolveliaPhotoUploadExecutor getInstance(Context ctx) {
        if (instance == null) {
            instance = new SolveliaPhotoUploadExecutor(ctx);
        }
        return instance;
    }

    private String getMediaItemFullPath(MediaItem mediaItem) {
        String fullPath = webDavConnection.getUri() + "/" + webDavConnection.getDefaultContainer() + "/"
                + photoDestination;
        if (fullPath.endsWith("/")) {
            fullPath = fullPath + mediaItem.getName();
        } else {
            fullPath = fullPath + "/" + mediaItem.getName();
        }
        return fullPath;
    }

    /**
     * Fetches one pending item and attaches a new upload operation, whose callbacks are bound to
     * that item. Returns null when nothing is pending or when the database throws.
     */
    private MediaItem getNextPhotoUploads(PhotosUploadDataSource puds) {

        MediaItem mediaItem = null;
        try {
            mediaItem = puds.getOnePendingMediaItem();
            this.pods.createEventItem(new EventItem("Executor retrieving next photo to upload "));
            if (mediaItem != null) {
                this.pods.createEventItem(new EventItem("Executor retrieving next photo to upload successfully "+ mediaItem.getName()));
                FileUploadSolveliaOperation mediaItemUploadOperation = toSolveliaOperation(puds, mediaItem);
                mediaItem.setMediaUploadOperation(mediaItemUploadOperation);
            }

        } catch (SQLException e) {
            Log.e("solveLia", "Error opening database ", e);
            mediaItem = null;
        }
        return mediaItem;
    }

    // Skips pending photos already present in the remote upload folder.
    private MediaItem getNextPhotoUploadsValid(PhotosUploadDataSource puds) {
        MediaItem mediaItem = getNextPhotoUploads(puds);
        try {
            // Each skipped item is set to status 1 before the next fetch. The loop ends only when
            // a fetch returns null or returns an item that is not in the listing.
            while ((mediaItem != null) && (alreadUploadedPhotos.get(getMediaItemFullPath(mediaItem)) != null)) {
                changeMediaItemStatus(puds, mediaItem, 1);
                mediaItem = getNextPhotoUploads(puds);
            }
        } catch (SQLException e) {
            Log.e("solveLia", "Error opening database ", e);
        }
        return mediaItem;
    }

    /**
     * Returns null when the listing throws IOException, and initExecution then stops without
     * uploading.
     */
    private List<FileItem> getUploadFolderContent() {
        String uploadfolder = webDavConnection.getUri() + "/" + webDavConnection.getDefaultContainer() + "/"
                + photoDestination;
        if (uploadfolder.endsWith("/")) {
            uploadfolder = uploadfolder.substring(0, uploadfolder.length() - 1);
        }

        List<FileItem> fileList = null;
        try {
            fileList = daoManager.getFileList(uploadfolder, true);
        } catch (IOException e) {
            Log.e("solveLia", "Error retrievieng photo file list", e);
        }
        return fileList;
    }

    /**
     * Reaching this point counts as a successful connection, so the retry counter restarts.
     * Without both an email and a password, nothing starts and no error is reported.
     */
    private void goToSolvelia(Solvelia solvelia) {
        this.pods.createEventItem(new EventItem("Executor init solvelia connection process starting accoutn complete "));
        nbConnectionFails = 0;
        webDavConnection.setFromSolvelia(solvelia);
        if ((webDavConnection.getEmail() != null) && (webDavConnection.getPassword() != null)) {
            try {
                this.pods.createEventItem(new EventItem("Executor init solvelia connection process starting account complete starting execution"));
                // Set before initDao, so it stays true even when initDao throws and initExecution
                // is skipped.
                isUploadReady = true;
                initDao();
                initExecution();
            } catch (DaoContextException e) {
                Log.e("solveLia", "Error Initializing dao ", e);
            }
        }
    }

    /**
     * Each call replaces daoManager with a new instance from the factory, using context value 3.
     */
    private void initDao() throws DaoContextException {
        DaoFactory daoFactory = new DaoFactory();
        DaoContext cxt = new DaoContext();
        cxt.setContext(3);
        daoFactory.setDaoContext(cxt);
        daoManager = daoFactory.getInstance(context);
    }

    /**
     * The readiness flags are checked again on the new thread, so a parallel upload already marked
     * as in progress is not started twice.
     */
    private void initExecution() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isUploadPhoto && isUploadReady && isConnectivityReady && (!isUploadInProgress)) {
                    ping();
                    pods.createEventItem(new EventItem("Executor init execution starting "));
                    checkUploadFolder();
                    pods.createEventItem(new EventItem("Executor init execution checking upload folder complete"));
                    List<FileItem> items = getUploadFolderContent();

                    // An empty listing also refreshes alreadUploadedPhotos, so no entries from the
                    // previous run remain.
                    if (items != null) {
                        pods.createEventItem(new EventItem("Executor init execution counting upload folder pics already there "+ items.size()));
                        getAlreadyUploadedPhotos(items);
                    }

                    // A null listing stops the run here; startExecution needs the skip map filled
                    // first.
                    if (items != null) {

                        pods.createEventItem(new EventItem("Executor init execution start execution "));
                        Log.d("solveLia", "SolveliaPhotoUploadExecutor initExecution starting upload execution");
                        startExecution();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread because initSolveliaConnectionProcess may block on the account
     * manager.
     */
    private void initSolveliaConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initSolveliaConnectionProcess();
            }
        }).start();
    }

    /**
     * Runs only when auto upload is on, photos are pending and connectivity is ready. After that
     * it either reuses the cached connection or rebuilds it from the account token. Every failure
     * on the rebuild path goes to processPostError with startId 0.
     */
    private void initSolveliaConnectionProcess() {
        this.pods.createEventItem(new EventItem("Executor init solvelia connection process "));
        this.pods.createEventItem(new EventItem("Executor init solvelia connection process upload photo "+isUploadPhoto));
        this.pods.createEventItem(new EventItem("Executor init solvelia connection process pending photos "+this.isPendingPhotos()));
        this.pods.createEventItem(new EventItem("Executor init solvelia connection process connectivy ready "+isConnectivityReady));
        if (isUploadPhoto) {
            if (isPendingPhotos()) {
                if (isConnectivityReady) {
                    // The cached path needs all three: the connection, its URI and the DAO manager
                    // from an earlier run.
                    if ((webDavConnection != null) && (webDavConnection.getUri() != null) && (daoManager != null)) {
                        this.pods.createEventItem(new EventItem("Executor init solvelia connection process starting exuction because solvelia account in cache"));
                        isUploadReady = true;
                        initExecution();
                    } else {
                        this.pods.createEventItem(new EventItem("Executor init solvelia connection process starting accoutn refresh "));
                        // Fresh proxy and connection instances come from the RoboGuice injector
                        // before the token is fetched.
                        Injector injector = RoboGuice.getInjector(context);
                        cloudnas = injector.getInstance(CloudnasProxy.class);
                        webDavConnection = injector.getInstance(DaoConnection.class);
                        applicationCommon = injector.getInstance(ApplicationsCommonProxy.class);
                        final AccountManager accounts = AccountManager.get(context);
                        Account[] hubicaccounts = accounts.getAccountsByType("com.solvelia.v1");
                        if ((hubicaccounts != null) && (hubicaccounts.length > 0)) {
                            String accessToken = null;
                            try {
                                // blockingGetAuthToken must not run on the main thread, which is
                                // why initSolveliaConnection calls this method from a new thread.
                                // Only the first solveLia account is used.
                                accessToken = accounts.blockingGetAuthToken(hubicaccounts[0], "com.solvelia.v1", true);
                            } catch (OperationCanceledException e) {
                                Log.e("solveLia", "OperationCanceledException when retrieving solvelia", e);
                                processPostError(0, e);
                            } catch (AuthenticatorException e) {
                                Log.e("solveLia", "AuthenticatorException when retrieving solvelia", e);
                                processPostError(0, e);
                            } catch (IOException e) {
                                Log.e("solveLia", "IOException when retrieving solvelia", e);
                                processPostError(0, e);
                            }
                            // A missing or empty token, for example after a cancelled or failed
                            // fetch, is reported below as its own error. This means a fetch
                            // failure calls processPostError twice.
                            if ((accessToken != null) && (!"".equals(accessToken))) {
                                ObjectMapper mapper = new ObjectMapper();
                                Solvelia solvelia = null;
                                try {
                                    // The auth token is itself a JSON document describing the
                                    // Solvelia connection. Any read or mapping failure goes through
                                    // processPostError.
                                    solvelia = mapper.readValue(accessToken, Solvelia.class);
                                    goToSolvelia(solvelia);
                                } catch (JsonParseException e) {
                                    Log.e("solveLia", "JsonParseException when decoding solvelia", e);

                                    processPostError(0, e);
                                } catch (JsonMappingException e) {
                                    Log.e("solveLia", "JsonMappingException when decoding solvelia", e);

                                    processPostError(0, e);
                                } catch (IOException e) {
                                    Log.e("solveLia", "IOException when decoding solvelia", e);

                                    processPostError(0, e);
                                }
                            } else {
                                processPostError(0, new IllegalArgumentException("No AuthToken available..."));
                            }
                        } else {
                            processPostError(0,
                                    new IllegalArgumentException("No Account available..."));
                        }
                    }
                }
            }
        }
    }

    /**
     * The upload and notification switches are keyed by the lower-cased name of the first account.
     * The strategy and destination keys are shared by all accounts. Strategy 1 forces connectivity
     * ready; any other value needs connected Wi-Fi. The destination defaults to "Photos/".
     */
    private void initPhotoParameters() {
        this.pods.createEventItem(new EventItem("Executor initialize photo parameters"));
        // All flags are reset before the preferences are read, so a value from an earlier call
        // cannot carry over. With no solveLia account they all stay false.
        isConnectivityReady = false;
        isUploadReady = false;
        isUploadPhoto = false;
        isUploadNotif = false;
        // The Event fetched here is the one ping later sends, so startUpload must run before any
        // ping.
        Injector injector = RoboGuice.getInjector(context);
        SharedPreferences preferences = injector.getInstance(SharedPreferences.class);
        event = injector.getInstance(Event.class);
        final AccountManager accounts = AccountManager.get(context);

        Account[] hubicaccounts = accounts.getAccountsByType("com.solvelia.v1");
        if ((hubicaccounts != null) && (hubicaccounts.length > 0)) {
            this.pods.createEventItem(new EventItem("Executor account found "));
            isUploadPhoto = preferences.getBoolean("parametersUploadPhoto_"
                    + hubicaccounts[0].name.toLowerCase(), false);
            this.pods.createEventItem(new EventItem("Executor account found and upload auto feature is "+isUploadPhoto));
            isUploadNotif = preferences.getBoolean("parametersUploadPhotoNotif_"
                    + hubicaccounts[0].name.toLowerCase(), false);
            this.pods.createEventItem(new EventItem("Executor account found and upload auto notif is "+isUploadNotif));
            if (isUploadPhoto) {
                int strategy = preferences.getInt("parametersUploadPhotoStrategy", 0);
                this.pods.createEventItem(new EventItem("Executor account found and upload auto is on and strategy is "+strategy));
                if (strategy == 1) {
                    isConnectivityReady = true;
                    this.pods.createEventItem(new EventItem("Executor account found and upload auto  is on and strategy is 1 and connectivity is forced to ready "));
                } else {
                    ConnectivityManager connManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null && mWifi.isConnected()) {
                        isConnectivityReady = true;
                        this.pods.createEventItem(new EventItem("Executor account found and upload auto  is on and strategy is wifionly and connectivity is detected to ready "));
                    } else {
                        Log.i("solveLia", "PhotoUploadObserver no wifi when strategy is set to wifi only");
                        this.pods.createEventItem(new EventItem("Executor account found and upload auto  is on and strategy is wifiony and connectivity is no wifi detected"));
                    }
                }
                photoDestination = preferences.getString("parametersUploadPhotoLocation", "Photos/");
                Log.i("solveLia", "PhotoUploadObserver connectivity destination " + photoDestination);
                this.pods.createEventItem(new EventItem("Executor account found and upload auto is on and destination is "+photoDestination));
            }
        }
    }

    /**
     * Returns false when the count is zero or when the database throws, which stops the connection
     * process.
     */
    private boolean isPendingPhotos() {
        boolean hasPendingPhotos = false;

        try {
            int nbPhotos = puds.getNbMediaItemsPending();
            if (nbPhotos > 0) {
                hasPendingPhotos = true;
            }
        } catch (SQLException e) {
            Log.e("solveLia", "Error opening database ", e);
        }
        return hasPendingPhotos;
    }

    public boolean isUploadInProgress() {
        return isUploadInProgress;
    }

    // Retries the connection only after the fail delay has elapsed, up to MAXCONNECTIONFAILS times.
    protected void processPostError(int startId, Exception result) {
        long curtime = System.currentTimeMillis();
        long delay = curtime - lastConnectionFail;
        boolean retry = false;
        if ((lastConnectionFail != 0) && (delay > CONNECTIONFAILSDELAY)) {
            retry = true;
        }
        if (retry) {
            if (nbConnectionFails < MAXCONNECTIONFAILS) {
                nbConnectionFails++;
                initSolveliaConnection();
            } else {
                ErrorReporter.getInstance().reportException(result);
                lastConnectionFail = System.currentTimeMillis();
                // The counter is cleared together with the new failure time, so the next batch
                // of retries waits for CONNECTIONFAILSDELAY.
                nbConnectionFails = 0;
            }
        }
    }
    
    /**
     * Sends the Event from initPhotoParameters, typed "PHOTO_UPLOAD", through the common proxy on
     * its own thread, so it runs alongside the folder check.
     */
    private void ping() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                event.setType("PHOTO_UPLOAD");
                 applicationCommon.ping(event);
            }
        }).start();
    }

    /**
     * The content intent wraps an empty Intent. FLAG_AUTO_CANCEL removes the notification when it
     * is tapped.
     */
    private void showNotification(String text, String title) {

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload).setSubText(title).setContentText(text).setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(NOTIFICATION, notification);
    }

    /**
     * Public so callers can read and reset the flag that initExecution checks before starting.
     */
    public void setUploadInProgress(boolean isEnabled) {
        isUploadInProgress = isEnabled;
    }

    /**
     * The parameters must be loaded first, because initSolveliaConnectionProcess reads the flags they
     * set.
     */
    public void startUpload() {
        initPhotoParameters();
        initSolveliaConnection();
    }

    /**
     * Each call starts at most one upload on a new thread with a Looper prepared. The task's
     * callbacks call startExecution again, which walks through the queue one item at a time.
     */
    private void startExecution() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (canStartExecution()) {
                    pods.createEventItem(new EventItem("Executor init execution start execution "));
                    try {
                        MediaItem mediaItem = getNextPhotoUploadsValid(puds);
                        if (mediaItem != null) {
                            try {
                                Log.d("solveLia", "Instant Upload Photo " + mediaItem.getName());
                                // Casting null to Void[] passes no parameters to execute.
                                mediaItem.getMediaUploadOperation().execute((Void[]) null);
                                // Status 1 is written once execute returns. The task callbacks
                                // later overwrite it with 2 on success, or with 0 on error or
                                // cancel.
                                changeMediaItemStatus(puds, mediaItem, 1);
                                if (isUploadNotif) {
                                    showNotification("Starting " + mediaItem.getName(), "PhotoUploadService");
                                }
                            } catch (final Exception e) {
                                Log.e("solveLia", "Upload file error", e);
                                ErrorReporter.getInstance().reportException(e);
                            }
                        } else {
                            // No pending item is left, so the chain ends and the in-progress flag
                            // is cleared for the next startUpload.
                            setUploadInProgress(false);
                        }
                    } catch (SQLException e) {
                        Log.d("solveLia", "SQL Exception", e);
                    }
                }
                // The results come back on the main thread, so this thread's loop ends here.
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Builds the callbacks that drive the chain, each closed over this one media item, and wraps
     * them with the destination folder in an upload operation.
     */
    private FileUploadSolveliaOperation toSolveliaOperation(final PhotosUploadDataSource puds, final MediaItem mediaItem) {

        ASyncTaskFileTask task = new ASyncTaskFileTask() {
            @Override
            public void postCancelled(final Integer pos) {
                // A cancel counts toward nbUploadFails and puts the item back to status 0 so it is
                // picked again. It does not set lastConnectionFail, so canStartExecution's delay
                // still uses the last error time.
                setUploadInProgress(false);
                nbUploadFails++;
                changeMediaItemStatus(puds, mediaItem, 0);
                if (isUploadNotif) {
                    showNotification("Error " + mediaItem.getName(), "PhotoUploadService");
                }
                startExecution();
            }

            @Override
            public void postError(final Integer pos, final int operation, final Exception result, final Date startdate,
                    final Object params) {
                // For a DeletedAccountException nothing is updated and startExecution is not
                // called, so the chain stops with the item's status left as it was.
                if (!(result instanceof DeletedAccountException)) {
                    setUploadInProgress(false);
                    nbUploadFails++;
                    // This time is what canStartExecution and processPostError measure
                    // CONNECTIONFAILSDELAY against.
                    lastConnectionFail = System.currentTimeMillis();
                    changeMediaItemStatus(puds, mediaItem, 0);
                    pods.createEventItem(new EventItem("Executor upload failed "+ mediaItem.getName()+" fail "+nbUploadFails));
                    if (isUploadNotif) {
                        showNotification("Error " + mediaItem.getName(), "PhotoUploadService");
                    }
                    startExecution();
                }
            }

            @Override
            public void postExecuteDownload(final Integer pos, final Boolean result, final Date startdate,
                    final Object file) {
            }

            @Override
            public void postExecuteUpload(final Integer pos, final Boolean result, final Date startdate) {
                // A success resets nbUploadFails, so the ten-failure pause counts only failures in
                // a row.
                changeMediaItemStatus(puds, mediaItem, 2);
                if (isUploadNotif) {

                    showNotification("Completed " + mediaItem.getName(), "PhotoUploadService");
                }
                pods.createEventItem(new EventItem("Executor upload successfully completed "+ mediaItem.getName()));
                nbUploadFails = 0;
                setUploadInProgress(false);
                startExecution();
            }

            @Override
            public void setProgress(final Integer pos, final int operation, final Integer channelId,
                    final Long folderid, final Long value, final Object params) {
                // Each progress report marks the upload as running, which keeps initExecution from
                // starting a second chain.
                setUploadInProgress(true);
            }

        };

        // The destination is the folder, without the file name, built from the same parts as
        // getMediaItemFullPath.
        String destination = webDavConnection.getUri() + "/" + webDavConnection.getDefaultContainer() + "/"
                + photoDestination;
        FileUploadSolveliaOperation operation = new FileUploadSolveliaOperation(this.daoManager, task, this.context,
                mediaItem.getLocation(), destination, false, this.webDavConnection.getEmail());
        return operation;

    }
}
