/*
 * Builds every activity in the package manifest under Robolectric, one after another, after a
 * login from the start screen. Each gets the intent its real caller would pass, and each throw is
 * collected in a list instead of stopping the run. Screens that upload or browse get the listed
 * root path as their destination, the restore screens get a backup through static fields set by
 * handBackup, and the operation service is bound to a real binder before the loop. One last pause
 * catches errors that arrive late. Then the static fields and the video.url property are reset,
 * and a single assertion checks that the failure list is empty.
 */
package com.belnolix.android.cloudnasfrontend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;
import com.belnolix.android.crashreport.ReportData;

import com.belnolix.android.cloudnasfrontend.activities.parameters.RestoreActivity;
import com.belnolix.android.cloudnasfrontend.activities.parameters.RestoreCommonActivity;
import com.belnolix.android.cloudnasfrontend.pojo.RestoreContainer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every activity of the manifest starts, with the intent its caller gives and the session of a
 * login from the start, without a missing resource or another error, its first background work
 * included.
 */
public class ManifestActivitiesTest extends AppTestBase {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        // Without a session the explorer screens send the user back to the start screen, so the
        // login comes first and the DaoConnection read just below belongs to that session.
        loginFromStart();
        // The explorer's path at the root once listed, which it hands to the screens it opens.
        String root = injector.getInstance(DaoConnection.class).getDefaultUri() + "/";
        // A real local file for the ACTION_SEND stream extra of MultipleUploadActivity, so the
        // share points at content that exists.
        File shared = new File(app.getFilesDir(), "shared.txt");
        Files.write(shared.toPath(), "shared".getBytes("UTF-8"));
        // notes.txt on the server gives StreamActivity's filePath and the video.url property an
        // object that exists at root + notes.txt.
        server.putObject(EMAIL, "default", "notes.txt", "text/plain", "hello".getBytes("UTF-8"));
        // Keys are activity names relative to the package, leading dot included, which is the form
        // the loop derives by cutting the package name off info.name. An activity with no entry
        // gets an empty Intent.
        Map<String, Intent> callers = new HashMap<>();
        callers.put(".activities.login.StartActivity", launcherIntent());
        // A view intent carrying the sid, uid and tid query parameters of a return link, with uid
        // set to the test account.
        callers.put(".activities.create.ReturnActivity", new Intent(Intent.ACTION_VIEW,
                Uri.parse("example-app://create.example?sid=s&uid=" + EMAIL + "&tid=t")));
        callers.put(".activities.filexplorer.FileExplorerActivity", new Intent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // extra.destination is the server folder the chooser works on, here the listed root.
        callers.put(".activities.filechooser.FileChooserActivity", new Intent().putExtra("extra.destination", root));
        callers.put(".activities.mediachooser.MediaChooserActivity", new Intent().putExtra("extra.destination", root));
        callers.put(".activities.mediaexplorer.MediaExplorerActivity", new Intent().putExtra("extra.destination", root));
        // filePath names an object that exists on the server, so the stream screen opens a real
        // file.
        callers.put(".activities.filopeartions.StreamActivity", new Intent().putExtra("filePath", root + "notes.txt"));
        callers.put(".activities.filopeartions.MultipleUploadActivity", new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        // RestoreActivity hands the chosen backup over in static fields.
        RestoreContainer backup = new RestoreContainer();
        // A backup path under the folder named by RestoreActivity.SOLVELIA_BACKUP, below the
        // listed root.
        backup.setPath(root + RestoreActivity.SOLVELIA_BACKUP + "/phone");
        // Set before the loop so the restore screens find a backup. It is reset to null after the
        // loop because static fields outlive the test.
        handBackup(backup);
        // A process-wide system property, so it is cleared again once the loop is done.
        System.setProperty("video.url", root + "notes.txt");
        // The cast picks the Parcelable overload of putExtra; the preview screen gets an empty
        // report.
        callers.put(".activities.ErrorReportPreviewActivity", new Intent().putExtra("report", (android.os.Parcelable) new ReportData()));

        // Robolectric binds a service only to a binder it is given.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SolveliaOperationService.class),
                Robolectric.buildService(SolveliaOperationService.class).create().get().onBind(new Intent()));

        // Failures are gathered rather than thrown, so one broken screen does not hide the others.
        List<String> failures = new ArrayList<>();
        PackageManager packages = app.getPackageManager();
        // GET_ACTIVITIES makes PackageInfo.activities hold each activity the manifest declares.
        for (ActivityInfo info : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // For example, com.belnolix.android.cloudnasfrontend.activities.login.StartActivity
            // becomes .activities.login.StartActivity, the key form used in callers.
            String name = info.name.substring(app.getPackageName().length());
            // setClassName makes the caller's intent explicit for this activity, as the system
            // would deliver it.
            Intent intent = callers.getOrDefault(name, new Intent()).setClassName(app, info.name);
            try {
                // setup runs create, start, postCreate, resume and visible, so a throw in any of
                // those lifecycle steps lands in the catch below.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                // Their first background work (lists, greeting) answers on the main thread.
                pause(250);
            } catch (Throwable e) {
                // The stack trace goes to the output, while the list keeps only the name and
                // exception for the assertion message.
                e.printStackTrace();
                failures.add(name + ": " + e);
            }
        }
        // A last wait after every screen is up lets late background answers run. A throw there is
        // recorded as later, since it cannot be tied to one screen.
        try {
            pause(1000);
        } catch (Throwable e) {
            e.printStackTrace();
            failures.add("later: " + e);
        }
        // Clears both static backup fields so later tests start without a chosen backup.
        handBackup(null);
        System.clearProperty("video.url");
        // Comparing against the string [] means a failure message lists every failing screen with
        // its exception.
        assertEquals("[]", failures.toString());
    }

    /**
     * Writes the same container into both static fields of RestoreCommonActivity through
     * reflection; passing null clears them.
     */
    private static void handBackup(RestoreContainer backup) throws Exception {
        for (String field : new String[] {"backupItem", "backupContainer"}) {
            Field f = RestoreCommonActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, backup);
        }
    }

    /**
     * A pause built on waitFor: the condition turns true only once millis have passed, so
     * pause(250) keeps waitFor running for a quarter of a second.
     */
    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
