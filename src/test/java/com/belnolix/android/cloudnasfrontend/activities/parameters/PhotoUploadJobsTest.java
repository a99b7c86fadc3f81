/*
 * Drives automatic photo upload end to end under Robolectric, through login, the explorer's
 * parameters menu and the photo preference screen, then checks the fake server, the upload table,
 * notifications and the photo log. Tapping the upload preference only queues the service, so
 * runService must follow it and start the service by hand before any photo is taken. Results come
 * from background threads, so each check polls with waitFor instead of asserting at once.
 * PhotoTestSupport.newPhone() runs around every test.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.dao.PhotosUploadDataSource;
import com.belnolix.android.cloudnasfrontend.dialogs.UploadChooserDialog;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;
import com.belnolix.android.cloudnasfrontend.service.PhotoTestSupport;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadExecutor;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaPhotoUploadServiceBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Automatic photo upload as the user sets it up in the parameters: photos the camera takes reach
 * the chosen remote folder, the photo log tells it, and Wi-Fi only waits for Wi-Fi.
 */
public class PhotoUploadJobsTest extends AppTestBase {

    /**
     * The same call as leavePhone, so each test begins from the setup newPhone gives, whatever ran
     * before it.
     */
    @Before
    public void newPhone() {
        PhotoTestSupport.newPhone();
    }

    /**
     * JUnit runs this even when the test fails, so a failed test's photos and settings do not
     * reach the next one.
     */
    @After
    public void leavePhone() {
        PhotoTestSupport.newPhone();
    }

    /**
     * Reaches the screen the way a user does: launcher intent, accept the licence, log in with the
     * given email and PASSWORD, open parameters from the explorer menu, then tap the photo entry.
     */
    private ParametersPhotoActivity photoSettings(String email) {
        LoginActivity login = startLogin(launcherIntent());
        answerLicence(R.id.licenceAccept);
        typeLogin(login, email, PASSWORD);
        FileExplorerActivity explorer = explorerAfter(login);
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        ParametersPreferencesActivity parameters = next(explorer, ParametersPreferencesActivity.class);
        tap(parameters, "parametersPhotoElement");
        return next(parameters, ParametersPhotoActivity.class);
    }

    /** The system runs the service the screen started. */
    private ServiceController<SolveliaPhotoUploadService> runService() {
        // Drains the queue of started services and keeps only the last intent. If nothing was
        // started, intent stays null and the next line throws.
        Intent intent = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            intent = started;
        }
        assertEquals(SolveliaPhotoUploadService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent, created, and given one start command with flags 0 and startId 1.
        ServiceController<SolveliaPhotoUploadService> service =
                Robolectric.buildService(SolveliaPhotoUploadService.class, intent).create().startCommand(0, 1);
        // Photos must not be taken before PhotoTestSupport reports the start as seen.
        waitFor(() -> PhotoTestSupport.lookedAtStart(app));
        return service;
    }

    /**
     * Returns null when the server holds no such object, which the Wi-Fi test asserts.
     */
    private byte[] uploaded(String name) {
        return server.object(EMAIL, "default", name);
    }

