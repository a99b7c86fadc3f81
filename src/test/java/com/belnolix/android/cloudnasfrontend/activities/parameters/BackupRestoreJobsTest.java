/*
 * Runs backup and restore through their screens after a login. PhoneProvider, registered for the
 * media, contacts and calendar authorities, answers queries from the static ROWS and opens vCards
 * from VCARDS, both refilled before each test. startBackup walks parameters, backup screen, ticked
 * categories and start, keeping the BackupActivity in progress and the container name from the
 * preferences; backUp then runs the queued backup service intents in order. openRestore,
 * openCategory and chooseAndValidate drive the restore screens, and runServices runs the restore
 * intents on the test thread. Results are checked as objects and headers on the server, files on
 * disk, or the file handed to a viewer; stored, head and steps need startBackup to have run first.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import com.belnolix.android.cloudnasfrontend.PhoneContentProvider;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.bus.BackupProgressMessage;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.OperationProgressMessage;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.RackSpaceManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.RestoreContainer;
import com.belnolix.android.cloudnasfrontend.service.SolveliaBackupIntentService;
import com.belnolix.android.cloudnasfrontend.service.SolveliaRestoreIntentService;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Backup and restore as the user does them from the parameters, after a login from the start. The
 * phone's media store, contacts and calendar are a content provider standing for the system ones:
 * two photos (one in a folder whose name has a space), one song, two contacts, one calendar with one
 * event.
 */
public class BackupRestoreJobsTest extends AppTestBase {

    /**
     * Preference keys of the category checkboxes, tapped by key on the backup screen.
     */
    private static final String PHOTOS = "parametersBackupSelectionPhotos";
    private static final String MUSICS = "parametersBackupSelectionMusics";
    private static final String CONTACTS = "parametersBackupSelectionContacts";
    private static final String CALENDARS = "parametersBackupSelectionCalendars";

    /** Rows of the phone's providers by authority + path, each row column to value; vCards by lookup key. */
    static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();
    static final Map<String, String> VCARDS = new HashMap<>();

