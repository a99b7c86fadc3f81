/*
 * Runs the photo observer and the upload service under Robolectric against the test server,
 * reading results from the queue table, the event log and the server's stored objects. Each test
 * starts and ends on a reset phone, so no database handle, executor or callback carries over. The
 * service works on its own threads, so the tests poll with waitFor and drain the main looper while
 * they wait.
 */
package com.belnolix.android.cloudnasfrontend.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.dao.PhotosUploadDataSource;
import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules under the automatic photo upload: which images count as camera pictures, and how failed
 * uploads go back in line and pause the upload after ten in a row.
 */
public class SolveliaPhotoUploadRulesTest extends CloudTestBase {

    private PhotosUploadDataSource pics;

    /**
     * Runs before each test; the data source is created after the reset, so it works on the fresh
     * state.
     */
    @Before
    public void newPhone() {
        PhotoTestSupport.newPhone();
        pics = new PhotosUploadDataSource(app);
    }

    /**
     * Resets again so whatever this test leaves behind is not seen by the tests that run after it.
     */
    @After
    public void leavePhone() {
        PhotoTestSupport.newPhone();
    }

    @Test
    public void onlyPicturesTakenByThePhoneCountAsPhotos() throws Exception {
        // Five images: three in camera folders, one in Download and one screenshot whose file name
        // starts with DCIM, so the name alone does not make it count.
        PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_1.jpg");
        PhotoTestSupport.takePhoto(app, "DCIM", "IMG_2.jpg");
        PhotoTestSupport.takePhoto(app, "Pictures/Camera", "IMG_3.jpg");
        PhotoTestSupport.takePhoto(app, "Download", "IMG_4.jpg");
        PhotoTestSupport.takePhoto(app, "Pictures/Screenshots", "DCIM_5.jpg");

        // Calling status() directly, with no service running, makes the observer look at the
        // MediaStore rows and queue the kept ones.
        new SolveliaPhotoUploadObserver(app, new Handler()).status();

        List<String> names = new ArrayList<String>();
        for (MediaItem item : pics.getAllMediaItems()) {
            names.add(item.getName());
        }
        // MediaStore rows come newest first, so the names are sorted before they are compared.
        names.sort(null);
        assertEquals(List.of("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg"), names);
    }

    @Test
    public void failedUploadsWaitInLineAndPauseAfterTenFailuresForAMinute() throws Exception {
        // The upload preference key carries the account email, so it must match the account that
        // was signed in.
        signIn(PASSWORD);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("parametersUploadPhoto_" + EMAIL, true)
                .putInt("parametersUploadPhotoStrategy", 1).commit();
        Robolectric.buildService(SolveliaPhotoUploadService.class, new Intent()).create().startCommand(0, 1);
        // Waits until the start-up look at the images is over, so the photo taken below arrives as
        // a new image.
        waitFor(() -> PhotoTestSupport.lookedAtStart(app));
        // The storage refuses the photos (over quota).
        server.quota(1);
        // With a one-byte quota the expected log has ten failed attempts and then one skip, and
        // the item stays at status 0, still waiting.
        PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_1.jpg");
        waitFor(() -> skips() == 1);
        // The log is newest first, so index 0 is the tenth failure, tagged fail 10.
        assertEquals("Executor upload failed IMG_1.jpg fail 10", failures().get(0));
        assertEquals(10, failures().size());
        assertEquals(0, pics.getOnePendingMediaItem().getStatus());

        // Even once the storage takes them again, nothing is tried until a minute has passed.
        server.quota(1L << 30);
        // A second photo only adds another skip and never reaches the server, because the pause is
        // still running.
        PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_2.jpg");
        waitFor(() -> skips() == 2);
        assertNull(server.object(EMAIL, "default", "Photos/IMG_2.jpg"));

        SolveliaPhotoUploadExecutor executor = SolveliaPhotoUploadExecutor.getInstance(app);
        // Moving lastConnectionFail back by 60001 ms, one more than a minute, ends the pause
        // without sleeping.
        long lastFailure = ReflectionHelpers.getField(executor, "lastConnectionFail");
        ReflectionHelpers.setField(executor, "lastConnectionFail", lastFailure - 60001);
        PhotoTestSupport.takePhoto(app, "DCIM/Camera", "IMG_3.jpg");
        // Waits until all three photos are queued, none is pending and the executor is idle; only
        // then is each item checked for status 2 and a stored object.
        waitFor(() -> pics.getNbMediaItems() == 3 && pics.getNbMediaItemsPending() == 0 && !executor.isUploadInProgress());
        for (MediaItem item : pics.getAllMediaItems()) {
            assertEquals(2, item.getStatus());
            assertNotNull(server.object(EMAIL, "default", "Photos/" + item.getName()));
        }
        // Still ten: no new failure was logged once the pause was over.
        assertEquals(10, failures().size());
    }

    /**
     * Counts the log messages that mark an upload skipped during the pause.
     */
    private int skips() {
        int skips = 0;
        for (String message : PhotoTestSupport.log(app)) {
            skips += message.endsWith("delay is not enough, skipping") ? 1 : 0;
        }
        return skips;
    }

    private List<String> failures() {
        List<String> failures = new ArrayList<String>();
        for (String message : PhotoTestSupport.log(app)) {
            if (message.startsWith("Executor upload failed")) {
                failures.add(message);
            }
        }
        return failures;
    }

    /**
     * Polls every 20 ms for up to 20 seconds and drains the main looper each round so work posted
     * there can run; the assertion fails with a timeout message once the limit has passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out waiting", System.currentTimeMillis() > end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