    @Test
    public void photosReachTheChosenFolderAreLoggedAndStopWhenTurnedOff() throws Exception {
        // An empty object of type application/directory stands for a folder, so the chooser can
        // list it.
        server.putObject(EMAIL, "default", "Holidays", "application/directory", new byte[0]);
        PhotoTestSupport.wifi(app, true);
        ParametersPhotoActivity settings = photoSettings(EMAIL);

        // Item 1 of the location dialog opens the folder chooser that the next line casts.
        tap(settings, "parametersUploadPhotoLocation");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        UploadChooserDialog chooser = (UploadChooserDialog) ShadowDialog.getLatestDialog();
        ListView folders = (ListView) chooser.findViewById(R.id.listView);
        // The folder list fills asynchronously, so the row index is looked up again only after
        // Holidays appears.
        waitFor(() -> row(folders.getAdapter(), "Holidays") >= 0);
        folders.performItemClick(null, row(folders.getAdapter(), "Holidays"), 0);
        // Select stays disabled until the chosen folder is taken in.
        waitFor(() -> chooser.findViewById(R.id.buttonSelect).isEnabled());
        chooser.findViewById(R.id.buttonSelect).performClick();
        assertTrue(settings.findPreference("parametersUploadPhotoLocation").getSummary().toString().contains("[Holidays/]"));

        tap(settings, "parametersUploadPhotoNotif");
        tap(settings, "parametersUploadPhoto");
        ServiceController<SolveliaPhotoUploadService> service = runService();
        File first = PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_1.jpg");
        File second = PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_2.jpg");
        PhotosUploadDataSource pics = new PhotosUploadDataSource(app);
        // Each new image is looked at on its own thread, and both may queue the first one.
        waitFor(() -> pics.getAllMediaItems().stream().filter(p -> p.getStatus() == 2).map(MediaItem::getName)
                .collect(Collectors.toSet()).equals(Set.of("IMG_1.jpg", "IMG_2.jpg")) && pics.getNbMediaItemsPending() == 0);
        assertArrayEquals(Files.readAllBytes(first.toPath()), uploaded("Holidays/IMG_1.jpg"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), uploaded("Holidays/IMG_2.jpg"));
        // Either photo may finish last, so only the "Completed IMG_" prefix is checked.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(shadowOf(done).getContentText().toString().startsWith("Completed IMG_"));

        tap(settings, "parametersPhotoLog");
        PhotoLogActivity log = next(settings, PhotoLogActivity.class);
        ListAdapter events = ((StickyListHeadersListView) log.findViewById(android.R.id.list)).getAdapter();
        assertTrue(messageRow(events, "Executor upload successfully completed IMG_1.jpg") >= 0);
        assertTrue(messageRow(events, "Executor upload successfully completed IMG_2.jpg") >= 0);
        // Clearing must empty both the list on screen and the stored log.
        shadowOf(log).clickMenuItem(R.id.clear);
        assertEquals(0, events.getCount());
        assertFalse(PhotoTestSupport.log(app).contains("Executor upload successfully completed IMG_1.jpg"));

        // Closing the log returns to settings, where the same switch now turns upload off.
        log.finish();
        tap(settings, "parametersUploadPhoto");
        // The service has to stop itself. destroy then runs its teardown, after which its threads,
        // its binder callback and its image observers must all be gone.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The upload chain's threads end with it.
        waitFor(() -> threadsRunning(SolveliaPhotoUploadExecutor.class) == 0);
        assertNull(SolveliaPhotoUploadServiceBinder.getInstance().getSolveliaPhotoUploadServiceCallback());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void wifiOnlySendsNothingUntilWifiIsOnAndForceSendsOnlyWhatIsMissing() throws Exception {
        // With Wi-Fi off, the Wi-Fi-only path is expected to hold the photo back.
        PhotoTestSupport.wifi(app, false);
        // The address as the phone's keyboard may type it: the setting still belongs to the account.
        ParametersPhotoActivity settings = photoSettings("User@Example.com");
        tap(settings, "parametersUploadPhoto");
        runService();
        PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_1.jpg");
        PhotosUploadDataSource pics = new PhotosUploadDataSource(app);
        // The upload stops where it finds no Wi-Fi, with the photo waiting.
        waitFor(() -> PhotoTestSupport.log(app).contains("Executor init solvelia connection process pending photos true")
                && PhotoTestSupport.log(app).get(0).endsWith("connectivy ready false"));
        assertNull(uploaded("Photos/IMG_1.jpg"));
        // Status 0 is the state the photo is left in when nothing was sent.
        assertEquals(0, pics.getOnePendingMediaItem().getStatus());

        PhotoTestSupport.wifi(app, true);
        // Force sends without another runService, because the service from the first tap is still
        // running.
        tap(settings, "parametersUploadPhotoForce");
        // Status 2 is what an uploaded photo ends with in these tests.
        waitFor(() -> onlyStatus(pics) == 2);
        // uploaded() reads under EMAIL although the login typed another form of the address, so
        // the file landed in that account.
        assertArrayEquals("pixels of IMG_1.jpg".getBytes("UTF-8"), uploaded("Photos/IMG_1.jpg"));

        // A new rescan finds the photo in the folder already: it is marked so and not sent again.
        server.putObject(EMAIL, "default", "Photos/IMG_1.jpg", "image/jpeg", new byte[] {1});
        // The server copy now differs from the phone's file. The photo must be marked 1 and the
        // bytes {1} left untouched.
        tap(settings, "parametersUploadPhotoForce");
        waitFor(() -> onlyStatus(pics) == 1
                && PhotoTestSupport.log(app).indexOf("Executor retrieving next photo to upload ") == 0);
        assertArrayEquals(new byte[] {1}, uploaded("Photos/IMG_1.jpg"));
    }

    /** The status of the only photo in the upload table, or -1; one read, as the service may empty it meanwhile. */
    private static int onlyStatus(PhotosUploadDataSource pics) {
        // Size and status come from the same list, so a row removed between two calls cannot break
        // the check.
        List<MediaItem> items = pics.getAllMediaItems();
        return items.size() == 1 ? items.get(0).getStatus() : -1;
    }

    /**
     * Linear scan that returns the first row whose FileItem name matches, or -1. Every adapter
     * item has to be a FileItem, or the cast throws.
     */
    private static int row(ListAdapter rows, String name) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(((FileItem) rows.getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as row, but over EventItem messages, as the log screen lists them.
     */
    private static int messageRow(ListAdapter rows, String message) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (message.equals(((EventItem) rows.getItem(i)).getEventMessage())) {
                return i;
            }
        }
        return -1;
    }
}