    public static class PhoneProvider extends PhoneContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Calendar instance URIs carry more segments after /instances/, so they all share the
            // /instances table.
            String path = uri.getPath().startsWith("/instances/") ? "/instances" : uri.getPath();
            List<Map<String, Object>> rows = ROWS.getOrDefault(uri.getAuthority() + path, new ArrayList<>());
            // A null projection takes the columns of the first row, so it needs a table with at
            // least one row.
            String[] columns = projection != null ? projection : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : rows) {
                // Selections are "column = ?".
                if (selection == null || String.valueOf(row.get(selection.split(" ")[0])).equals(args[0])) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // Columns the row lacks come out as null.
                        values[i] = row.get(columns[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                // The vCard of the lookup key in the last path segment is written to a temp file
                // and served read-only from offset 0 over its whole length; an IOException becomes
                // IllegalStateException.
                File card = File.createTempFile("card", ".vcf");
                Files.write(card.toPath(), VCARDS.get(uri.getLastPathSegment()).getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private File photo1;
    private File photo2;
    private File song;
    /**
     * Name of the backup container as stored in the preferences when the backup starts; stored and
     * head read it.
     */
    private String container;
    /**
     * The backup progress screen that steps reads; one test replaces it when it reopens the
     * screen.
     */
    private BackupActivity progress;

    @Before
    public void fillPhone() throws Exception {
        // The maps are static and outlive each test, so they are emptied before the provider is
        // registered under the three authorities.
        ROWS.clear();
        VCARDS.clear();
        Robolectric.setupContentProvider(PhoneProvider.class, "media");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.calendar");
        File storage = Environment.getExternalStorageDirectory();
        photo1 = media("images", 1, new File(storage, "DCIM/Camera/a.jpg"), 3000);
        // The second photo sits in a folder whose name has a space, and its own name has a space
        // and an accented letter.
        photo2 = media("images", 2, new File(storage, "DCIM/My Camera/b é.jpg"), 5000);
        song = media("audio", 3, new File(storage, "Music/song.mp3"), 7000);
        // Two contacts with lookup keys 1 and 2, each with one extra card line; one calendar with
        // one repeating event, its reminder and one attendee.
        contact("1", "Ann Lee", "EMAIL;HOME:ann@example.com");
        contact("2", "Bob Stone", "TEL;CELL:+33612345678");
        add("com.android.calendar/calendars", "_id", 1L, "account_name", "ann@example.com",
                "calendar_displayName", "Home", "ownerAccount", "ann@example.com");
        add("com.android.calendar/events", "_id", 7L, "calendar_id", 1L, "title", "Dentist", "eventLocation", "Main street",
                "dtstart", 1767261600000L, "dtend", 1767265200000L, "allDay", 0, "rrule", "FREQ=WEEKLY;COUNT=3");
        add("com.android.calendar/reminders", "event_id", 7L, "minutes", 15, "method", 1);
        add("com.android.calendar/attendees", "event_id", 7L, "attendeeName", "Bob Stone", "attendeeEmail", "bob@example.com",
                "attendeeRelationship", 1, "attendeeType", 1, "attendeeStatus", 1);
    }

    private static void add(String table, Object... keysAndValues) {
        // Arguments alternate column name and value; the row is appended to the table's list,
        // which is made on first use.
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ROWS.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
    }

    private static File media(String kind, long id, File file, int size) throws IOException {
        // Byte i is (i * 31 + id) cut to a byte, so files of different ids differ; id 1 starts 1,
        // 32, 63. The row puts the absolute path in _data.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + id);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        add("media/external/" + kind + "/media", "_id", id, "_display_name", file.getName(), "_data", file.getAbsolutePath());
        return file;
    }

    private static void contact(String lookup, String name, String line) {
        // The lookup key doubles as the numeric _id; the card is vCard 2.1 with CRLF line ends and
        // the name in both N and FN.
        add("com.android.contacts/contacts", "_id", Long.parseLong(lookup), "lookup", lookup, "display_name", name);
        VCARDS.put(lookup, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\nFN:" + name + "\r\n" + line + "\r\nEND:VCARD\r\n");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void backupPutsTheChosenCategoriesAndTheirMetadataOnTheServer() throws Exception {
        backUp(loginFromStart(), PHOTOS, MUSICS, CONTACTS, CALENDARS);

        // Media files are stored under their category, then EXTERNAL_STORAGE, then their path
        // below external storage, with spaces and accents kept.
        assertArrayEquals(Files.readAllBytes(photo1.toPath()), stored("Photos/EXTERNAL_STORAGE/DCIM/Camera/a.jpg"));
        assertArrayEquals(Files.readAllBytes(photo2.toPath()), stored("Photos/EXTERNAL_STORAGE/DCIM/My Camera/b é.jpg"));
        assertArrayEquals(Files.readAllBytes(song.toPath()), stored("Musics/EXTERNAL_STORAGE/Music/song.mp3"));
        String cards = new String(stored("Contacts/contacts.vcf"), StandardCharsets.UTF_8);
        assertTrue(cards, cards.contains("FN:Ann Lee") && cards.contains("ann@example.com") && cards.contains("FN:Bob Stone"));
        assertTrue(new String(stored("Calendars/calendars.ics"), StandardCharsets.UTF_8).contains("SUMMARY:Dentist"));

        // The container is named backup_ followed by eight digits, an underscore and six digits.
        // Each chosen category's header holds done/total, such as 2/2 for the two photos, and
        // Videos, not chosen, has none.
        assertTrue(container, container.matches("backup_\\d{8}_\\d{6}"));
        Map<String, String> meta = head();
        String title = meta.get("X-Container-Meta-Solvelia-Syncfolder-Name");
        assertTrue(title, title.startsWith("Backup ") && title.endsWith(" " + android.os.Build.MODEL));
        assertEquals("2/2", meta.get("X-Container-Meta-Solvelia-Backup-Photos"));
        assertEquals("1/1", meta.get("X-Container-Meta-Solvelia-Backup-Musics"));
        assertEquals("2/2", meta.get("X-Container-Meta-Solvelia-Backup-Contacts"));
        assertEquals("1/1", meta.get("X-Container-Meta-Solvelia-Backup-Calendars"));
        assertNull(meta.get("X-Container-Meta-Solvelia-Backup-Videos"));
        assertEquals(android.os.Build.MODEL, meta.get("X-Container-Meta-Solvelia-Backup-Devicename"));
        assertTrue(String.valueOf(meta.get("X-Container-Meta-Solvelia-Backup-Enddate"))
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        for (int i = 0; i < steps().getCount(); i++) {
            assertEquals(progress.getString(R.string.multiple_done), rowText(steps(), i));
        }
        // The backup is over: a new one may start.
        assertNull(prefs().getString(RestoreActivity.SOLVELIA_BACKUP, null));
    }

    @Test
    public void restoreFilesBringsThePhotosAndTheSongBackByteForByte() throws Exception {
        FileExplorerActivity explorer = loginFromStart();
        RestoreActivity restore = openRestore(backUp(explorer, PHOTOS, MUSICS));
        StickyListHeadersListView containers = list(restore);
        // Row 0 of the restore list is the backup, titled with the device model; its subtext joins
        // the backed-up categories with " | ", musics before photos.
        assertTrue(text(containers, 0).endsWith(" " + android.os.Build.MODEL));
        assertEquals(restore.getString(R.string.parameters_backup_musics_title) + " | "
                + restore.getString(R.string.parameters_backup_photos_title), subText(containers, 0));

        byte[][] originals = {Files.readAllBytes(photo1.toPath()), Files.readAllBytes(photo2.toPath()), Files.readAllBytes(song.toPath())};
        // The originals are deleted so the restore must write them again from the server.
        photo1.delete();
        photo2.delete();
        song.delete();
        RestoreFilesActivity photos = openCategory(restore, RestoreActivity.OP_QUERY_PHOTOS, RestoreFilesActivity.class);
        // Row 1 of the photos is the second photo, named as on the phone.
        assertEquals("b é.jpg", text(list(photos), 1));
        chooseAndValidate(photos, 0, 1);
        // The completion message waits for the end; a rotation as the song starts lets it go on.
        final boolean[] early = new boolean[1];
        // early records whether remove_btn was already on screen when the photo job reported 1 of
        // 2; the test expects it only after the job ends. When the song's job reports 0 of 1, the
        // screen is recreated and the main looper run, and the restore must still finish.
        Object user = new Object() {
            @Subscribe
            public void progress(OperationProgressMessage message) {
                early[0] |= message.getTotal() == 2 && message.getProgress() == 1 && restore.findViewById(R.id.remove_btn) != null;
                if (message.getTotal() == 1 && message.getProgress() == 0) {
                    restore.recreate();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        };
        BusProvider.getInstance().register(user);
        try {
            runServices(SolveliaRestoreIntentService.class);
            assertFalse(early[0]);
            assertNotNull(restore.findViewById(R.id.remove_btn));
            // After the photo job, row 1's subtext gives the completion message for 2 files.
            assertEquals(restore.getString(R.string.parameters_restore_complete, 2), subText(containers, 1));

            restore.onBackPressed();
            chooseAndValidate(openCategory(restore, RestoreActivity.OP_QUERY_MUSICS, RestoreFilesActivity.class), 0);
            runServices(SolveliaRestoreIntentService.class);
        } finally {
            // Unregistered in finally so the subscriber gets no messages from later tests on the
            // shared bus.
            BusProvider.getInstance().unregister(user);
        }

        assertArrayEquals(originals[0], Files.readAllBytes(photo1.toPath()));
        assertArrayEquals(originals[1], Files.readAllBytes(photo2.toPath()));
        assertArrayEquals(originals[2], Files.readAllBytes(song.toPath()));
    }

    @Test
    public void restoreContactsWritesTheChosenCardsToAVcfAndHandsItOn() throws Exception {
        RestoreActivity restore = openRestore(backUp(loginFromStart(), CONTACTS));
        RestoreContactsActivity contacts = openCategory(restore, RestoreActivity.OP_QUERY_CONTACTS, RestoreContactsActivity.class);
        // The cards keep their CRLF line ends.
        assertEquals("+33612345678", subText(list(contacts), 1).trim());

        // Only row 1 is chosen, so the written card file must hold that card and not the other.
        chooseAndValidate(contacts, 1);
        String written = handedOn(contacts, "text/x-vcard");
        assertTrue(written, written.startsWith("BEGIN:VCARD") && written.contains("FN:Bob Stone")
                && written.contains("TEL;CELL:+33612345678") && written.contains("END:VCARD"));
        assertFalse(written.contains("Ann Lee"));
    }

    @Test
    public void restoreCalendarsWritesTheChosenCalendarToAnIcsAndHandsItOn() throws Exception {
        RestoreActivity restore = openRestore(backUp(loginFromStart(), CALENDARS));
        RestoreCalendarsActivity calendars = openCategory(restore, RestoreActivity.OP_QUERY_CALENDARS, RestoreCalendarsActivity.class);
        assertEquals("Home", text(list(calendars), 0));
        // The subtext joins account name and owner account with " - ".
        assertEquals("ann@example.com - ann@example.com", subText(list(calendars), 0));

        chooseAndValidate(calendars, 0);
        String written = handedOn(calendars, "text/calendar");
        // Each expected line comes from the calendar, event, reminder or attendee row: UID from
        // event id 7, the weekly rule as given, an alarm 15 minutes before the start, and the
        // attendee with accepted status.
        for (String field : new String[] {"BEGIN:VCALENDAR", "X-WR-CALNAME:Home", "BEGIN:VEVENT", "UID:7",
                "SUMMARY:Dentist", "LOCATION:Main street", "DTSTART:20260101T100000Z", "DTEND:20260101T110000Z",
                "RRULE:FREQ=WEEKLY;COUNT=3", "ACTION:ALERT", "TRIGGER;RELATED=START:-PT15M", "CN=Bob Stone",
                "PARTSTAT=ACCEPTED", "mailto:bob@example.com",
                "END:VCALENDAR"}) {
            assertTrue(field + " in " + written, written.contains(field));
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void startNeedsACategoryAndWarnsWhenOverQuota() throws Exception {
        // A quota of 1000 bytes with a 2000-byte object already stored puts the account over
        // quota.
        server.quota(1000).putObject(EMAIL, "default", "big.bin", "application/octet-stream", new byte[2000]);
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        ParametersPreferencesActivity parameters = next(explorer, ParametersPreferencesActivity.class);
        tap(parameters, "parametersBackupElement");
        ParametersBackupActivity backup = next(parameters, ParametersBackupActivity.class);

        // With no category ticked, start only shows a toast and starts nothing.
        tap(backup, "parametersBackupStart");
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.error_title);
        assertEquals(backup.getString(R.string.parameters_backup_atleastone), toast.getText().toString());
        assertNull(shadowOf(backup).peekNextStartedActivity());

        tap(backup, CONTACTS);
        tap(backup, "parametersBackupStart");
        // With contacts ticked, being over quota asks first; the positive button goes on to
        // BackupActivity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(backup.getString(R.string.fileexplorer_overquota_message), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(backup).peekNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(BackupActivity.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyABackupWithAllItsCategoriesDoneGetsItsEndDateAndIsListed() throws Exception {
        ParametersPreferencesActivity parameters = startBackup(loginFromStart(), PHOTOS, CONTACTS);
        // The queue holds the intents of the container, photos, contacts and ending steps, in that
        // order.
        List<Intent> queued = started(SolveliaBackupIntentService.class);
        // Container, photos, then the ending: the contacts step has not run.
        run(SolveliaBackupIntentService.class, queued.get(0), queued.get(1), queued.get(3));

        // Row 3, the ending, shows an error; photos has its 2/2 header, but there is no end date
        // and the restore screen lists nothing.
        assertEquals(progress.getString(R.string.parameters_backup_error), rowText(steps(), 3));
        Map<String, String> meta = head();
        assertEquals("2/2", meta.get("X-Container-Meta-Solvelia-Backup-Photos"));
        assertNull(meta.get("X-Container-Meta-Solvelia-Backup-Enddate"));
        RestoreActivity restore = openRestore(parameters);
        assertEquals(View.VISIBLE, restore.findViewById(R.id.really_empty).getVisibility());

        // Opened again meanwhile, the backup screen follows the unfinished backup instead of starting one.
        tap(parameters, "parametersBackupElement");
        ParametersBackupActivity again = next(parameters, ParametersBackupActivity.class);
        // Start is disabled while a backup is unfinished.
        assertFalse(again.findPreference("parametersBackupStart").isEnabled());
        tap(again, "parametersBackupSelection");
        // progress is replaced so steps reads the reopened screen; its rows show photos done and
        // contacts to do, and no service intent is queued again.
        progress = next(again, BackupActivity.class);
        assertEquals(progress.getString(R.string.multiple_done), rowText(steps(), 1));
        assertEquals(progress.getString(R.string.multiple_todo), rowText(steps(), 2));
        assertTrue(started(SolveliaBackupIntentService.class).isEmpty());
        // a step under way shows how far it is
        BackupProgressMessage doing = new BackupProgressMessage(5);
        doing.setProgress(1);
        doing.setQuantity(2);
        BusProvider.getInstance().post(doing);
        assertTrue(rowText(steps(), 2).startsWith("1/2"));

        // Running contacts and the ending completes the backup, which the restore screen then
        // lists.
        run(SolveliaBackupIntentService.class, queued.get(2), queued.get(3));
        assertEquals(progress.getString(R.string.multiple_done), rowText(steps(), 3));
        assertEquals("2/2", head().get("X-Container-Meta-Solvelia-Backup-Contacts"));
        restore = openRestore(parameters);
        assertEquals(1, list(restore).getAdapter().getCount());
    }

    @Test
    public void aFailedRestoreIsContinuedFromTheErrorDialog() throws Exception {
        RestoreActivity restore = openRestore(backUp(loginFromStart(), PHOTOS));
        byte[] original = Files.readAllBytes(photo1.toPath());
        photo1.delete();
        // A folder in the way of a.jpg makes its download fail.
        photo1.mkdirs();
        RestoreFilesActivity photos = openCategory(restore, RestoreActivity.OP_QUERY_PHOTOS, RestoreFilesActivity.class);
        chooseAndValidate(photos, 0, 1);
        // The failure on a.jpg does not stop the second photo; row 1 of the restore list shows the
        // error.
        runServices(SolveliaRestoreIntentService.class);

        assertEquals(restore.getString(R.string.parameters_restore_error), subText(list(restore), 1));
        assertTrue(photo2.isFile());
        // With the folder gone, the first choice of the error dialog runs the restore again and
        // a.jpg comes back.
        photo1.delete();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(restore.getString(R.string.parameters_restore_error), shadowOf(choice).getTitle().toString());
        choice.getListView().performItemClick(null, 0, 0);
        runServices(SolveliaRestoreIntentService.class);
        assertArrayEquals(original, Files.readAllBytes(photo1.toPath()));
    }

    @Test
    public void aRunningRestoreShowsItsProgressAgainAndCanBeInterruptedThenContinued() throws Exception {
        RestoreActivity restore = openRestore(backUp(loginFromStart(), PHOTOS));
        byte[] second = Files.readAllBytes(photo2.toPath());
        photo1.delete();
        photo2.delete();
        chooseAndValidate(openCategory(restore, RestoreActivity.OP_QUERY_PHOTOS, RestoreFilesActivity.class), 0, 1);
        // The activity manager shadow reports the restore service as running, so a screen opened
        // now sees a restore under way.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SolveliaRestoreIntentService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // Once the first photo is back, the user opens the restore screen again and interrupts.
        final RestoreActivity[] reopened = new RestoreActivity[1];
        final String[] shown = new String[1];
        Object user = new Object() {
            @Subscribe
            public void progress(OperationProgressMessage message) {
                // Only once, at the first progress of 1: a new restore screen is built and its two
                // rows are read, then back with the dialog's first choice interrupts, so the job
                // stops after the first photo.
                if (message.getProgress() == 1 && reopened[0] == null) {
                    reopened[0] = Robolectric.buildActivity(RestoreActivity.class).setup().get();
                    shown[0] = text(list(reopened[0]), 0) + " / " + text(list(reopened[0]), 1);
                    reopened[0].onBackPressed();
                    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
                }
            }
        };
        BusProvider.getInstance().register(user);
        try {
            runServices(SolveliaRestoreIntentService.class);
        } finally {
            BusProvider.getInstance().unregister(user);
        }
        // The reopened screen showed the backup's title and the photos category.
        assertEquals(text(list(restore), 0) + " / " + restore.getString(R.string.parameters_backup_photos_title), shown[0]);
        assertTrue(reopened[0].isFinishing());
        assertTrue(photo1.isFile());
        assertFalse(photo2.exists());

        // With no service reported running, the restore is started again and brings the second
        // photo back.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        restore.onBackPressed();
        chooseAndValidate(openCategory(restore, RestoreActivity.OP_QUERY_PHOTOS, RestoreFilesActivity.class), 0, 1);
        runServices(SolveliaRestoreIntentService.class);
        assertArrayEquals(second, Files.readAllBytes(photo2.toPath()));
    }

    // ------------------------------------------------------------------ helpers

    /** From the explorer: parameters, backup, the categories ticked, start; the backup is left queued. */
    private ParametersPreferencesActivity startBackup(FileExplorerActivity explorer, String... categories) {
        shadowOf(explorer).clickMenuItem(R.id.parameters);
        ParametersPreferencesActivity parameters = next(explorer, ParametersPreferencesActivity.class);
        tap(parameters, "parametersBackupElement");
        ParametersBackupActivity backup = next(parameters, ParametersBackupActivity.class);
        for (String key : categories) {
            tap(backup, key);
        }
        tap(backup, "parametersBackupStart");
        progress = next(backup, BackupActivity.class);
        // Read right after start; stored and head rely on it later.
        container = prefs().getString(RestoreActivity.SOLVELIA_BACKUP, null);
        return parameters;
    }

    private ParametersPreferencesActivity backUp(FileExplorerActivity explorer, String... categories) {
        ParametersPreferencesActivity parameters = startBackup(explorer, categories);
        // Runs every queued backup intent in order, so the backup is finished on return.
        runServices(SolveliaBackupIntentService.class);
        return parameters;
    }

    private RestoreActivity openRestore(ParametersPreferencesActivity parameters) {
        tap(parameters, "parametersBackupRestore");
        RestoreActivity restore = next(parameters, RestoreActivity.class);
        // Waits until the list of backups has loaded.
        waitFor(() -> restore.findViewById(R.id.just_loading).getVisibility() == View.GONE);
        return restore;
    }

    /** Taps the backup, then its row of the category, and opens the screen it starts. */
    private <T extends Activity> T openCategory(RestoreActivity restore, int type, Class<T> screen) {
        // Row 0, the backup, is tapped first; then each later row whose RestoreContainer type
        // matches is tapped, which starts the category screen.
        StickyListHeadersListView rows = list(restore);
        rows.getWrappedList().performItemClick(null, 0, 0);
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            if (((RestoreContainer) rows.getAdapter().getItem(i)).getType() == type) {
                rows.getWrappedList().performItemClick(null, i, i);
            }
        }
        T opened = next(restore, screen);
        waitFor(() -> opened.findViewById(R.id.just_loading).getVisibility() == View.GONE);
        return opened;
    }

    private static void chooseAndValidate(Activity screen, int... rows) {
        for (int row : rows) {
            // Items are clicked on the wrapped list with no view, then validate starts the job.
            list(screen).getWrappedList().performItemClick(null, row, row);
        }
        shadowOf(screen).clickMenuItem(R.id.validate);
    }

    /** The file the screen handed on with ACTION_VIEW and the type, read back. */
    private static String handedOn(Activity screen, String type) throws IOException {
        // The worker is counted by the screen's class: one while the screen lives, none after
        // onDestroy, which is protected and so called by reflection.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        String written = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8);
        // The worker that wrote it serves the screen until the screen goes.
        assertEquals(1, threadsRunning(screen.getClass()));
        ReflectionHelpers.callInstanceMethod(screen, "onDestroy");
        waitFor(() -> threadsRunning(screen.getClass()) == 0);
        return written;
    }

    private static StickyListHeadersListView list(Activity screen) {
        return (StickyListHeadersListView) screen.findViewById(android.R.id.list);
    }

    private static String text(StickyListHeadersListView list, int row) {
        // Built with no convertView under the wrapped list, so rows off screen can be read too.
        return ((TextView) list.getAdapter().getView(row, null, list.getWrappedList()).findViewById(R.id.grid_item_text)).getText().toString();
    }

    private static String subText(StickyListHeadersListView list, int row) {
        return rowText(list.getAdapter(), row);
    }

    private static String rowText(ListAdapter adapter, int row) {
        return ((TextView) adapter.getView(row, null, null).findViewById(R.id.grid_item_subtext)).getText().toString();
    }

    /** The rows of the backup screen: container, each category, ending. */
    private ListAdapter steps() {
        // The ListView is the first child of the content frame; its rows are the container, one
        // per category, then the ending, so photos and contacts give rows 0 to 3.
        return ((android.widget.ListView) ((android.view.ViewGroup) progress.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
    }

    private SharedPreferences prefs() {
        return injector.getInstance(SharedPreferences.class);
    }

    private byte[] stored(String name) {
        return server.object(EMAIL, container, name);
    }

    /** The backup container's headers, read through the app's storage manager. */
    private Map<String, String> head() throws Exception {
        // The DAO context is set to 3 before the factory hands out the storage manager; the
        // container's address is the connection URI plus its name.
        injector.getInstance(DaoContext.class).setContext(3);
        RackSpaceManager storage = (RackSpaceManager) injector.getInstance(DaoFactory.class).getInstance(app);
        return storage.getContainerHead(injector.getInstance(DaoConnection.class).getUri() + "/" + container).getMap();
    }

    private List<Intent> started(Class<? extends Service> type) {
        // Drains the whole started-services queue and keeps only intents of that class; others are
        // dropped, so a second call sees only services started since.
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private void runServices(Class<? extends Service> type) {
        run(type, started(type).toArray(new Intent[0]));
    }

    /** Handles the intents one after another on one service, as an IntentService does. */
    private void run(Class<? extends Service> type, Intent... intents) {
        // One instance takes every intent in turn on the test thread through the protected
        // onHandleIntent, then is destroyed; the order of the intents is the order of the steps.
        Service service = Robolectric.buildService(type).create().get();
        for (Intent intent : intents) {
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            waitFor(() -> true);
        }
        service.onDestroy();
    }
}
